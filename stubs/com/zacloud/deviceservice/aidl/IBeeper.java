// Stand-in for the zacloud (Verifone) device service AIDL interface IBeeper: the app only turns a
// binder into it with Stub.asInterface, so it has no methods.
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IBeeper extends IInterface {

    public static abstract class Stub extends Binder implements IBeeper {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IBeeper";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null; generated AIDL code wraps it in a Proxy.
         */
        public static IBeeper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IBeeper) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
