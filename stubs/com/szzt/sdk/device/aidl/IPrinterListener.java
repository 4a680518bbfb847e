// Stand-in for the SZZT SDK: printer job listener (AIDL interface with its local Stub).

package com.szzt.sdk.device.aidl;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinterListener extends IInterface {

    void PrinterNotify(int retCode) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements IPrinterListener {
        private static final String DESCRIPTOR = "com.szzt.sdk.device.aidl.IPrinterListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Remote binders give null here, unlike standard AIDL Stubs, which wrap them in
            // proxies.
            return (IPrinterListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
