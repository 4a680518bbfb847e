// Stand-in for the UMS upos SDK callback OnPrintResultListener: the outcome of a print job (0 = ok).
package com.ums.upos.sdk.printer;

public interface OnPrintResultListener {
    void onPrintResult(int result);
}
