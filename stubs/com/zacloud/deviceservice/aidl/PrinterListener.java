// Stand-in for the zacloud (Verifone) AIDL callback PrinterListener: told once when a print job
// started with IPrinter.startPrint ends.
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterListener extends IInterface {

    void onFinish() throws RemoteException;

    void onError(int error) throws RemoteException;

    public static abstract class Stub extends Binder implements PrinterListener {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.PrinterListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null; generated AIDL code wraps it in a Proxy.
         */
        public static PrinterListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (PrinterListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
