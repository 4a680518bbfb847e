// Stand-in for the Centerm SmartPOS SDK: the contact IC (CPU) card reader. Holds the inserted
// card (in the ContactSlot shared with the memory-card drivers): its reset answer and the APDU
// model a test installs to answer send / sendAsync.

package com.centerm.smartpos.service;

import com.centerm.smartpos.aidl.iccard.AidlICCard;

import java.util.function.Function;

public class ICCardDevice extends AidlICCard.Stub {

    public final ContactSlot slot;
    public byte[] atr;
    public Function<byte[], byte[]> apdu;

    public ICCardDevice(ContactSlot slot) {
        this.slot = slot;
    }

    public void insert(byte[] atr, Function<byte[], byte[]> apdu) {
        this.atr = atr;
        this.apdu = apdu;
        slot.card = this;
    }

    public void remove() {
        if (slot.card == this) {
            slot.card = null;
        }
    }

    private boolean present() {
        return slot.card == this;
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
    public int status() {
        return slot.card != null ? 1 : 0;
    }

    @Override
    public byte[] reset() {
        return present() ? atr.clone() : null;
    }

    @Override
    public byte[] send(byte[] command) {
        if (!present() || apdu == null) {
            return null;
        }
        return apdu.apply(command);
    }

    @Override
    public byte[] sendAsync(byte[] command) {
        return send(command);
    }
}
