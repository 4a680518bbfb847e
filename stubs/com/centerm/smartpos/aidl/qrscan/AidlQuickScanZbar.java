// Stand-in for the Centerm SmartPOS SDK: quick scan (zbar) service (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.qrscan;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlQuickScanZbar extends IInterface {

    void scanQRCode(CameraBeanZbar bean, AidlScanCallback callback) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlQuickScanZbar {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.qrscan.AidlQuickScanZbar";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlQuickScanZbar asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Generated AIDL code wraps a non-local binder in a Proxy; this stub returns null for
            // it.
            return (AidlQuickScanZbar) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
