// Stand-in for the Centerm SmartPOS SDK: printer state callback (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.printer;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlPrinterStateChangeListener extends IInterface {

    void onPrintError(int code) throws RemoteException;

    void onPrintFinish() throws RemoteException;

    void onPrintOutOfPaper() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlPrinterStateChangeListener {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.printer.AidlPrinterStateChangeListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinterStateChangeListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A remote binder yields null in this stub, while generated AIDL stubs return a Proxy
            // around it.
            return (AidlPrinterStateChangeListener) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
