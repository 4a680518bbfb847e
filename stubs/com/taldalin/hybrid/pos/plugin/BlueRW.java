// Stand-in for the Chang'an CPU gas-card library (BlueRW), whose card protocol over the Centerm
// rf/ic readers is not known. A test inserts the Chang'an card record (card) and names the
// encryption machine that answers (encryptor). Results: 0 ok, 5 not a user card, 7 gas left on the
// card, 17 (0x11) encryption machine error, -1 no Chang'an card.

package com.taldalin.hybrid.pos.plugin;

import com.centerm.smartpos.aidl.iccard.AidlICCard;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;

public class BlueRW {

    public static class Card {
        public String cardNum;
        public int cardType;
        public int buyCount;
        public long remainAmount;
        public boolean userCard = true;
        // card_params of the last write
        public String params;
    }

    public static Card card;
    // prmt_server address of the encryption machine; a write naming any other fails with 17
    public static String encryptor;

    public AidlICCard icReader;
    public AidlRFCard rfReader;
    public int defaultReaderNo;
    public int isRfOrCpu;

    public int readRfCard(ReadCard rc) {
        if (card == null) {
            return -1;
        }
        if (!card.userCard) {
            return 5;
        }
        rc.IsRfOrCpu = isRfOrCpu;
        rc.cardNum = card.cardNum;
        rc.intCardType = card.cardType;
        rc.cardType = String.valueOf(card.cardType);
        rc.buyCount = card.buyCount;
        rc.remainAmount = String.valueOf(card.remainAmount);
        return 0;
    }

    public int writeRfCard(ReadCard rc, WriCard wc) {
        int ret = readRfCard(rc);
        if (ret != 0) {
            return ret;
        }
        if (card.remainAmount > 0) {
            return 7;
        }
        if (encryptor == null || !encryptor.equals(wc.serverIP)) {
            return 0x11;
        }
        card.remainAmount += wc.amount;
        card.buyCount = wc.buyCount;
        card.params = wc.wriParm;
        return 0;
    }

    public int clearRfCard(ReadCard rc, WriCard wc) {
        int ret = readRfCard(rc);
        if (ret != 0) {
            return ret;
        }
        card.remainAmount = 0;
        return 0;
    }
}
