// Stand-in for the UMS upos SDK enum FontSizeEnum (font size of printed text).
package com.ums.upos.sdk.printer;

public enum FontSizeEnum {
    SMALL, MIDDLE, BIG
}
