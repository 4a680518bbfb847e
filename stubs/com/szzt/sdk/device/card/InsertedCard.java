// Stand-in for the SZZT SDK (helper, not an SDK class): the contact card each SmartCardReader slot
// holds. A test builds a card, sets its fields and inserts it. Types are the getCardType codes; areas
// and addresses are those ZTChangAnReader uses:
//   SLE4442 (0x01):    area 0 = data (256-byte main memory); area 2 = security, 4 bytes: [0] error
//                      counter (7 = three tries left, then 6, 4, 0), [1..3] PSC; a new card holds
//                      07 FF FF FF. verify type 0x12.
//   AT24C02 (0x03):    area 0 = data. No key.
//   AT88SC102 (0x04):  area 0 = data, bit addresses (byte = addr / 8): the key is at bit 80 (bytes
//                      10-11); address 0x0C reads the attempt counter, byte 12 (high nibble F, 7, 3, 1,
//                      0). verify type 0x12.
//   AT88SC1608 (0x06): area 3 = config (128 bytes): for block b the attempt counter is at b*8+64
//                      (b < 8) or (b-8)*8+68 (b >= 8) and its 3-byte key right after it; areas 4-11 =
//                      user zones 0-7 = data[(area-4)*256 ...]. verify type = block. A new card's
//                      config is all zero (every counter at 0 = locked) until the test fills it.
// Writes need a passed verify since the last power on/off: 0x12 for 4442/102, block z for 1608 zone z,
// the key's own block for a 1608 key.

package com.szzt.sdk.device.card;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InsertedCard {

    public static final int SLE4442 = 0x01;
    public static final int AT24C02 = 0x03;
    public static final int AT88SC102 = 0x04;
    public static final int AT88SC1608 = 0x06;

    private static final Map<Integer, InsertedCard> slots = new HashMap<>();

    public final int type;
    public final byte[] data;
    public byte[] security;
    public byte[] config;
    public byte[] atr = new byte[0];
    public final Set<Integer> verified = new HashSet<>();

    public InsertedCard(int type, byte[] data) {
        this.type = type;
        this.data = data;
        if (type == SLE4442) {
            security = new byte[]{0x07, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        } else if (type == AT88SC1608) {
            config = new byte[128];
        }
    }

    public static void insert(int slot, InsertedCard card) {
        slots.put(slot, card);
    }

    public static void remove(int slot) {
        slots.remove(slot);
    }

    public static InsertedCard get(int slot) {
        return slots.get(slot);
    }
}
