// Stand-in for the Centerm SmartPOS SDK: the SLE4442 card in the front slot (Vertical: rear slot).
// Holds the inserted card: 256-byte main memory, 3-byte PSC and the error counter (7 = three tries left).
// The card sits in the ContactSlot shared with the other drivers of that slot.

package com.centerm.smartpos.service;

import com.centerm.smartpos.aidl.memcard.AidlMemCard;
import com.centerm.smartpos.aidl.memcard.AidlVerticalMemCard;

import java.util.Arrays;

public class Mem4442Device extends AidlMemCard.Stub {

    public final ContactSlot slot;
    public byte[] memory;
    public byte[] psc;
    public int errorCounter;

    public Mem4442Device(ContactSlot slot) {
        this.slot = slot;
    }

    public void insert(byte[] memory, byte[] psc) {
        this.memory = memory;
        this.psc = psc;
        this.errorCounter = 7;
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
    public boolean reset() {
        return present();
    }

    @Override
    public int status() {
        return slot.card != null ? 1 : 0;
    }

    @Override
    public byte[] read(byte offset, byte len) {
        int off = offset & 0xFF;
        int n = len & 0xFF;
        if (slot.card != null && !present()) {
            return ContactSlot.floating(n);
        }
        if (!present() || off + n > memory.length) {
            return null;
        }
        return Arrays.copyOfRange(memory, off, off + n);
    }

    @Override
    public byte[] readSecurityData() {
        if (!present()) {
            return null;
        }
        byte[] data = new byte[1 + psc.length];
        data[0] = (byte) errorCounter;
        System.arraycopy(psc, 0, data, 1, psc.length);
        return data;
    }

    @Override
    public boolean writeData(byte offset, byte[] data) {
        int off = offset & 0xFF;
        // Writes land with no PSC verified and with no protected bytes, unlike the SLE4442, which
        // changes main memory only after a successful PSC compare and keeps protected bytes fixed.
        if (!present() || off + data.length > memory.length) {
            return false;
        }
        System.arraycopy(data, 0, memory, off, data.length);
        return true;
    }

    @Override
    public boolean verify(byte type, byte[] key) {
        if (!present() || errorCounter == 0) {
            return false;
        }
        if (Arrays.equals(psc, key)) {
            errorCounter = 7;
            return true;
        }
        // Each wrong PSC clears one counter bit: 7, 6, 4, then 0 (locked).
        errorCounter &= errorCounter - 1;
        return false;
    }

    @Override
    public boolean changePassword(byte[] newKey) {
        // Only presence is checked; on the SLE4442 the PSC can be rewritten only after it has been
        // verified.
        if (!present()) {
            return false;
        }
        psc = newKey.clone();
        return true;
    }

    public static class Vertical extends AidlVerticalMemCard.Stub {

        public final Mem4442Device card;

        public Vertical(ContactSlot slot) {
            card = new Mem4442Device(slot);
        }

        @Override
        public boolean open() {
            return card.open();
        }

        @Override
        public boolean close() {
            return card.close();
        }

        @Override
        public boolean reset() {
            return card.reset();
        }

        @Override
        public int status() {
            return card.status();
        }

        @Override
        public byte[] read(byte offset, byte len) {
            return card.read(offset, len);
        }

        @Override
        public byte[] readSecurityData() {
            return card.readSecurityData();
        }

        @Override
        public boolean writeData(byte offset, byte[] data) {
            return card.writeData(offset, data);
        }

        @Override
        public boolean verify(byte type, byte[] key) {
            return card.verify(type, key);
        }

        @Override
        public boolean changePassword(byte[] newKey) {
            return card.changePassword(newKey);
        }
    }
}
