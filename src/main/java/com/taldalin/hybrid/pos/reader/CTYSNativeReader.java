/*
 * Holds a single static flag that records whether a card is present; hasCardState writes it.
 */
package com.taldalin.hybrid.pos.reader;

/**
 * 银商设备的卡片在位状态
 */
public class CTYSNativeReader {
    private static boolean cardPresent = false;

    public static void hasCardState(boolean present) {
        cardPresent = present;
    }
}
