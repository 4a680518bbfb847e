// Stand-in for the UMS upos SDK callback OnServiceStatusListener: the login outcome (0 = logged in).
package com.ums.upos.sdk.system;

public interface OnServiceStatusListener {
    void onStatus(int status);
}
