// Stand-in for the SZZT SDK: the built-in printer. Items added while open are moved to printed by
// start(). status is the value a test sets (1 = OK, as ZTPrinter reads it); start fails (-1) when the
// printer is not open or the status is not OK. open fails (-1) while already open.

package com.szzt.sdk.device.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.szzt.sdk.device.Device;
import com.szzt.sdk.device.aidl.IPrinterListener;

import java.util.ArrayList;
import java.util.List;

public class Printer extends Device {

    public int status = 1;
    public boolean opened;
    public final List<Item> pending = new ArrayList<>();
    public final List<Item> printed = new ArrayList<>();

    public int open() {
        if (opened) {
            return -1;
        }
        opened = true;
        return 0;
    }

    public int close() {
        if (!opened) {
            return -1;
        }
        opened = false;
        return 0;
    }

    public int getStatus() {
        return status;
    }

    public void addBarCode(String text) {
        pending.add(new Item("barcode", text));
    }

    public void addQrCode(String text) {
        pending.add(new Item("qrcode", text));
    }

    /** size 1-4; align 1 left, 2 center, 4 right. */
    public void addStr(String text, int size, boolean bold, int align) {
        Item item = new Item("str", text);
        item.size = size;
        item.bold = bold;
        item.align = align;
        pending.add(item);
    }

    /** unit 0 = lines, 1 = pixels. */
    public void addFeedPaper(int value, int unit) {
        Item item = new Item("feed", null);
        item.value = value;
        item.unit = unit;
        pending.add(item);
    }

    public void addImg(Bitmap bitmap) {
        Item item = new Item("img", null);
        item.bitmap = bitmap;
        pending.add(item);
    }

    public int start(IPrinterListener listener) {
        if (!opened || status != 1) {
            return -1;
        }
        printed.addAll(pending);
        pending.clear();
        try {
            listener.PrinterNotify(0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** One added element: kind str/barcode/qrcode/feed/img. */
    public static class Item {
        public final String kind;
        public final String text;
        public int size;
        public boolean bold;
        public int align;
        public int value;
        public int unit;
        public Bitmap bitmap;

        Item(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }
}
