// Stand-in for the Centerm SmartPOS SDK: AT88SC102 memory card reader (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.memcard;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlMem2Card extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    boolean reset() throws RemoteException;

    int status() throws RemoteException;

    byte[] read(int bitOffset, int bitLen) throws RemoteException;

    boolean verifyPassword(byte[] key) throws RemoteException;

    boolean eraseData(int bitOffset, int bitLen) throws RemoteException;

    boolean write(int bitOffset, byte[] data) throws RemoteException;

    boolean changePassword(byte[] newKey) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlMem2Card {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.memcard.AidlMem2Card";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A cross-process binder gives null here, where generated AIDL code would return a Proxy
         * wrapping it.
         */
        public static AidlMem2Card asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (AidlMem2Card) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
