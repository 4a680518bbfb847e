// Stand-in for the Centerm SmartPOS SDK: Mifare (M1) card reader (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.mifare;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlMifare extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    int status() throws RemoteException;

    byte[] reset() throws RemoteException;

    int auth(int keyType, byte block, byte[] key, byte[] resetData) throws RemoteException;

    int readBlock(byte block, byte[] out) throws RemoteException;

    int writeBlock(byte block, byte[] data) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlMifare {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.mifare.AidlMifare";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlMifare asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder with no local interface under DESCRIPTOR gives null here, where generated
            // AIDL code wraps it in a Proxy.
            return (AidlMifare) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
