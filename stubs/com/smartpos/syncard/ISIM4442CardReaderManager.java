// Stand-in for the zacloud (Verifone) sync-card SDK class ISIM4442CardReaderManager: the SLE4442
// memory-card reader. One reader per process (getInstance); a test inserts a card (256-byte image
// and 3-byte PSC) and reads back data/psc/attempts. Reads need a card; writes and key changes need
// a card whose PSC was verified since it was inserted; each wrong PSC uses one of three attempts,
// and a card with none left refuses every verify. 0 = success, -1 = failure.
package com.smartpos.syncard;

import android.content.Context;

import java.util.Arrays;

public class ISIM4442CardReaderManager {
    private static ISIM4442CardReaderManager instance;

    public boolean present;
    public byte[] data;
    public byte[] psc;
    public int attempts;
    private boolean verified;

    public static synchronized ISIM4442CardReaderManager getInstance(Context context) {
        if (instance == null) {
            instance = new ISIM4442CardReaderManager();
        }
        return instance;
    }

    public void insertCard(byte[] image, byte[] psc) {
        this.data = Arrays.copyOf(image, 256);
        this.psc = psc.clone();
        this.attempts = 3;
        this.verified = false;
        this.present = true;
    }

    public void removeCard() {
        present = false;
        verified = false;
    }

    public boolean exist() {
        return present;
    }

    /** Puts the answer to reset (the first 4 bytes of the card) into atr. */
    public boolean powerUp(int voltage, BytesValue atr) {
        if (!present) {
            return false;
        }
        atr.setData(Arrays.copyOfRange(data, 0, 4));
        return true;
    }

    public int read(int addr, int len, BytesValue out) {
        if (!present || addr < 0 || len < 0 || addr + len > data.length) {
            return -1;
        }
        out.setData(Arrays.copyOfRange(data, addr, addr + len));
        return 0;
    }

    /** Puts the attempts left into remain. */
    public int verify(byte[] key, IntValue remain) {
        if (!present || attempts == 0) {
            remain.setData(attempts);
            return -1;
        }
        if (Arrays.equals(key, psc)) {
            attempts = 3;
            verified = true;
            remain.setData(attempts);
            return 0;
        }
        attempts--;
        verified = false;
        remain.setData(attempts);
        return -1;
    }

    public int write(int addr, byte[] value) {
        if (!present || !verified || addr < 0 || addr + value.length > data.length) {
            return -1;
        }
        System.arraycopy(value, 0, data, addr, value.length);
        return 0;
    }

    public int changeKey(byte[] newKey) {
        if (!present || !verified) {
            return -1;
        }
        psc = newKey.clone();
        return 0;
    }
}
