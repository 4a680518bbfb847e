// Stand-in for the Centerm SmartPOS SDK: contact IC (CPU) card reader (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.iccard;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlICCard extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    int status() throws RemoteException;

    byte[] reset() throws RemoteException;

    byte[] send(byte[] apdu) throws RemoteException;

    byte[] sendAsync(byte[] apdu) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlICCard {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.iccard.AidlICCard";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A cross-process binder gives null here, where generated AIDL code would return a Proxy
         * wrapping it.
         */
        public static AidlICCard asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (AidlICCard) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
