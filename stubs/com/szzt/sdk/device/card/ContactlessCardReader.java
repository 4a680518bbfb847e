// Stand-in for the SZZT SDK: contactless card reader. A test puts a card on a reader number;
// queryPresence reports 1 while one is there, else 0.

package com.szzt.sdk.device.card;

import com.szzt.sdk.device.Device;

import java.util.HashSet;
import java.util.Set;

public class ContactlessCardReader extends Device {

    private static final Set<Integer> cardsInField = new HashSet<>();

    public static void putCard(int readerNo) {
        cardsInField.add(readerNo);
    }

    public static void removeCard(int readerNo) {
        cardsInField.remove(readerNo);
    }

    public int queryPresence(int readerNo) {
        return cardsInField.contains(readerNo) ? 1 : 0;
    }
}
