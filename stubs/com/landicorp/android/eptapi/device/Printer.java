// Stand-in for the Landi EPT API: the built-in printer. It needs a DeviceService login; status is the
// value a test sets (0 = ready). A Progress runs its steps synchronously on start() and every call
// they make is appended to printed.

package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.QrCode;

import java.util.ArrayList;
import java.util.List;

public class Printer {

    private static final Printer instance = new Printer();

    public int status;
    public boolean autoTrunc;
    public final List<Item> printed = new ArrayList<>();
    private Format format = new Format();

    public static Printer getInstance() {
        return instance;
    }

    public int getStatus() throws RequestException {
        if (!DeviceService.logined) {
            throw new RequestException("device service not logged in");
        }
        return status;
    }

    public void setAutoTrunc(boolean autoTrunc) {
        this.autoTrunc = autoTrunc;
    }

    public void setFormat(Format format) {
        this.format = format.copy();
    }

    public void printText(Alignment alignment, String text) {
        printed.add(new Item("text", text, alignment, format, 0));
    }

    public void printBarCode(String text) {
        printed.add(new Item("barcode", text, null, format, 0));
    }

    public void printQrCode(Alignment alignment, QrCode qrCode, int height) {
        printed.add(new Item("qrcode", qrCode.text, alignment, format, height));
    }

    public void feedLine(int lines) {
        printed.add(new Item("feed", null, null, format, lines));
    }

    /** One printed element: kind text/barcode/qrcode/feed; value = QR height or fed lines. */
    public static class Item {
        public final String kind;
        public final String text;
        public final Alignment alignment;
        public final Format format;
        public final int value;

        Item(String kind, String text, Alignment alignment, Format format, int value) {
            this.kind = kind;
            this.text = text;
            this.alignment = alignment;
            this.format = format;
            this.value = value;
        }
    }

    public enum Alignment {
        LEFT, CENTER, RIGHT
    }

    /** Character scale and dot size for ASCII and Chinese glyphs; 0 = device default. */
    public static class Format {
        public static final int ASC_SC1x1 = 1;
        public static final int ASC_SC2x2 = 2;
        public static final int ASC_DOT16x8 = 16;
        public static final int ASC_DOT24x12 = 24;
        public static final int HZ_SC1x1 = 1;
        public static final int HZ_SC2x2 = 2;
        public static final int HZ_DOT16x16 = 16;
        public static final int HZ_DOT24x24 = 24;

        public int ascScale;
        public int ascSize;
        public int hzScale;
        public int hzSize;

        public void setAscScale(int ascScale) {
            this.ascScale = ascScale;
        }

        public void setAscSize(int ascSize) {
            this.ascSize = ascSize;
        }

        public void setHzScale(int hzScale) {
            this.hzScale = hzScale;
        }

        public void setHzSize(int hzSize) {
            this.hzSize = hzSize;
        }

        Format copy() {
            Format f = new Format();
            f.ascScale = ascScale;
            f.ascSize = ascSize;
            f.hzScale = hzScale;
            f.hzSize = hzSize;
            return f;
        }
    }

    public abstract static class Step {
        public abstract void doPrint(Printer printer) throws Exception;
    }

    /**
     * A print job: start() runs doPrint and then the added steps on the printer. A non-zero status
     * ends the job with onFinish(status) before any step; a step that throws ends it with onCrash().
     */
    public abstract static class Progress extends Step {
        private final List<Step> steps = new ArrayList<>();

        public abstract void onFinish(int error);

        public abstract void onCrash();

        public void addStep(Step step) {
            steps.add(step);
        }

        public void start() throws RequestException {
            Printer printer = getInstance();
            int error = printer.getStatus();
            if (error != 0) {
                onFinish(error);
                return;
            }
            try {
                doPrint(printer);
                for (Step step : steps) {
                    step.doPrint(printer);
                }
            } catch (Exception e) {
                onCrash();
                return;
            }
            onFinish(0);
        }
    }
}
