// Stand-in for the Centerm SmartPOS SDK: PSAM card reader (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.psam;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlPsam extends IInterface {

    boolean open() throws RemoteException;

    byte[] reset() throws RemoteException;

    byte[] sendApdu(byte[] apdu) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlPsam {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.psam.AidlPsam";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPsam asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Returns null for a binder from another process, where generated AIDL code hands back
            // a Proxy.
            return (AidlPsam) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
