/*
 * Decides which card reader slot currently holds a card by polling the contactless reader first
 * and then the contact reader, and folds both results into one SlotCard. icReader and rfReader are
 * public and may stay null. A null reader counts as having no card, so with both null the result
 * is NO_SLOT.
 */
package com.af.plugins.android.ZTchagnan;

import com.szzt.sdk.device.card.ContactlessCardReader;
import com.szzt.sdk.device.card.SmartCardReader;
import com.taldalin.hybrid.pos.plugin.SlotCard;
import com.taldalin.hybrid.pos.reader.ZTChangAnReader;

/**
 * 证通设备：查找放有卡片的卡槽
 */
public class ZTCAReader {

    //default reader no
    public int defaultReaderNo = 0;

    public SmartCardReader icReader;
    public ContactlessCardReader rfReader;

    /**
     * @return current slots status
     */
    public SlotCard findTheSlotThatHasCardOn() {
        SlotCard sc = new SlotCard();

        int rfCardSlot = ifCardOnContactlessSlot();

        int icCardSlot = ifCardInSlot();

        // A contactless reader error (-2) gives WRONG_SLOT only when the contact side found
        // nothing. For example, rf -2 with contact card type 3 falls through to CARD_SLOT with
        // cardType 3.
        if ((rfCardSlot == -2) && icCardSlot < 0) {
            sc.slot = SlotCard.WRONG_SLOT;
        } else if ((rfCardSlot == -1) && icCardSlot == -1) {
            sc.slot = SlotCard.NO_SLOT;
        } else if (rfCardSlot >= 0 && icCardSlot >= 0) {
            sc.slot = SlotCard.DOUBLE_SLOT;
        } else if (icCardSlot >= 0) {
            sc.slot = SlotCard.CARD_SLOT;
            sc.cardType = icCardSlot;
        } else {
            sc.slot = SlotCard.CONTACTLESS_SLOT;
            sc.cardType = 0;
        }

        return sc;
    }

    /**
     * 取接触卡卡类型
     *
     * @return 卡类型, -1:无读卡器或无卡
     */
    private int ifCardInSlot() {
        if (icReader != null) {
            return ZTChangAnReader.getCardType();
        }
        return -1;
    }

    /**
     * 非接卡是否在位
     *
     * @return 1:有卡, -1:无读卡器或无卡, -2:读卡器异常
     */
    private int ifCardOnContactlessSlot() {
        if (rfReader != null) {
            // Any positive presence result means a card is present and zero means none. Every
            // negative value is reported as -2, a reader error.
            int ret = rfReader.queryPresence(defaultReaderNo);
            if (ret > 0) {
                return 1;
            }
            return ret == 0 ? -1 : -2;
        }
        return -1;
    }
}
