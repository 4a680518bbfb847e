// Stand-in for the Landi scan decoder: startScanDecode hands the next text a test queued to
// ResultCallback.onResult, or calls onCancel when none is queued.

package com.landicorp.android.scan.scanDecoder;

import android.app.Activity;
import android.content.Context;

import java.util.LinkedList;

public class ScanDecoder {

    private static final LinkedList<String> queued = new LinkedList<>();

    private final Context context;
    private ResultCallback callback;
    public int cameraIndex;

    public ScanDecoder(Context context) {
        this.context = context;
    }

    public static void queue(String text) {
        queued.add(text);
    }

    /** 0 = camera opened; -1 for a negative camera index or no callback. */
    public int Create(int cameraIndex, ResultCallback callback) {
        if (cameraIndex < 0 || callback == null) {
            return -1;
        }
        this.cameraIndex = cameraIndex;
        this.callback = callback;
        return 0;
    }

    /** 0 = scan ran; -1 when Create has not succeeded or Destroy was called. */
    public int startScanDecode(Activity activity, Object param) {
        ResultCallback cb = callback;
        if (cb == null) {
            return -1;
        }
        String text = queued.poll();
        if (text != null) {
            cb.onResult(text);
        } else {
            cb.onCancel();
        }
        return 0;
    }

    public void Destroy() {
        callback = null;
    }

    public interface ResultCallback {
        void onResult(String data);

        void onCancel();

        void onTimeout();
    }
}
