// Stand-in for the Landi EPT API (helper, not an SDK class): the card each slot holds, shared by the
// card drivers built for that slot name ("USERCARD", "MASTERCARD"; the contactless field is RF_FIELD).
// A test builds a card, sets its fields and inserts it.
//   SIM4442: data = 256-byte main memory, psc = 3-byte PSC (factory FF FF FF), errorCount = failed
//            verifies (3 locks it).
//   AT1604:  data = memory image; the main-zone key is at 0x0A-0x0B and its attempt counter at 0x0C
//            (high nibble, one bit per attempt left: 0xF_ = 4 ... 0x1_ = 1).
//   AT24CXX: data = memory image.
//   RF_CPU:  atr, and apdu answering each command.

package com.landicorp.android.eptapi.card;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class InsertedCard {

    public static final int SIM4442 = 1;
    public static final int AT1604 = 2;
    public static final int AT24CXX = 3;
    public static final int RF_CPU = 4;

    public static final String RF_FIELD = "RF";

    private static final Map<String, InsertedCard> slots = new HashMap<>();

    public final int type;
    public final byte[] data;
    public byte[] atr = new byte[0];
    public byte[] psc = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public int errorCount;
    public Function<byte[], byte[]> apdu;

    // Set by a passed verify, cleared by power up/down (4442, 1604); set by activate, cleared by
    // halt (RF CPU).
    public boolean verified;
    public boolean active;

    public InsertedCard(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public static void insert(String slotName, InsertedCard card) {
        slots.put(slotName, card);
    }

    public static void remove(String slotName) {
        slots.remove(slotName);
    }

    public static InsertedCard get(String slotName, int type) {
        InsertedCard card = slots.get(slotName);
        return (card != null && card.type == type) ? card : null;
    }

    static boolean inRange(InsertedCard card, int addr, int len) {
        return addr >= 0 && len >= 0 && addr + len <= card.data.length;
    }
}
