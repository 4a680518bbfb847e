// Stand-in for the Landi EPT API: terminal information; the serial number is the field a test sets.

package com.landicorp.android.eptapi.utils;

public class SystemInfomation {

    public static String serialNo;

    public static DeviceInfo getDeviceInfo() {
        return new DeviceInfo(serialNo);
    }

    public static class DeviceInfo {

        private final String serialNo;

        DeviceInfo(String serialNo) {
            this.serialNo = serialNo;
        }

        public String getSerialNo() {
            return serialNo;
        }
    }
}
