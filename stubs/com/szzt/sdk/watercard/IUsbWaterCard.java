// Stand-in for the SZZT water card service interface (AIDL interface with its local Stub); only the
// binding is used.

package com.szzt.sdk.watercard;

import android.os.IBinder;
import android.os.IInterface;

public interface IUsbWaterCard extends IInterface {

    public static abstract class Stub extends android.os.Binder implements IUsbWaterCard {
        private static final String DESCRIPTOR = "com.szzt.sdk.watercard.IUsbWaterCard";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUsbWaterCard asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // Remote binders give null here, unlike standard AIDL Stubs, which wrap them in
            // proxies.
            return (IUsbWaterCard) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
