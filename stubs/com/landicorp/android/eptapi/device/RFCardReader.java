// Stand-in for the Landi EPT API: the contactless reader. activate wakes the card in the field
// (InsertedCard.RF_FIELD) and returns its ATR; stopSearch ends the reader's session.

package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.card.InsertedCard;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;

public class RFCardReader {

    private static final RFCardReader instance = new RFCardReader();

    // Card type given to the last activate, null once the search is stopped.
    public String activeType;

    public static RFCardReader getInstance() {
        return instance;
    }

    public void stopSearch() {
        activeType = null;
    }

    public void activate(String type, BytesBuffer atr) throws RequestException {
        InsertedCard card = InsertedCard.get(InsertedCard.RF_FIELD, InsertedCard.RF_CPU);
        if (card == null || !"PRO".equals(type)) {
            throw new RequestException("no " + type + " card in the field");
        }
        card.active = true;
        activeType = type;
        atr.setData(card.atr.clone());
    }
}
