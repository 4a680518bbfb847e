// Stand-in for the UMS upos SDK class FontConfig: font of text given to PrinterManager.setPrnText.
package com.ums.upos.sdk.printer;

public class FontConfig {
    private BoldEnum bold = BoldEnum.NOT_BOLD;
    private FontSizeEnum size = FontSizeEnum.MIDDLE;

    public FontConfig() {
    }

    public void setBold(BoldEnum bold) {
        this.bold = bold;
    }

    public void setSize(FontSizeEnum size) {
        this.size = size;
    }
}
