// Stand-in for the Centerm SmartPOS SDK: scan result callback (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.qrscan;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlScanCallback extends IInterface {

    void onFailed(int code) throws RemoteException;

    void onCaptured(String text, int type) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlScanCallback {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.qrscan.AidlScanCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlScanCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process gives null here instead of the Proxy that generated
            // AIDL code builds.
            return (AidlScanCallback) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
