// Stand-in for the Centerm SmartPOS SDK: system settings service (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.sys;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlSystemSettingService extends IInterface {

    String readSerialNum() throws RemoteException;

    String getLocalIpAddress() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlSystemSettingService {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.sys.AidlSystemSettingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlSystemSettingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process gives null here, unlike generated AIDL code, which
            // returns a Proxy.
            return (AidlSystemSettingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
