// Stand-in for the SZZT SDK: device manager. Each instance has its own devices, one per type (0
// contactless reader, 2 printer, 3 smart card reader, 24 camera scan); start() connects at once
// (serviceEventNotify(0)).

package com.szzt.sdk.device;

import android.content.Context;

import com.szzt.sdk.device.barcode.CameraScan;
import com.szzt.sdk.device.card.ContactlessCardReader;
import com.szzt.sdk.device.card.SmartCardReader;
import com.szzt.sdk.device.printer.Printer;

public class DeviceManager {

    private final SmartCardReader smartCardReader = new SmartCardReader();
    private final ContactlessCardReader contactlessCardReader = new ContactlessCardReader();
    private final Printer printer = new Printer();
    private final CameraScan cameraScan = new CameraScan();

    public static DeviceManager createInstance(Context context) {
        return new DeviceManager();
    }

    public int start(DeviceManagerListener listener) {
        listener.serviceEventNotify(0);
        return 0;
    }

    public Device[] getDeviceByType(int type) {
        switch (type) {
            case 0:
                return new Device[]{contactlessCardReader};
            case 2:
                return new Device[]{printer};
            case 3:
                return new Device[]{smartCardReader};
            case 24:
                return new Device[]{cameraScan};
            default:
                return new Device[0];
        }
    }

    public interface DeviceManagerListener {
        int deviceEventNotify(Device device, int event);

        int serviceEventNotify(int event);
    }
}
