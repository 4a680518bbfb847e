// Stand-in for the Centerm SmartPOS SDK: AT88SC102 memory card reader of the vertical (rear) slot (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.memcard;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlVerticalMem2Card extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    boolean reset() throws RemoteException;

    int status() throws RemoteException;

    byte[] read(int bitOffset, int bitLen) throws RemoteException;

    boolean verifyPassword(byte[] key) throws RemoteException;

    boolean eraseData(int bitOffset, int bitLen) throws RemoteException;

    boolean write(int bitOffset, byte[] data) throws RemoteException;

    boolean changePassword(byte[] newKey) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlVerticalMem2Card {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.memcard.AidlVerticalMem2Card";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A cross-process binder gives null here, where generated AIDL code would return a Proxy
         * wrapping it.
         */
        public static AidlVerticalMem2Card asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (AidlVerticalMem2Card) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
