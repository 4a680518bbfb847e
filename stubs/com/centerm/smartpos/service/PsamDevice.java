// Stand-in for the Centerm SmartPOS SDK: a PSAM slot. Holds the inserted PSAM: its reset answer
// and the APDU model a test installs to answer sendApdu.

package com.centerm.smartpos.service;

import com.centerm.smartpos.aidl.psam.AidlPsam;

import java.util.function.Function;

public class PsamDevice extends AidlPsam.Stub {

    public byte[] atr;
    public Function<byte[], byte[]> apdu;

    public void insert(byte[] atr, Function<byte[], byte[]> apdu) {
        this.atr = atr;
        this.apdu = apdu;
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public byte[] reset() {
        return atr == null ? null : atr.clone();
    }

    @Override
    public byte[] sendApdu(byte[] command) {
        if (atr == null || apdu == null) {
            return null;
        }
        return apdu.apply(command);
    }
}
