// Stand-in for the Centerm SmartPOS SDK: one contact card slot (front or rear). The memory-card
// and IC drivers of a slot share it: it holds the driver whose card is inserted, every driver
// reports status 1 while the slot holds a card, and a driver of another chip type sees a foreign
// card (its reads float high, 0xFF; its resets and verifies fail).

package com.centerm.smartpos.service;

import java.util.Arrays;

public class ContactSlot {

    public Object card;

    static byte[] floating(int len) {
        byte[] data = new byte[len];
        Arrays.fill(data, (byte) 0xFF);
        return data;
    }
}
