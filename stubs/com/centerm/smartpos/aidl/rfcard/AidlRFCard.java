// Stand-in for the Centerm SmartPOS SDK: contactless (RF) card reader (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.rfcard;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlRFCard extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    byte[] reset() throws RemoteException;

    int readCardType() throws RemoteException;

    byte[] send(byte[] apdu) throws RemoteException;

    int status() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlRFCard {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.rfcard.AidlRFCard";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlRFCard asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Where generated AIDL code returns a Proxy for a binder from another process, this
            // stub returns null.
            return (AidlRFCard) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
