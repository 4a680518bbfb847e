// Stand-in for the Centerm SmartPOS SDK: SLE4442 memory card reader (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.memcard;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlMemCard extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    boolean reset() throws RemoteException;

    int status() throws RemoteException;

    byte[] read(byte offset, byte len) throws RemoteException;

    byte[] readSecurityData() throws RemoteException;

    boolean writeData(byte offset, byte[] data) throws RemoteException;

    boolean verify(byte type, byte[] key) throws RemoteException;

    boolean changePassword(byte[] newKey) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlMemCard {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.memcard.AidlMemCard";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A cross-process binder gives null here, where generated AIDL code would return a Proxy
         * wrapping it.
         */
        public static AidlMemCard asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (AidlMemCard) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
