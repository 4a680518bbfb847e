// Stand-in for the zacloud (Verifone) AIDL printer IPrinter. Stub is the printer itself: each add*
// call queues one item (a copy of the format bundle plus "kind" = text/barcode/qrcode and "text");
// startPrint moves the queue to printed and, from another thread as the service does, calls
// onFinish(), or, when a test has set error to a non-zero code, drops the queue and calls
// onError(error). A test hands `new IPrinter.Stub() {}` out from its IDeviceService.getPrinter().
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IPrinter extends IInterface {

    void addText(Bundle format, String text) throws RemoteException;

    void addBarCode(Bundle format, String barCode) throws RemoteException;

    void addQrCode(Bundle format, String qrCode) throws RemoteException;

    void setGray(int gray) throws RemoteException;

    void startPrint(PrinterListener listener) throws RemoteException;

    /**
     * Unlike a generated AIDL Stub, which leaves these methods abstract for the service, this Stub
     * implements them as the printer and has no onTransact, so cross-process calls never reach it.
     */
    public static abstract class Stub extends Binder implements IPrinter {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IPrinter";

        public final List<Bundle> queued = new ArrayList<Bundle>();
        public final List<Bundle> printed = new ArrayList<Bundle>();
        public int gray;
        public int error;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null; generated AIDL code wraps it in a Proxy.
         */
        public static IPrinter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IPrinter) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public void addText(Bundle format, String text) throws RemoteException {
            queue("text", format, text);
        }

        @Override
        public void addBarCode(Bundle format, String barCode) throws RemoteException {
            queue("barcode", format, barCode);
        }

        @Override
        public void addQrCode(Bundle format, String qrCode) throws RemoteException {
            queue("qrcode", format, qrCode);
        }

        @Override
        public void setGray(int gray) throws RemoteException {
            this.gray = gray;
        }

        @Override
        public void startPrint(final PrinterListener listener) throws RemoteException {
            final int code = error;
            if (code != 0) {
                queued.clear();
            } else {
                printed.addAll(queued);
                queued.clear();
            }
            // the service answers later, on its own (binder) thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (code != 0) {
                            listener.onError(code);
                        } else {
                            listener.onFinish();
                        }
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                }
            }).start();
        }

        private void queue(String kind, Bundle format, String text) {
            Bundle item = new Bundle(format);
            item.putString("kind", kind);
            item.putString("text", text);
            queued.add(item);
        }
    }
}
