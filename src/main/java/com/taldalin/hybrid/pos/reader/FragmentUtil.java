/*
 * Compares two hex strings byte by byte, two characters per byte, and returns the runs where the
 * new data differs from the card data, each run as a Fragment.
 */
package com.taldalin.hybrid.pos.reader;

import java.util.ArrayList;

/**
 * 比较要写入的数据与卡上数据，找出不同的连续片段
 */
public class FragmentUtil {

    public static ArrayList<Fragment> FindFragment(String newHex, String cardHex) {
        ArrayList<Fragment> list = new ArrayList<Fragment>();
        int count = newHex.length() / 2;
        int start = -1;
        // The loop runs one step past the last byte so that a run reaching the end is closed.
        // Example: new 0A0B0C against card 0AFFFF gives offset 1, length 2, hex 0B0C.
        for (int i = 0; i <= count; i++) {
            boolean differs = i < count && !sameByte(newHex, cardHex, i);
            if (differs && start < 0) {
                start = i;
            } else if (!differs && start >= 0) {
                Fragment f = new Fragment();
                f.offset = start;
                f.length = i - start;
                f.hexString = newHex.substring(start * 2, i * 2);
                list.add(f);
                start = -1;
            }
        }
        return list;
    }

    private static boolean sameByte(String newHex, String cardHex, int i) {
        // A null or shorter card string counts as differing, so every byte beyond its end falls
        // inside a fragment.
        if (cardHex == null || cardHex.length() < (i + 1) * 2) {
            return false;
        }
        return newHex.substring(i * 2, i * 2 + 2).equalsIgnoreCase(cardHex.substring(i * 2, i * 2 + 2));
    }
}
