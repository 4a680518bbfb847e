// Stand-in for the UMS upos SDK enum BoldEnum (font weight of printed text).
package com.ums.upos.sdk.printer;

public enum BoldEnum {
    BOLD, NOT_BOLD
}
