// Stand-in for the zacloud (Verifone) device service AIDL interface IDeviceService: the service the
// app binds with action "com.zacloud.device_service". Each getter hands out the binder of one
// device; a test binds its own Stub subclass that returns the device binders it wants (for example
// an IPrinter.Stub from getPrinter(), null for devices it does not model).
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceService extends IInterface {

    IBinder getPinpad(int kapId) throws RemoteException;

    IBinder getPBOC() throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    IBinder getDeviceInfo() throws RemoteException;

    IBinder getRFCardReader() throws RemoteException;

    IBinder getInsertCardReader() throws RemoteException;

    IBinder getMagCardReader() throws RemoteException;

    IBinder getScanner(int cameraId) throws RemoteException;

    IBinder getBeeper() throws RemoteException;

    IBinder getLed() throws RemoteException;

    IBinder getSerialPort() throws RemoteException;

    /** "cardType" in the bundle: 13 = SIM4428, 14 = SIM4442, other = AT1604. */
    IBinder getSyncCardReader(Bundle param) throws RemoteException;

    /**
     * No onTransact override, so cross-process calls reach none of these methods, unlike a
     * generated AIDL Stub.
     */
    public static abstract class Stub extends Binder implements IDeviceService {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IDeviceService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null; generated AIDL code wraps it in a Proxy.
         */
        public static IDeviceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IDeviceService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
