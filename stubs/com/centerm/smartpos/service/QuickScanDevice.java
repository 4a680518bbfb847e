// Stand-in for the Centerm SmartPOS SDK: the quick scan (zbar) service. Each scan delivers the
// next text a test queued (with codeType) to onCaptured; with nothing queued it calls onFailed.

package com.centerm.smartpos.service;

import android.os.RemoteException;

import com.centerm.smartpos.aidl.qrscan.AidlQuickScanZbar;
import com.centerm.smartpos.aidl.qrscan.AidlScanCallback;
import com.centerm.smartpos.aidl.qrscan.CameraBeanZbar;

import java.util.LinkedList;

public class QuickScanDevice extends AidlQuickScanZbar.Stub {

    public static final int SCAN_TIMEOUT = -1;

    public final LinkedList<String> queued = new LinkedList<String>();
    public int codeType;

    @Override
    public void scanQRCode(CameraBeanZbar bean, AidlScanCallback callback) throws RemoteException {
        String text = queued.poll();
        if (text == null) {
            callback.onFailed(SCAN_TIMEOUT);
        } else {
            callback.onCaptured(text, codeType);
        }
    }
}
