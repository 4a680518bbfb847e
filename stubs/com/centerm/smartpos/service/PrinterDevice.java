// Stand-in for the Centerm SmartPOS SDK: the built-in printer. Every job is appended to printed;
// while state is not 0 (e.g. 4104 out of paper) jobs are refused with that state; with refusals
// above 0, state goes back to 0 after that many refused jobs (a passing fault such as busy).

package com.centerm.smartpos.service;

import android.graphics.Bitmap;

import com.centerm.smartpos.aidl.printer.AidlPrinter;
import com.centerm.smartpos.aidl.printer.PrintDataObject;

import java.util.ArrayList;
import java.util.List;

public class PrinterDevice extends AidlPrinter.Stub {

    public static class Item {
        // "text", "barcode", "qrcode", "feed" or "bitmap"
        public final String kind;
        public final PrintDataObject line;
        public final String text;
        public final int value;
        public final Bitmap bitmap;

        Item(String kind, PrintDataObject line, String text, int value, Bitmap bitmap) {
            this.kind = kind;
            this.line = line;
            this.text = text;
            this.value = value;
            this.bitmap = bitmap;
        }
    }

    public int state;
    public int refusals;
    public final List<Item> printed = new ArrayList<Item>();

    private int add(Item item) {
        int refused = refused();
        if (refused != 0) {
            return refused;
        }
        printed.add(item);
        return 0;
    }

    private int refused() {
        int refused = state;
        if (refused != 0 && --refusals == 0) {
            state = 0;
        }
        return refused;
    }

    @Override
    public int getPrinterState() {
        return state;
    }

    @Override
    public int spitPaper(int distance) {
        return add(new Item("feed", null, null, distance, null));
    }

    @Override
    public int printTextSync(List<PrintDataObject> list) {
        int refused = refused();
        if (refused != 0) {
            return refused;
        }
        for (PrintDataObject line : list) {
            add(new Item("text", line, line.text, 0, null));
        }
        return 0;
    }

    @Override
    public int printBarCodeSync(String text) {
        return add(new Item("barcode", null, text, 0, null));
    }

    @Override
    public int printQRCodeSync(String text, int size, int level) {
        return add(new Item("qrcode", null, text, size, null));
    }

    @Override
    public int printBmpFastSync(Bitmap bitmap, int mode) {
        return add(new Item("bitmap", null, null, mode, bitmap));
    }
}
