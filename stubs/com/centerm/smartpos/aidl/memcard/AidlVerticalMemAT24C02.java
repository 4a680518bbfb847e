// Stand-in for the Centerm SmartPOS SDK: AT24C02 memory card reader of the vertical (rear) slot (AIDL interface with its local Stub).

package com.centerm.smartpos.aidl.memcard;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlVerticalMemAT24C02 extends IInterface {

    boolean open() throws RemoteException;

    boolean close() throws RemoteException;

    int status() throws RemoteException;

    byte[] read(byte dev, byte offset) throws RemoteException;

    boolean write(byte dev, byte offset, byte[] data) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements AidlVerticalMemAT24C02 {
        private static final String DESCRIPTOR = "com.centerm.smartpos.aidl.memcard.AidlVerticalMemAT24C02";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A cross-process binder gives null here, where generated AIDL code would return a Proxy
         * wrapping it.
         */
        public static AidlVerticalMemAT24C02 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (AidlVerticalMemAT24C02) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
