// Stand-in for the Centerm SmartPOS SDK: printer; 0 means success (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface AidlPrinter extends IInterface {

    int getPrinterState() throws RemoteException;

    int spitPaper(int distance) throws RemoteException;

    int printTextSync(List<PrintDataObject> list) throws RemoteException;

    int printBarCodeSync(String text) throws RemoteException;

    int printQRCodeSync(String text, int size, int level) throws RemoteException;

    int printBmpFastSync(Bitmap bitmap, int mode) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlPrinter {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.printer.AidlPrinter";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlPrinter asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Unlike generated AIDL code, which wraps a binder from another process in a Proxy,
            // this returns null for it.
            return (AidlPrinter) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
