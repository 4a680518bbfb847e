// Stand-in for the UMS upos SDK enum FeedUnitEnum (unit of a paper feed).
package com.ums.upos.sdk.printer;

public enum FeedUnitEnum {
    LINE
}
