// Stand-in for the Centerm SmartPOS SDK: camera settings handed to AidlQuickScanZbar.scanQRCode.

package com.centerm.smartpos.aidl.qrscan;

import java.util.HashMap;

public class CameraBeanZbar {

    public int cameraId;
    public final int width;
    public final int height;
    public final int lightMode;
    public final long timeout;
    public final int spinDegree;
    public final int scanMode;
    public HashMap<String, Object> externalMap;

    public CameraBeanZbar(int cameraId, int width, int height, int lightMode, long timeout, int spinDegree, int scanMode) {
        this.cameraId = cameraId;
        this.width = width;
        this.height = height;
        this.lightMode = lightMode;
        this.timeout = timeout;
        this.spinDegree = spinDegree;
        this.scanMode = scanMode;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setExternalMap(HashMap<String, Object> externalMap) {
        this.externalMap = externalMap;
    }
}
