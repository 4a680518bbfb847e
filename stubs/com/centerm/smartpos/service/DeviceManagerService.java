// Stand-in for the Centerm SmartPOS service (com.centerm.smartposservice, action
// com.centerm.smartpos.service.MANAGER_SERVICE): the AidlDeviceManager binder CTDevice binds to.
// It hands out the device stand-ins below by the SDK device ids; a test registers an instance with
// ShadowApplication.setComponentNameAndServiceForBindServiceForIntent and inserts cards through
// the fields.

package com.centerm.smartpos.service;

import android.os.IBinder;

import com.centerm.smartpos.aidl.sys.AidlDeviceManager;

public class DeviceManagerService extends AidlDeviceManager.Stub {

    public final ContactSlot front = new ContactSlot();
    public final ContactSlot rear = new ContactSlot();
    public final MemAT24C02Device memAT24C02 = new MemAT24C02Device(front);
    public final MemAT24C02Device.Vertical vMemAT24C02 = new MemAT24C02Device.Vertical(rear);
    public final Mem4442Device mem4442 = new Mem4442Device(front);
    public final Mem4442Device.Vertical vMem4442 = new Mem4442Device.Vertical(rear);
    public final Mem102Device mem102 = new Mem102Device(front);
    public final Mem102Device.Vertical vMem102 = new Mem102Device.Vertical(rear);
    public final Mem1608Device mem1608 = new Mem1608Device(front);
    public final Mem1608Device.Vertical vMem1608 = new Mem1608Device.Vertical(rear);
    public final ICCardDevice iccard = new ICCardDevice(front);
    public final ICCardDevice vIccard = new ICCardDevice(rear);
    public final MifareDevice m1card = new MifareDevice();
    public final RFCardDevice rfcard = new RFCardDevice();
    public final PrinterDevice printer = new PrinterDevice();
    public final SystemSettingDevice system = new SystemSettingDevice();
    public final PsamDevice psam1 = new PsamDevice();
    public final PsamDevice psam2 = new PsamDevice();
    public final PsamDevice psam3 = new PsamDevice();
    public final QuickScanDevice quickScan = new QuickScanDevice();

    @Override
    public IBinder getDevice(int id) {
        switch (id) {
            case 8227: return vMemAT24C02;
            case 8224: return vMem4442;
            case 8225: return vMem102;
            case 8226: return vMem1608;
            case 8215: return vIccard;
            case 8221: return memAT24C02;
            case 8218: return mem4442;
            case 8219: return mem102;
            case 8220: return mem1608;
            case 8196: return iccard;
            case 8206: return m1card;
            case 8199: return rfcard;
            case 8195: return printer;
            case 8203: return system;
            case 8208: return psam1;
            case 8209: return psam2;
            case 8210: return psam3;
            case 8230: return quickScan;
            default: return null;
        }
    }
}
