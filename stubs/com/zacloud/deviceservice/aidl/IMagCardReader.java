// Stand-in for the zacloud (Verifone) device service AIDL interface IMagCardReader: the app only turns a
// binder into it with Stub.asInterface, so it has no methods.
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IMagCardReader extends IInterface {

    public static abstract class Stub extends Binder implements IMagCardReader {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IMagCardReader";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null; generated AIDL code wraps it in a Proxy.
         */
        public static IMagCardReader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IMagCardReader) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
