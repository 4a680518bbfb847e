// Stand-in for the Landi EPT API: contactless CPU card driver on the card in the field
// (InsertedCard.RF_FIELD, type RF_CPU). APDUs are answered by the card's apdu model once activated.

package com.landicorp.android.eptapi.card;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;

public class RFCpuCardDriver {

    private final String packageName;
    private final String slotName;

    public RFCpuCardDriver(String packageName, String slotName) {
        this.packageName = packageName;
        this.slotName = slotName;
    }

    private static InsertedCard card() {
        return InsertedCard.get(InsertedCard.RF_FIELD, InsertedCard.RF_CPU);
    }

    public boolean exists() {
        return card() != null;
    }

    public void halt() {
        InsertedCard card = card();
        if (card != null) {
            card.active = false;
        }
    }

    public void exchangeApdu(byte[] apdu, BytesBuffer out) throws RequestException {
        InsertedCard card = card();
        if (card == null || !card.active || card.apdu == null) {
            throw new RequestException("no active contactless card");
        }
        out.setData(card.apdu.apply(apdu));
    }
}
