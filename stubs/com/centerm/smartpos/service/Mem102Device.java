// Stand-in for the Centerm SmartPOS SDK: the AT88SC102 card in the front slot (Vertical: rear slot).
// Holds the inserted card image, addressed in bits by the SDK (whole bytes here). As on the card,
// the PSC is bytes 10-11 (bit 80) and the attempt counter byte 12 (bit 96): 0xFF, 0x7F, 0x3F, 0x1F
// leave 4..1 tries, 0x0F is locked.
// The card sits in the ContactSlot shared with the other drivers of that slot.

package com.centerm.smartpos.service;

import com.centerm.smartpos.aidl.memcard.AidlMem2Card;
import com.centerm.smartpos.aidl.memcard.AidlVerticalMem2Card;

import java.util.Arrays;

public class Mem102Device extends AidlMem2Card.Stub {

    private static final int PSC = 10;
    private static final int COUNTER = 12;

    public final ContactSlot slot;
    public byte[] image;

    public Mem102Device(ContactSlot slot) {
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
    public boolean reset() {
        return present();
    }

    @Override
    public int status() {
        return slot.card != null ? 1 : 0;
    }

    @Override
    public byte[] read(int bitOffset, int bitLen) {
        // Bit offsets and lengths are widened to whole bytes (bitOffset 84 with bitLen 4 reads all
        // of byte 10), where the AT88SC102 addresses single bits.
        int off = bitOffset / 8;
        int n = (bitLen + 7) / 8;
        if (slot.card != null && !present()) {
            return ContactSlot.floating(n);
        }
        if (!present() || off + n > image.length) {
            return null;
        }
        return Arrays.copyOfRange(image, off, off + n);
    }

    @Override
    public boolean verifyPassword(byte[] key) {
        if (!present() || (image[COUNTER] & 0xF0) == 0) {
            return false;
        }
        if (Arrays.equals(Arrays.copyOfRange(image, PSC, PSC + 2), key)) {
            image[COUNTER] = (byte) 0xFF;
            return true;
        }
        image[COUNTER] = (byte) ((image[COUNTER] & 0xFF) >> 1);
        return false;
    }

    @Override
    public boolean eraseData(int bitOffset, int bitLen) {
        int off = bitOffset / 8;
        int n = (bitLen + 7) / 8;
        if (!present() || off + n > image.length) {
            return false;
        }
        Arrays.fill(image, off, off + n, (byte) 0xFF);
        return true;
    }

    @Override
    public boolean write(int bitOffset, byte[] data) {
        int off = bitOffset / 8;
        if (!present() || off + data.length > image.length) {
            return false;
        }
        // Bytes are copied over as given, whereas a write on the AT88SC102 only turns bits from 1
        // to 0 and only an erase sets them back to 1.
        System.arraycopy(data, 0, image, off, data.length);
        return true;
    }

    @Override
    public boolean changePassword(byte[] newKey) {
        if (newKey.length != 2) {
            return false;
        }
        return write(PSC * 8, newKey);
    }

    public static class Vertical extends AidlVerticalMem2Card.Stub {

        public final Mem102Device card;

        public Vertical(ContactSlot slot) {
            card = new Mem102Device(slot);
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
        public byte[] read(int bitOffset, int bitLen) {
            return card.read(bitOffset, bitLen);
        }

        @Override
        public boolean verifyPassword(byte[] key) {
            return card.verifyPassword(key);
        }

        @Override
        public boolean eraseData(int bitOffset, int bitLen) {
            return card.eraseData(bitOffset, bitLen);
        }

        @Override
        public boolean write(int bitOffset, byte[] data) {
            return card.write(bitOffset, data);
        }

        @Override
        public boolean changePassword(byte[] newKey) {
            return card.changePassword(newKey);
        }
    }
}
