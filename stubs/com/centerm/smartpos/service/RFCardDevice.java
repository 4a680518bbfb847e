// Stand-in for the Centerm SmartPOS SDK: the contactless (RF) reader. Holds the card on it: its
// reset answer, the type the reader reports, and the APDU model a test installs to answer send.

package com.centerm.smartpos.service;

import com.centerm.smartpos.aidl.rfcard.AidlRFCard;

import java.util.function.Function;

public class RFCardDevice extends AidlRFCard.Stub {

    public byte[] atr;
    public int cardType;
    public Function<byte[], byte[]> apdu;

    public void insert(byte[] atr, int cardType, Function<byte[], byte[]> apdu) {
        this.atr = atr;
        this.cardType = cardType;
        this.apdu = apdu;
    }

    public void remove() {
        atr = null;
    }

    @Override
    public boolean open() {
        return true;
    }

    @Override
    public boolean close() {
        return true;
    }

    @Override
    public byte[] reset() {
        return atr == null ? null : atr.clone();
    }

    @Override
    public int readCardType() {
        return atr == null ? -1 : cardType;
    }

    @Override
    public byte[] send(byte[] command) {
        if (atr == null || apdu == null) {
            return null;
        }
        return apdu.apply(command);
    }

    @Override
    public int status() {
        return atr != null ? 1 : 0;
    }
}
