/*
 * Sets up a hardware SDK on the terminal and publishes its peripherals and identity through static
 * fields. initDevice starts the device manager and system manager, which each report back through
 * a listener. It also reads serial number, IP, model and Wi-Fi MAC address, and binds a separate
 * water-card service. On event 0 the device-manager listener fills the card readers, scanner and
 * printer and wires the readers into careader, while the system-manager listener refreshes the
 * identity fields on connection. The getters return whatever the fields hold at that moment, which
 * may still be null before the callbacks arrive.
 */
package com.taldalin.hybrid.pos.device;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import com.af.plugins.android.ZTchagnan.ZTCAReader;
import com.szzt.sdk.device.DeviceManager;
import com.szzt.sdk.device.barcode.CameraScan;
import com.szzt.sdk.device.card.ContactlessCardReader;
import com.szzt.sdk.device.card.SmartCardReader;
import com.szzt.sdk.device.printer.Printer;
import com.szzt.sdk.system.SystemManager;
import com.szzt.sdk.watercard.IUsbWaterCard;

public class ZTDevice implements Device {
    private static final String TAG = "ContentValues";
    private static SystemManager mSystemManager;
    private static DeviceManager mDeviceManager;
    /**
     * Default reader slot handed to careader when it is wired up.
     */
    private static int SLOT = 0;
    /**
     * Identity fields are written both directly in initDevice and again in the system-manager
     * callback, and whichever write comes later wins.
     */
    public static String SN;
    public static String IP;
    public static String MacAddress;
    /**
     * Peripheral handles stay null until the device-manager listener receives event 0.
     */
    public static SmartCardReader nativeReader;
    public static Printer mPrinter;
    public static ZTCAReader careader;
    public static ContactlessCardReader contactlessCardReader;
    public static IUsbWaterCard waterCard;
    public static CameraScan mScan;
    public static String module;


    @Override
    public void initDevice(Context context) {
        //连接设备，并获取设备管理模块对象
        mDeviceManager = DeviceManager.createInstance(context);
        //开始建立连接，监听返回

        mDeviceManager.start(deviceManagerListener);

        //连接系统管理模块，并获取系统管理模块对象
        mSystemManager = SystemManager.getInstance(context, systemManagerListener);
        // Reads device info straight away in case the manager is already usable; any exception is
        // only logged, leaving the fields for the callback to fill.
        if (mSystemManager != null) {
            try {
                SN = mSystemManager.getDeviceInfo().getSn();
                IP = mSystemManager.getNetManager().getStaticIp();
                module = mSystemManager.getDeviceInfo().getModel();
            } catch (Exception e) {
                Log.e(TAG, "getDeviceInfo error");
            }
        }

        MacAddress = getLocalMacAddress(context);

        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.szzt.watercard",
                "com.szzt.watercard.MyService"));
        // waterCard is set only while the bound service is connected and goes back to null on
        // disconnect.
        ServiceConnection conn = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                waterCard = IUsbWaterCard.Stub.asInterface(service);
                Log.d(TAG, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                waterCard = null;
                Log.d(TAG, "onServiceDisconnected");
            }
        };
        //启动watercard服务
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);

    }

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

    DeviceManager.DeviceManagerListener deviceManagerListener = new DeviceManager.DeviceManagerListener() {
        @Override
        public int deviceEventNotify(com.szzt.sdk.device.Device device, int event) {
            return 0;
        }

        @Override
        public int serviceEventNotify(int event) {
            // Each lookup takes element [0], so each requested device type must return at least
            // one device.
            if (event == 0) {
                //根据器件类型获取器件对象
                careader = new ZTCAReader();
                nativeReader = (SmartCardReader)mDeviceManager.getDeviceByType(3)[0];
                mScan = (CameraScan) mDeviceManager.getDeviceByType(24)[0];
                contactlessCardReader = (ContactlessCardReader) mDeviceManager.getDeviceByType(0)[0];
                mPrinter = (Printer) mDeviceManager.getDeviceByType(2)[0];
                // careader reads cards through the same reader objects exposed as static fields,
                // starting on slot SLOT.
                careader.icReader= nativeReader;
                careader.rfReader = contactlessCardReader;
                careader.defaultReaderNo = SLOT;
                // Only the printer and the IC reader decide the logged result; the scanner and
                // contactless reader are not checked.
                if (mPrinter != null && nativeReader != null) {
                    Log.d(TAG,"设备已连接");
                } else {
                    Log.d(TAG,"设备连接失败");
                }
            } else   if (event== 1) {
                Log.d(TAG,"设备断开连接");
            }
            return 0;
        }
    };

    // 1.系统初始化：系统管理监听接口
    SystemManager.SystemManagerListener systemManagerListener = new SystemManager.SystemManagerListener() {

        /**
         * 系统管理服务连接状态
         * @param event 0:设备成功 非0:设备失败
         * @return 0：成功
         */
        @Override
        public int serviceEventNotify(int event) {
            if (event == 0) {
                // Device info can be absent even after a connection event 0; in that case the
                // earlier identity values stay.
                if (mSystemManager.getDeviceInfo() == null) {
                    Log.d(TAG,"获取设备信息失败");
                } else{
                    SN = mSystemManager.getDeviceInfo().getSn();
                    IP = mSystemManager.getNetManager().getStaticIp();
                    module = mSystemManager.getDeviceInfo().getModel();
                    // An empty serial number is logged as a failure but is still stored.
                    if ("".equals(SN)) {
                        Log.d(TAG,"获取设备信息失败");
                    }else{
                        Log.d(TAG,"获取设备信息成功");
                    }
                }
            } else {
                Log.d(TAG,"系统管理断开连接");
            }
            return 0;
        }
    };

    @SuppressLint("HardwareIds")
    public String getLocalMacAddress(Context context) {
        // Looks the service up through the application context; the annotation silences the lint
        // warning about reading hardware identifiers.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

}
