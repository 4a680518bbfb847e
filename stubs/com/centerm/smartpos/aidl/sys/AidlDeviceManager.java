// Stand-in for the Centerm SmartPOS SDK: device manager handing out the peripheral binders by id (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.sys;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlDeviceManager extends IInterface {

    IBinder getDevice(int id) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlDeviceManager {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.sys.AidlDeviceManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlDeviceManager asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Only a binder living in this process resolves; generated AIDL code would wrap any
            // other in a Proxy.
            return (AidlDeviceManager) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
