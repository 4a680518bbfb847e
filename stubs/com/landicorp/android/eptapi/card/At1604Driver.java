// Stand-in for the Landi EPT API: AT88SC1604 memory card driver on the card in its slot (see InsertedCard).
// Zone 0 is the main zone: key at 0x0A-0x0B, attempt counter at 0x0C. 0 = success, -1 = failure.

package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

public class At1604Driver {

    private static final int KEY_ADDR = 0x0A;
    private static final int COUNTER_ADDR = 0x0C;

    private final int cardType;
    private final String slotName;

    public At1604Driver(int cardType, String slotName) {
        this.cardType = cardType;
        this.slotName = slotName;
    }

    private InsertedCard card() {
        return InsertedCard.get(slotName, InsertedCard.AT1604);
    }

    public int powerUp(int voltage, BytesBuffer atr) {
        InsertedCard card = card();
        if (card == null) {
            return -1;
        }
        card.verified = false;
        atr.setData(card.atr.clone());
        return 0;
    }

    public int powerDown() {
        InsertedCard card = card();
        if (card == null) {
            return -1;
        }
        card.verified = false;
        return 0;
    }

    public int read(int addr, byte[] out, int outOff, int len) {
        InsertedCard card = card();
        if (card == null || !InsertedCard.inRange(card, addr, len)) {
            return -1;
        }
        System.arraycopy(card.data, addr, out, outOff, len);
        return 0;
    }

    public int write(int addr, byte[] data, int dataOff, int len) throws RequestException {
        InsertedCard card = card();
        if (card == null || !card.verified || !InsertedCard.inRange(card, addr, len)) {
            return -1;
        }
        System.arraycopy(data, dataOff, card.data, addr, len);
        return 0;
    }

    // A wrong key clears the highest attempt bit (F, 7, 3, 1, 0); the right one restores all four.
    public int verify(int zone, byte[] key, IntegerBuffer attemptsLeft) {
        InsertedCard card = card();
        if (card == null || zone != 0 || key.length != 2) {
            return -1;
        }
        int counter = (card.data[COUNTER_ADDR] >> 4) & 0x0F;
        if (counter == 0) {
            return -1;
        }
        card.verified = card.data[KEY_ADDR] == key[0] && card.data[KEY_ADDR + 1] == key[1];
        counter = card.verified ? 0x0F : counter & ~Integer.highestOneBit(counter);
        card.data[COUNTER_ADDR] = (byte) ((counter << 4) | (card.data[COUNTER_ADDR] & 0x0F));
        attemptsLeft.setData(Integer.bitCount(counter));
        return card.verified ? 0 : -1;
    }

    public int changeKey(int zone, byte[] newKey) throws RequestException {
        InsertedCard card = card();
        if (card == null || zone != 0 || !card.verified || newKey.length != 2) {
            return -1;
        }
        System.arraycopy(newKey, 0, card.data, KEY_ADDR, 2);
        return 0;
    }

    public boolean exists() throws RequestException {
        return card() != null;
    }
}
