// Stand-in for the UMS upos SDK class PrinterManager. All instances share one printer: status (a
// field a test sets, 0 = ready, else an SDK error code such as -1005 out of paper) is what
// getStatus and initPrinter report; initPrinter starts an empty page; setPrnScript, setPrnText and
// feedPaper add to the page (the script as given, text plus a line break, one line break per fed
// line); startPrint appends the page to printed and reports status to the listener.
package com.ums.upos.sdk.printer;

import java.util.ArrayList;
import java.util.List;

public class PrinterManager {
    public static int status = 0;
    public static final List<String> printed = new ArrayList<String>();
    private static StringBuilder page = new StringBuilder();

    public PrinterManager() {
    }

    public int getStatus() {
        return status;
    }

    public int initPrinter() {
        page = new StringBuilder();
        return status;
    }

    public int setPrnScript(String script, String width) {
        page.append(script);
        return 0;
    }

    public int setPrnText(String text, FontConfig config) {
        page.append(text).append('\n');
        return 0;
    }

    public void feedPaper(FeedCount count) {
        for (int i = 0; i < count.getNum(); i++) {
            page.append('\n');
        }
    }

    public void startPrint(OnPrintResultListener listener) {
        printed.add(page.toString());
        page = new StringBuilder();
        listener.onPrintResult(status);
    }
}
