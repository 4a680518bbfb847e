// Stand-in for the UMS upos SDK class FeedCount: how far PrinterManager.feedPaper moves the paper.
package com.ums.upos.sdk.printer;

public class FeedCount {
    private int num;
    private FeedUnitEnum unit;

    public FeedCount() {
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setUnit(FeedUnitEnum unit) {
        this.unit = unit;
    }
}
