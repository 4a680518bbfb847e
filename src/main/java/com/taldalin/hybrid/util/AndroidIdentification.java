/*
 * Derives a UUID string from Build fields, with no Context needed. The high half is the hash of a
 * digit string built from each field's length mod 10; the low half is the hash of the fields
 * joined together with the fingerprint.
 */
package com.taldalin.hybrid.util;

import android.os.Build;

import java.util.UUID;

/**
 * Device id for phones that are not POS terminals. It is built from the fixed Build fields, so it
 * needs no Context or permission and stays the same across runs on one device.
 */
public class AndroidIdentification {

    public static String getUniqueId() {
        // Example: a BOARD of 5 characters adds digit 5, and a BRAND of 12 characters adds digit
        // 2.
        String devId = "35"
                + Build.BOARD.length() % 10 + Build.BRAND.length() % 10
                + Build.DEVICE.length() % 10 + Build.HARDWARE.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10;
        String fields = Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.FINGERPRINT;
        return new UUID(devId.hashCode(), fields.hashCode()).toString();
    }
}
