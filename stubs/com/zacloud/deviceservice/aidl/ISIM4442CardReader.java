// Stand-in for the zacloud (Verifone) device service AIDL interface ISIM4442CardReader: the app only turns a
// binder into it with Stub.asInterface, so it has no methods.
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ISIM4442CardReader extends IInterface {

    public static abstract class Stub extends Binder implements ISIM4442CardReader {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.ISIM4442CardReader";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null; generated AIDL code wraps it in a Proxy.
         */
        public static ISIM4442CardReader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (ISIM4442CardReader) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
