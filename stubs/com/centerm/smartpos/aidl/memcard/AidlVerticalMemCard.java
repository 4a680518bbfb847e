// Stand-in for the Centerm SmartPOS SDK: SLE4442 memory card reader of the vertical (rear) slot (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.memcard;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlVerticalMemCard extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    boolean reset() throws RemoteException;

    int status() throws RemoteException;

    byte[] read(byte offset, byte len) throws RemoteException;

    byte[] readSecurityData() throws RemoteException;

    boolean writeData(byte offset, byte[] data) throws RemoteException;

    boolean verify(byte type, byte[] key) throws RemoteException;

    boolean changePassword(byte[] newKey) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlVerticalMemCard {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.memcard.AidlVerticalMemCard";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A cross-process binder gives null here, where generated AIDL code would return a Proxy
         * wrapping it.
         */
        public static AidlVerticalMemCard asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (AidlVerticalMemCard) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
