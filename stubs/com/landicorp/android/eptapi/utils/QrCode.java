// Stand-in for the Landi EPT API: QR code content and error-correction level for Printer.printQrCode.

package com.landicorp.android.eptapi.utils;

public class QrCode {

    public final String text;
    public final int level;

    public QrCode(String text, int level) {
        this.text = text;
        this.level = level;
    }
}
