// Stand-in for the Centerm SmartPOS SDK: the AT24C02 card in the front slot (Vertical: rear slot).
// Holds the inserted 256-byte image; reads and writes go in 8-byte pages at the given offset.
// The card sits in the ContactSlot shared with the other drivers of that slot.

package com.centerm.smartpos.service;

import com.centerm.smartpos.aidl.memcard.AidlMemAT24C02;
import com.centerm.smartpos.aidl.memcard.AidlVerticalMemAT24C02;

import java.util.Arrays;

public class MemAT24C02Device extends AidlMemAT24C02.Stub {

    private static final int PAGE = 8;

    public final ContactSlot slot;
    public byte[] image;

    public MemAT24C02Device(ContactSlot slot) {
        this.slot = slot;
    }

    public void insert(byte[] image) {
        this.image = image;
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
    public byte[] read(byte dev, byte offset) {
        int off = offset & 0xFF;
        if (!present() || off + PAGE > image.length) {
            return null;
        }
        return Arrays.copyOfRange(image, off, off + PAGE);
    }

    @Override
    public boolean write(byte dev, byte offset, byte[] data) {
        int off = offset & 0xFF;
        // A write running past an 8-byte page boundary continues into the next page (offset 6, 4
        // bytes: 6 to 9), where the AT24C02 wraps within the page (6, 7, 0, 1).
        if (!present() || data.length > PAGE || off + data.length > image.length) {
            return false;
        }
        System.arraycopy(data, 0, image, off, data.length);
        return true;
    }

    public static class Vertical extends AidlVerticalMemAT24C02.Stub {

        public final MemAT24C02Device card;

        public Vertical(ContactSlot slot) {
            card = new MemAT24C02Device(slot);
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
        public int status() {
            return card.status();
        }

        @Override
        public byte[] read(byte dev, byte offset) {
            return card.read(dev, offset);
        }

        @Override
        public boolean write(byte dev, byte offset, byte[] data) {
            return card.write(dev, offset, data);
        }
    }
}
