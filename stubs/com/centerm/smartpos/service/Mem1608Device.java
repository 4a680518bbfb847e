// Stand-in for the Centerm SmartPOS SDK: the AT88SC1608 / AT88SC153 card in the front slot
// (Vertical: rear slot). Holds the inserted card as one byte array per area (1608: user areas 0-7
// and configuration area 8; 153: areas 0-2 and configuration area 3), the 3-byte passwords per
// area and type (index area * 2 + type) and the tries left for each password.
// The card sits in the ContactSlot shared with the other drivers of that slot.

package com.centerm.smartpos.service;

import com.centerm.smartpos.aidl.memcard.AidlMem1608;
import com.centerm.smartpos.aidl.memcard.AidlVerticalMem1608;

import java.util.Arrays;

public class Mem1608Device extends AidlMem1608.Stub {

    public final ContactSlot slot;
    public byte[][] areas;
    public byte[][] passwords;
    public int[] triesLeft;

    public Mem1608Device(ContactSlot slot) {
        this.slot = slot;
    }

    public void insert(byte[][] areas, byte[][] passwords) {
        this.areas = areas;
        this.passwords = passwords;
        this.triesLeft = new int[passwords.length];
        Arrays.fill(triesLeft, 8);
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

    private byte[] area(byte area) {
        int a = area & 0xFF;
        // Only presence and the area index are checked: read and write never consult verifyPsw,
        // whereas the AT88SC1608 gates each user zone through its access and password registers.
        if (!present() || a >= areas.length) {
            return null;
        }
        return areas[a];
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
    public byte[] read(byte area, byte offset, int len) {
        byte[] data = area(area);
        int off = offset & 0xFF;
        if (data == null || off + len > data.length) {
            return null;
        }
        return Arrays.copyOfRange(data, off, off + len);
    }

    @Override
    public boolean write(byte area, byte offset, byte[] data) {
        byte[] target = area(area);
        int off = offset & 0xFF;
        if (target == null || off + data.length > target.length) {
            return false;
        }
        System.arraycopy(data, 0, target, off, data.length);
        return true;
    }

    @Override
    public boolean verifyPsw(byte area, byte type, byte[] key) {
        int i = (area & 0xFF) * 2 + (type & 0xFF);
        if (!present() || i >= passwords.length || passwords[i] == null || triesLeft[i] == 0) {
            return false;
        }
        if (Arrays.equals(passwords[i], key)) {
            triesLeft[i] = 8;
            return true;
        }
        triesLeft[i]--;
        return false;
    }

    public static class Vertical extends AidlVerticalMem1608.Stub {

        public final Mem1608Device card;

        public Vertical(ContactSlot slot) {
            card = new Mem1608Device(slot);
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
        public byte[] read(byte area, byte offset, int len) {
            return card.read(area, offset, len);
        }

        @Override
        public boolean write(byte area, byte offset, byte[] data) {
            return card.write(area, offset, data);
        }

        @Override
        public boolean verifyPsw(byte area, byte type, byte[] key) {
            return card.verifyPsw(area, type, key);
        }
    }
}
