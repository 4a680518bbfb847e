// Stand-in for the Centerm SmartPOS SDK: AT88SC1608/153 memory card reader (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.memcard;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlMem1608 extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    boolean reset() throws RemoteException;

    int status() throws RemoteException;

    byte[] read(byte area, byte offset, int len) throws RemoteException;

    boolean write(byte area, byte offset, byte[] data) throws RemoteException;

    boolean verifyPsw(byte area, byte type, byte[] key) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlMem1608 {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.memcard.AidlMem1608";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A cross-process binder gives null here, where generated AIDL code would return a Proxy
         * wrapping it.
         */
        public static AidlMem1608 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (AidlMem1608) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
