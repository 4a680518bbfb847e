// Stand-in for the Centerm SmartPOS SDK: the system settings service; a test sets the serial
// number and IP address.

package com.centerm.smartpos.service;

import com.centerm.smartpos.aidl.sys.AidlSystemSettingService;

public class SystemSettingDevice extends AidlSystemSettingService.Stub {

    public String serialNum;
    public String localIpAddress;

    @Override
    public String readSerialNum() {
        return serialNum;
    }

    @Override
    public String getLocalIpAddress() {
        return localIpAddress;
    }
}
