// Stand-in for the SZZT SDK: camera barcode scanner. scan() hands the next text a test queued to
// onNotify(0, bytes), or calls onNotify(-1, null) when none is queued.

package com.szzt.sdk.device.barcode;

import android.os.Bundle;

import com.szzt.sdk.device.Device;

import java.util.LinkedList;

public class CameraScan extends Device {

    private static final LinkedList<byte[]> queued = new LinkedList<>();

    // Last setConfig bundle ("type" 1 back / 2 front camera, "beep") and scan timeout.
    public Bundle config;
    public int timeout;

    public static void queue(String text) {
        queued.add(text.getBytes());
    }

    public void setConfig(Bundle config) {
        this.config = config;
    }

    public void scan(int timeout, CameraListener listener) {
        this.timeout = timeout;
        byte[] data = queued.poll();
        if (data != null) {
            listener.onNotify(0, data);
        } else {
            listener.onNotify(-1, null);
        }
    }

    public interface CameraListener {
        void onNotify(int ret, byte[] data);
    }
}
