// Stand-in for the Landi EPT API: SLE4442 memory card driver on the card in its slot (see InsertedCard).
// 0 = success, -1 = no 4442 card, bad address, locked, wrong PSC or not verified.

package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import java.util.Arrays;

public class Sim4442Driver {

    private final String slotName;

    public Sim4442Driver(String slotName) {
        this.slotName = slotName;
    }

    private InsertedCard card() {
        return InsertedCard.get(slotName, InsertedCard.SIM4442);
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
        // Any in-range address can be written once verified. This stub has no protection memory.
        // On a real SLE4442 card, a byte among 0-31 whose protection bit is cleared can no longer
        // be changed.
        System.arraycopy(data, dataOff, card.data, addr, len);
        return 0;
    }

    public int verify(byte[] key, IntegerBuffer errorCount) {
        InsertedCard card = card();
        if (card == null || card.errorCount >= 3) {
            return -1;
        }
        card.verified = Arrays.equals(card.psc, key);
        card.errorCount = card.verified ? 0 : card.errorCount + 1;
        errorCount.setData(card.errorCount);
        return card.verified ? 0 : -1;
    }

    public int changeKey(byte[] newKey) {
        InsertedCard card = card();
        if (card == null || !card.verified) {
            return -1;
        }
        card.psc = newKey.clone();
        return 0;
    }

    public int readErrorCount(IntegerBuffer errorCount) {
        InsertedCard card = card();
        if (card == null) {
            return -1;
        }
        errorCount.setData(card.errorCount);
        return 0;
    }

    public boolean exists() throws RequestException {
        return card() != null;
    }
}
