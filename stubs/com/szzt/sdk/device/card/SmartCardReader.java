// Stand-in for the SZZT SDK: contact card reader on the card inserted in each slot (see InsertedCard
// for the card model and addressing). read returns the number of bytes read, other calls 0; -1 = no
// card, bad area/address, wrong or locked key, or write without a passed verify.

package com.szzt.sdk.device.card;

import com.szzt.sdk.device.Device;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SmartCardReader extends Device {

    private static final int ZONE_SIZE_1608 = 256;

    public final Set<Integer> openSlots = new HashSet<>();
    public final Set<Integer> lockedSlots = new HashSet<>();

    public int open(int slot, Object listener) {
        if (slot < 0) {
            return -1;
        }
        openSlots.add(slot);
        return 0;
    }

    public int close(int slot) {
        if (!openSlots.remove(slot)) {
            return -1;
        }
        lockedSlots.remove(slot);
        InsertedCard card = InsertedCard.get(slot);
        if (card != null) {
            card.verified.clear();
        }
        return 0;
    }

    public int powerOn(int slot, byte[] atr) {
        InsertedCard card = InsertedCard.get(slot);
        if (card == null) {
            return -1;
        }
        card.verified.clear();
        System.arraycopy(card.atr, 0, atr, 0, Math.min(atr.length, card.atr.length));
        return 0;
    }

    public int powerOff(int slot) {
        InsertedCard card = InsertedCard.get(slot);
        if (card == null) {
            return -1;
        }
        card.verified.clear();
        return 0;
    }

    public int queryPresence(int slot) {
        return InsertedCard.get(slot) != null ? 1 : 0;
    }

    public int setSlotInfo(int slot, SmartCardSlotInfo info) {
        return 0;
    }

    public int waitForCard(int slot, int timeoutMs) {
        return InsertedCard.get(slot) != null ? 0 : -1;
    }

    public int getCardType(int slot) {
        InsertedCard card = InsertedCard.get(slot);
        return card != null ? card.type : -1;
    }

    public int lock(int slot) {
        if (InsertedCard.get(slot) == null) {
            return -1;
        }
        lockedSlots.add(slot);
        return 0;
    }

    public int verify(int slot, byte[] key, int type) {
        InsertedCard card = InsertedCard.get(slot);
        if (card == null) {
            return -1;
        }
        if (card.type == InsertedCard.SLE4442 && type == 0x12) {
            // Error counter in the low 3 bits; a wrong PSC clears its lowest set bit (7, 6, 4, 0).
            int counter = card.security[0] & 0x07;
            if (counter == 0) {
                return -1;
            }
            boolean ok = Arrays.equals(key, Arrays.copyOfRange(card.security, 1, 4));
            counter = ok ? 0x07 : counter & (counter - 1);
            card.security[0] = (byte) ((card.security[0] & ~0x07) | counter);
            return passed(card, 0x12, ok);
        }
        if (card.type == InsertedCard.AT88SC102 && type == 0x12) {
            // Counter in the high nibble of byte 12; a wrong key clears its highest set bit.
            int counter = (card.data[12] >> 4) & 0x0F;
            if (counter == 0) {
                return -1;
            }
            boolean ok = Arrays.equals(key, Arrays.copyOfRange(card.data, 10, 12));
            counter = ok ? 0x0F : counter & ~Integer.highestOneBit(counter);
            card.data[12] = (byte) ((counter << 4) | (card.data[12] & 0x0F));
            return passed(card, 0x12, ok);
        }
        if (card.type == InsertedCard.AT88SC1608 && type >= 0 && type < 16) {
            // A wrong key clears the counter's highest set bit; a right one leaves it.
            int addr = type < 8 ? type * 8 + 64 : (type - 8) * 8 + 68;
            int counter = card.config[addr] & 0xFF;
            if (counter == 0) {
                return -1;
            }
            boolean ok = Arrays.equals(key, Arrays.copyOfRange(card.config, addr + 1, addr + 4));
            if (!ok) {
                card.config[addr] = (byte) (counter & ~Integer.highestOneBit(counter));
            }
            return passed(card, type, ok);
        }
        return -1;
    }

    private static int passed(InsertedCard card, int key, boolean ok) {
        if (ok) {
            card.verified.add(key);
            return 0;
        }
        card.verified.remove(key);
        return -1;
    }

    public int read(int slot, int area, int addr, byte[] out) {
        InsertedCard card = InsertedCard.get(slot);
        int start = card != null ? start(card, area, addr, out.length) : -1;
        if (start < 0) {
            return -1;
        }
        System.arraycopy(memory(card, area), start, out, 0, out.length);
        return out.length;
    }

    public int write(int slot, int area, int addr, byte[] data) {
        InsertedCard card = InsertedCard.get(slot);
        int start = card != null ? start(card, area, addr, data.length) : -1;
        if (start < 0 || !mayWrite(card, area, addr)) {
            return -1;
        }
        System.arraycopy(data, 0, memory(card, area), start, data.length);
        return 0;
    }

    private static byte[] memory(InsertedCard card, int area) {
        if (card.type == InsertedCard.SLE4442 && area == 2) {
            return card.security;
        }
        if (card.type == InsertedCard.AT88SC1608 && area == 3) {
            return card.config;
        }
        return card.data;
    }

    /** Index into memory(card, area) of the first byte, or -1 when the area or range is invalid. */
    private static int start(InsertedCard card, int area, int addr, int len) {
        int start;
        int end;
        if (card.type == InsertedCard.SLE4442 && (area == 0 || area == 2)) {
            start = addr;
            end = memory(card, area).length;
        } else if (card.type == InsertedCard.AT24C02 && area == 0) {
            start = addr;
            end = card.data.length;
        } else if (card.type == InsertedCard.AT88SC102 && area == 0) {
            start = addr == 0x0C ? 12 : addr / 8;
            end = card.data.length;
        } else if (card.type == InsertedCard.AT88SC1608 && area == 3) {
            start = addr;
            end = card.config.length;
        } else if (card.type == InsertedCard.AT88SC1608 && area >= 4 && area < 12) {
            start = (area - 4) * ZONE_SIZE_1608 + addr;
            end = Math.min((area - 3) * ZONE_SIZE_1608, card.data.length);
        } else {
            return -1;
        }
        return (addr >= 0 && start + len <= end) ? start : -1;
    }

    /** Whether the verify a write needs has passed: none for 24C02, a 1608 block, else 0x12. */
    private static boolean mayWrite(InsertedCard card, int area, int addr) {
        if (card.type == InsertedCard.AT24C02) {
            return true;
        }
        if (card.type == InsertedCard.AT88SC1608) {
            if (area >= 4) {
                return card.verified.contains(area - 4);
            }
            // Config area: only the counter/key bytes, each owned by its block.
            int set = (addr - 64) / 8;
            return addr >= 64 && card.verified.contains((addr - 64) % 8 < 4 ? set : set + 8);
        }
        return card.verified.contains(0x12);
    }
}
