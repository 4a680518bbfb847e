// Stand-in for the Landi EPT API: AT24Cxx (I2C EEPROM) card driver on the card in its slot (see
// InsertedCard). No key. 0 = success, -1 = no such card or bad address.

package com.landicorp.android.eptapi.card;

public class At24CxxDriver {

    private final int cardType;
    private final String slotName;

    public At24CxxDriver(int cardType, String slotName) {
        this.cardType = cardType;
        this.slotName = slotName;
    }

    private InsertedCard card() {
        return InsertedCard.get(slotName, InsertedCard.AT24CXX);
    }

    public int powerUp() {
        return card() != null ? 0 : -1;
    }

    public int powerDown() {
        return card() != null ? 0 : -1;
    }

    public int read(int addr, byte[] out, int outOff, int len) {
        InsertedCard card = card();
        if (card == null || !InsertedCard.inRange(card, addr, len)) {
            return -1;
        }
        System.arraycopy(card.data, addr, out, outOff, len);
        return 0;
    }

    public int write(int addr, byte[] data, int dataOff, int len) {
        InsertedCard card = card();
        if (card == null || !InsertedCard.inRange(card, addr, len)) {
            return -1;
        }
        System.arraycopy(data, dataOff, card.data, addr, len);
        return 0;
    }
}
