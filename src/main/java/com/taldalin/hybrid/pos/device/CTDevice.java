/*
 * Connects to the terminal's device-manager service and caches handles to its card readers, PSAM
 * slots, printer, scanner and system-settings service in static fields for the rest of the app.
 * initDevice starts an asynchronous bind and records the Wi-Fi MAC at once. The handles, serial
 * number and IP are filled in only later, when the ServiceConnection calls onDeviceConnected, so
 * they stay null until the bind completes. The stored "SLOT" preference decides which contact-card
 * interfaces are fetched.
 */
package com.taldalin.hybrid.pos.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.pos.plugin.CTCAReader;
import com.taldalin.hybrid.util.CommUtil;
import com.centerm.smartpos.aidl.iccard.AidlICCard;
import com.centerm.smartpos.aidl.memcard.AidlMem1608;
import com.centerm.smartpos.aidl.memcard.AidlMem2Card;
import com.centerm.smartpos.aidl.memcard.AidlMemAT24C02;
import com.centerm.smartpos.aidl.memcard.AidlMemCard;
import com.centerm.smartpos.aidl.memcard.AidlVerticalMem1608;
import com.centerm.smartpos.aidl.memcard.AidlVerticalMem2Card;
import com.centerm.smartpos.aidl.memcard.AidlVerticalMemAT24C02;
import com.centerm.smartpos.aidl.memcard.AidlVerticalMemCard;
import com.centerm.smartpos.aidl.mifare.AidlMifare;
import com.centerm.smartpos.aidl.printer.AidlPrinter;
import com.centerm.smartpos.aidl.psam.AidlPsam;
import com.centerm.smartpos.aidl.qrscan.AidlQuickScanZbar;
import com.centerm.smartpos.aidl.rfcard.AidlRFCard;
import com.centerm.smartpos.aidl.sys.AidlDeviceManager;
import com.centerm.smartpos.aidl.sys.AidlSystemSettingService;

public class CTDevice implements Device {

    /**
     * Set on connect and cleared on disconnect; the static handles obtained through it are not
     * cleared on disconnect.
     */
    public AidlDeviceManager manager = null;

    public static AidlMemAT24C02 memAT24C02;
    public static AidlVerticalMemAT24C02 vMemAT24C02;

    public static AidlMemCard mem4442;
    public static AidlVerticalMemCard vMem4442;

    public static AidlMem2Card mem102;
    public static AidlVerticalMem2Card vMem102;

    public static AidlMem1608 mem1608;
    public static AidlVerticalMem1608 vMem1608;
    public static AidlMifare m1card;
    public static AidlRFCard rfcard;
    public static String SN;
    public static String IP;
    public static String MacAddress;
    public static AidlPrinter printer;
    public static AidlSystemSettingService system;
    public static AidlICCard iccard;
    public static AidlPsam psam1;
    public static AidlPsam psam2;
    public static AidlPsam psam3;
    public static AidlQuickScanZbar aidlQuickScanService; // 扫码器
    public static CTCAReader careader;
    //0-前置，1-后置
    public static int SLOT = 0;

    @Override
    public String getSN() {
        return SN;
    }

    @Override
    public String getIP() {
        return IP;
    }

    @Override
    public String getAddress() {
        return MacAddress;
    }

    @Override
    public void initDevice(Context context) {
        Intent intent = new Intent();
        intent.setPackage("com.centerm.smartposservice");
        intent.setAction("com.centerm.smartpos.service.MANAGER_SERVICE");
        // bindService returns before the service is connected, so nothing after this call can rely
        // on manager or the static handles yet.
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);

        MacAddress = this.getLocalMacAddress(context);
    }

    public ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            manager = null;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            manager = AidlDeviceManager.Stub.asInterface(service);
            // asInterface yields null for a null binder, and in that case no handles are fetched.
            if (null == manager) {
                return;
            }
            onDeviceConnected(manager);
        }

    };

    public void onDeviceConnected(AidlDeviceManager deviceManager) {
        try {

            // The preference is read through PreludeActivity.context, not through the context
            // passed to initDevice. "1" selects the vertical memory-card interfaces and one
            // IC-card id. Any other value, including an unset preference, selects the standard
            // ones, so only one field of each standard/vertical pair gets set.
            String slot = CommUtil.getSharedPreference(PreludeActivity.context, "SLOT");
            if ("1".equals(slot)) {
                vMemAT24C02 = AidlVerticalMemAT24C02.Stub.asInterface(deviceManager
                        .getDevice(8227));
                vMem4442 = AidlVerticalMemCard.Stub.asInterface(deviceManager
                        .getDevice(8224));
                vMem102 = AidlVerticalMem2Card.Stub.asInterface(deviceManager
                        .getDevice(8225));
                vMem1608 = AidlVerticalMem1608.Stub.asInterface(deviceManager
                        .getDevice(8226));
                iccard = AidlICCard.Stub.asInterface(deviceManager.getDevice(8215));
            } else {

                memAT24C02 = AidlMemAT24C02.Stub.asInterface(deviceManager
                        .getDevice(8221));
                mem4442 = AidlMemCard.Stub.asInterface(deviceManager.getDevice(8218));
                mem102 = AidlMem2Card.Stub.asInterface(deviceManager.getDevice(8219));
                mem1608 = AidlMem1608.Stub.asInterface(deviceManager.getDevice(8220));
                iccard = AidlICCard.Stub.asInterface(deviceManager.getDevice(8196));
            }
            m1card = AidlMifare.Stub.asInterface(deviceManager.getDevice(8206));
            rfcard = AidlRFCard.Stub.asInterface(deviceManager.getDevice(8199));
            // The reader wraps whichever iccard the slot branch chose plus the contactless reader,
            // so it must be built after both are fetched.
            careader=new CTCAReader();
            careader.icReader=iccard;
            careader.rfReader=rfcard;
            printer = AidlPrinter.Stub.asInterface(deviceManager.getDevice(8195));
            system = AidlSystemSettingService.Stub.asInterface(deviceManager
                    .getDevice(8203));

            // SN and IP come from the system-settings service fetched just above.
            SN = system.readSerialNum();
            IP = system.getLocalIpAddress();


            // The three PSAM handles are fetched whatever the slot.
            psam1 = AidlPsam.Stub.asInterface(deviceManager.getDevice(8208));
            psam2 = AidlPsam.Stub.asInterface(deviceManager.getDevice(8209));
            psam3 = AidlPsam.Stub.asInterface(deviceManager.getDevice(8210));
            aidlQuickScanService =AidlQuickScanZbar.Stub.asInterface(deviceManager.getDevice(8230));
            Log.d("ContentValues","获取设备信息成功");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the MAC of the current Wi-Fi connection through the application context.
     */
    public String getLocalMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }
}
