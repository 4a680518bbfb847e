// Stand-in for the SZZT SDK: contactless card reader. queryPresence reports 1 while a card is in
// a reader number's field, else 0.

package com.szzt.sdk.device.card;

import com.szzt.sdk.device.Device;

import java.util.HashSet;
import java.util.Set;

public class ContactlessCardReader extends Device {

    private static final Set<Integer> cardsInField = new HashSet<>();

    public static void removeCard(int readerNo) {
        cardsInField.remove(readerNo);
    }

    public int queryPresence(int readerNo) {
        return cardsInField.contains(readerNo) ? 1 : 0;
    }
}
