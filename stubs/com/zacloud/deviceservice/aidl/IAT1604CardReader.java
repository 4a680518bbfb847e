// Stand-in for the zacloud (Verifone) device service AIDL interface IAT1604CardReader: the app only turns a
// binder into it with Stub.asInterface, so it has no methods.
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IAT1604CardReader extends IInterface {

    public static abstract class Stub extends Binder implements IAT1604CardReader {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IAT1604CardReader";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null; generated AIDL code wraps it in a Proxy.
         */
        public static IAT1604CardReader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IAT1604CardReader) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
