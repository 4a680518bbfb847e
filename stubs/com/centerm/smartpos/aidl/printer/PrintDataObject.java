// Stand-in for the Centerm SmartPOS SDK: one line of text for AidlPrinter.printTextSync, with its print flags.

package com.centerm.smartpos.aidl.printer;

public class PrintDataObject {

    public enum SPACING { DOUBLE_HIGH, DOUBLE_HIGH_WIDTH }

    public enum ALIGN { CENTER, RIGHT }

    public final String text;
    public boolean isLittleSize;
    public SPACING spacing;
    public boolean bold;
    public ALIGN align;

    public PrintDataObject(String text) {
        this.text = text;
    }

    public void setIsLittleSize(boolean isLittleSize) {
        this.isLittleSize = isLittleSize;
    }

    public void setSpacing(SPACING spacing) {
        this.spacing = spacing;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public void setAlign(ALIGN align) {
        this.align = align;
    }
}
