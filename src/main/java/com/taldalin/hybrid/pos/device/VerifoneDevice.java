/*
 * Connects to a bound device-service process and hands out cached AIDL handles for its
 * peripherals: pinpad, PBOC, printer, card readers, scanner, beeper, LED, serial port and
 * sync-card readers. initDevice starts an asynchronous bind. When the connection callback fires,
 * it clears every cached handle with reset, refills most of them through initDevices, and
 * registers a death watcher that rebinds if the service process dies. Each getter returns its
 * cached handle or, when that is empty, checks the connection through checkState and asks the
 * service for a fresh binder. The handles are static and shared by all instances, while the
 * service stub itself belongs to each instance.
 */
package com.taldalin.hybrid.pos.device;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.smartpos.syncard.ISIM4442CardReaderManager;
import com.zacloud.deviceservice.aidl.IAT1604CardReader;
import com.zacloud.deviceservice.aidl.IBeeper;
import com.zacloud.deviceservice.aidl.IDeviceInfo;
import com.zacloud.deviceservice.aidl.IDeviceService;
import com.zacloud.deviceservice.aidl.IInsertCardReader;
import com.zacloud.deviceservice.aidl.ILed;
import com.zacloud.deviceservice.aidl.IMagCardReader;
import com.zacloud.deviceservice.aidl.IPBOC;
import com.zacloud.deviceservice.aidl.IPinpad;
import com.zacloud.deviceservice.aidl.IPrinter;
import com.zacloud.deviceservice.aidl.IRFCardReader;
import com.zacloud.deviceservice.aidl.ISIM4428CardReader;
import com.zacloud.deviceservice.aidl.ISIM4442CardReader;
import com.zacloud.deviceservice.aidl.IScanner;
import com.zacloud.deviceservice.aidl.ISerialPort;

public class VerifoneDevice implements Device {
    /**
     * Instance field holding the runtime class name, so a subclass logs under its own name.
     */
    public final String TAG = getClass().getName();

    /**
     * Cached peripheral handles are static, so every instance and caller shares them, and reset
     * clears them together.
     */
    public static IPinpad pinpad;
    public static IPBOC pboc;
    public static IBeeper beeper;
    public static ILed led;
    public static IPrinter printer;
    public static IDeviceInfo deviceInfo;
    public static IScanner scanner;
    public static IMagCardReader magCardReader;
    public static IInsertCardReader insertCardReader;
    public static IRFCardReader rfCardReader;
    public static ISerialPort serialPort;
    /**
     * The only link to the bound service; it is set on connect, nulled on disconnect or binder
     * death, and tested by checkState before any handle is fetched.
     */
    public IDeviceService deviceService;
    public static ISIM4442CardReaderManager isim4442CardReaderManager ;
    /**
     * Saved by initDevice and reused for every later rebind, so initDevice must run once before
     * checkState can return true.
     */
    private Context context;
    /**
     * Camera id of the cached scanner; it starts at 1 to match the scanner that initDevices
     * requests, and it is static so it survives reset.
     */
    private static int lastCameraId = 1;

    @Override
    public void initDevice(Context context) {
        // Stored before binding because the connection callbacks and later rebinds read this
        // field.
        this.context = context;
        Intent intent = new Intent();
        intent.setAction("com.zacloud.device_service");
        intent.setPackage("com.zacloud.deviceservice");
        // Returns at once and handles are filled later on the connection callback, so a getter
        // called before then reaches checkState with a null service and starts another bind.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    /**
     * This device reports no serial number, IP or address; all three getters return null.
     */
    @Override
    public String getSN() {
        return null;
    }

    @Override
    public String getIP() {
        return null;
    }

    @Override
    public String getAddress() {
        return null;
    }

    /**
     * Binding callbacks; onServiceConnected is where the cached handles actually get populated.
     */
    ServiceConnection connection = new ServiceConnection() { // 用于监听服务连接是否建立
        @Override
        public void onServiceDisconnected(ComponentName name) { // 在服务连接异常中断时执行
            Log.e(TAG, name.getPackageName() + " is disconnected");
            // Only the service reference is dropped; cached handles stay until the next reset, so
            // getters keep returning them while deviceService is null.
            deviceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "ServiceConnected() [" + name.getPackageName() + "]");
            // 通过Stub.asInterface转换获取设备服务对象
            deviceService = IDeviceService.Stub.asInterface(service);
            Log.e(TAG, "connected");
            try {
                // Clears handles from any earlier connection first, because each getter returns a
                // non-null cached value without contacting the service.
                reset();
                // Uses the saved context; a RemoteException part way through leaves the handles
                // fetched so far in place and the rest null, to be fetched lazily later.
                initDevices(context);
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "init devices RemoteException:" + e.getMessage());
            }
            // Registered even when initialisation failed, so a dying service process still
            // triggers a rebind.
            linkToDeath(service);
        }

        private void linkToDeath(IBinder service) {
            try {
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        Log.d(TAG, "binder service is dead!!!");
                        // Drops the stub and starts a fresh bind with the saved context; cached
                        // handles are cleared when the new connection arrives.
                        deviceService = null;
                        initDevice(context);
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fills the static handles in a fixed order through the lazy getters; the argument is only
     * null-checked, and the saved context field is what gets passed on. Beeper and the sync-card
     * readers are not prefetched and are obtained on first request.
     */
    public void initDevices(Context application) throws RemoteException {
        if (application == null) {
            Log.i(TAG, "initDevices application == null");
            // A null argument is reported as a RemoteException so callers handle it like a lost
            // service.
            throw new RemoteException();
        }
        if(deviceService!=null){
            try {
                pinpad = getPinpad();
                pboc = getPBOC();
                printer = getPrinter();
                deviceInfo = getDeviceInfo();
                // Prefetches camera 1, matching the initial lastCameraId, so a later getScanner(1)
                // hits the cache.
                scanner = getScanner(1);
                magCardReader = getMagCardReader();
                insertCardReader = getInsertCardReader();
                rfCardReader = getRFCardReader();
                led = getLed();
                serialPort = getSerialPort();
                // Unlike the others, this comes from a manager singleton rather than the bound
                // service.
                isim4442CardReaderManager = getSim4442CardReaderManager(context);

            } catch (RemoteException e) {
                Log.i(TAG, "deviceService RemoteException");
                e.printStackTrace();
                // Rethrown after logging so onServiceConnected can report it.
                throw e;
            }
        }else{
            Log.e(TAG,"application.bindDeviceService()");
            // No service yet: this starts a bind and clears handles, and the connection callback
            // fills them later rather than this call.
            initDevice(context);
            reset();
        }
    }

    /**
     * Rebinds with the saved context; the Application argument is not used.
     */
    public void rebindDeviceService(Application application) {
        Log.e(TAG, "rebindDeviceService");
        initDevice(context);
        reset();
    }

    /**
     * Clears the cached handles without rebinding, so the next getter fetches from the current
     * deviceService.
     */
    public void rebindDeviceService() {
        Log.e(TAG, "rebindDeviceService");
        reset();
    }

    /**
     * Gate used by every service-backed getter. It returns false only when initDevice has never
     * stored a context and true when a stub is present. Otherwise it starts a rebind and throws,
     * so the caller fails at once instead of waiting for the asynchronous connection.
     */
    public boolean checkState() throws RemoteException {
        if (context == null) {
            Log.e(TAG, "checkState application == null");
            return false;
        }
        if (deviceService == null) {
            Log.e(TAG, "bindDeviceService");
            initDevice(context);
            // reset runs right after the bind request and before its callback, so no old handle
            // carries over into the new connection.
            reset();
            throw new RemoteException("设备服务连接失败，请稍后重试");
        }
        return true;
    }

    /**
     * Lazy pattern shared by the getters below: return the cached handle if set, else convert the
     * service's binder with Stub.asInterface and cache it. A RemoteException from the service is
     * replaced by one with a fixed message, so the original detail is lost; a SecurityException is
     * rethrown as a RemoteException carrying its message.
     */
    @SuppressLint("NewApi")
    public IPinpad getPinpad() throws RemoteException {
        if (pinpad == null) {
            if (!checkState()) {
                return null;
            }
            try {
                pinpad = IPinpad.Stub.asInterface(deviceService.getPinpad(5));
                return pinpad;
            } catch (RemoteException e) {
                throw new RemoteException("PINPAD服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        } else {
            return pinpad;
        }
    }

    public IPBOC getPBOC() throws RemoteException {
        if (pboc == null) {
            if (!checkState()) {
                return null;
            }
            try {
                pboc = IPBOC.Stub.asInterface(deviceService.getPBOC());
                return pboc;
            } catch (RemoteException e) {
                throw new RemoteException("PBOC服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        } else {
            return pboc;
        }
    }

    public IPrinter getPrinter() throws RemoteException {
        if (printer == null) {
            if (!checkState()) {
                return null;
            }
            try {
                printer = IPrinter.Stub.asInterface(deviceService.getPrinter());
                return printer;
            } catch (RemoteException e) {
                throw new RemoteException("打印服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        } else {
            return printer;
        }
    }

    public IDeviceInfo getDeviceInfo() throws RemoteException {
        if (deviceInfo == null) {
            if (!checkState()) {
                return null;
            }
            try {
                if (deviceService == null)
                    return null;
                deviceInfo = IDeviceInfo.Stub.asInterface(deviceService.getDeviceInfo());
                return deviceInfo;
            } catch (RemoteException e) {
                throw new RemoteException("设备信息服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        } else {
            return deviceInfo;
        }
    }

    public IRFCardReader getRFCardReader() throws RemoteException {
        if (rfCardReader == null) {
            if (!checkState()) {
                return null;
            }
            try {
                rfCardReader = IRFCardReader.Stub.asInterface(deviceService.getRFCardReader());
                return rfCardReader;
            } catch (RemoteException e) {
                throw new RemoteException("非接读卡器服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        } else {
            return rfCardReader;
        }
    }

    public IInsertCardReader getInsertCardReader() throws RemoteException {
        if (insertCardReader == null) {
            if (!checkState()) {
                return null;
            }
            try {
                insertCardReader = IInsertCardReader.Stub.asInterface(deviceService.getInsertCardReader());
                return insertCardReader;
            } catch (RemoteException e) {
                throw new RemoteException("接触式读卡器服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        } else {
            return insertCardReader;
        }
    }

    public IMagCardReader getMagCardReader() throws RemoteException {
        if (magCardReader == null) {
            if (!checkState()) {
                return null;
            }
            try {
                magCardReader = IMagCardReader.Stub.asInterface(deviceService.getMagCardReader());
                return magCardReader;
            } catch (RemoteException e) {
                throw new RemoteException("磁条卡读卡器服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        } else {
            return magCardReader;
        }
    }

    /**
     * Caches one scanner for the last requested camera id, so requesting a different id replaces
     * it. After initDevices, getScanner(1) returns the cached scanner. getScanner(0) then fetches
     * a new one and sets lastCameraId to 0, and a following getScanner(1) fetches again.
     */
    public IScanner getScanner(int cameraId) throws RemoteException {
        if(scanner != null && lastCameraId == cameraId){
            return scanner;
        }
        if (!checkState()) {
            return null;
        }
        try {
            lastCameraId = cameraId;
            scanner = IScanner.Stub.asInterface(deviceService.getScanner(cameraId));
            return scanner;
        } catch (RemoteException e) {
            throw new RemoteException("扫码服务获取失败，请稍后重试");
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Not prefetched by initDevices, so the first call after each reset contacts the service.
     */
    public IBeeper getBeeper() throws RemoteException {
        if (beeper == null) {
            if (!checkState()) {
                return null;
            }
            try {
                beeper = IBeeper.Stub.asInterface(deviceService.getBeeper());
                return beeper;
            } catch (RemoteException e) {
                throw new RemoteException("蜂鸣服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        } else {
            return beeper;
        }
    }

    /**
     * Same lazy pattern, but both failure kinds are logged before rethrowing.
     */
    public ILed getLed() throws RemoteException{
        if(led == null){
            if (!checkState()) {
                return null;
            }
            try {
                led = ILed.Stub.asInterface(deviceService.getLed());
                return led;
            } catch (RemoteException e) {
                Log.i("icbcpay", "getLed(), RemoteException=" + e.getMessage());
                throw  new RemoteException("灯设备服务获取失败，请稍后重试");
            } catch (SecurityException e){
                e.printStackTrace();
                Log.i("icbcpay", "getLed(), SecurityException=" + e.getMessage());
                throw new RemoteException(e.getMessage());
            }
        }
        return led;
    }

    public ISerialPort getSerialPort() throws RemoteException{
        if(serialPort == null){
            if (!checkState()) {
                return null;
            }
            try {
                serialPort = ISerialPort.Stub.asInterface(deviceService.getSerialPort());
                return  serialPort;
            } catch (RemoteException e) {
                Log.i("icbcpay", "getSerialPort(), RemoteException=" + e.getMessage());
                throw  new RemoteException("串口设备服务获取失败，请稍后重试");
            } catch (SecurityException e){
                e.printStackTrace();
                Log.i("icbcpay", "getSerialPort(), SecurityException=" + e.getMessage());
                throw new RemoteException(e.getMessage());
            }
        }
        return serialPort;
    }

    // sim卡
    private static ISIM4428CardReader sim4428CardReader;
    /**
     * These readers are cleared by reset like the others but are only filled on demand.
     */
    private static ISIM4442CardReader sim4442CardReader;
    private static IAT1604CardReader at1604CardReader;
    /**
     * Every sync-card reader comes from getSyncCardReader, with the reader chosen by the cardType
     * entry in the Bundle; this one passes 13 and caches the result.
     */
    public ISIM4428CardReader getSim4428CardReader()throws RemoteException{
        if(sim4428CardReader == null) {
            if (!checkState()) {
                return null;
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("cardType", 13);
                sim4428CardReader = ISIM4428CardReader.Stub.asInterface(deviceService.getSyncCardReader(bundle));
                return sim4428CardReader;
            } catch (RemoteException e) {
                throw new RemoteException("磁条卡读卡器服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        }
        return sim4428CardReader;
    }

    /**
     * Same as the reader above with cardType 14, cached in its own field.
     */
    public ISIM4442CardReader getSim4442CardReader()throws RemoteException{
        if(sim4442CardReader == null) {
            if (!checkState()) {
                return null;
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("cardType", 14);
                sim4442CardReader = ISIM4442CardReader.Stub.asInterface(deviceService.getSyncCardReader(bundle));
                return sim4442CardReader;
            } catch (RemoteException e) {
                throw new RemoteException("磁条卡读卡器服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        }
        return sim4442CardReader;
    }

    /**
     * The cardType argument only matters on the first call after a reset. Once a reader is cached
     * it is returned for any cardType, so getAt1604CardReader(a) followed by
     * getAt1604CardReader(b) yields the reader obtained for a.
     */
    public IAT1604CardReader getAt1604CardReader(int cardType)throws RemoteException{
        if(at1604CardReader == null) {
            if (!checkState()) {
                return null;
            }
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("cardType", cardType);
                at1604CardReader = IAT1604CardReader.Stub.asInterface(deviceService.getSyncCardReader(bundle));
                return at1604CardReader;
            } catch (RemoteException e) {
                throw new RemoteException("磁条卡读卡器服务获取失败，请稍后重试");
            } catch (SecurityException e) {
                e.printStackTrace();
                throw new RemoteException(e.getMessage());
            }
        }
        return at1604CardReader;
    }

    /**
     * Uses neither the bound service nor checkState. When the field is null, the singleton is
     * returned without being stored; only initDevices assigns it. The parameter shadows the saved
     * context field.
     */
    public ISIM4442CardReaderManager getSim4442CardReaderManager(Context context){
        if(isim4442CardReaderManager == null){
            return ISIM4442CardReaderManager.getInstance(context);
        }else {
            return isim4442CardReaderManager;
        }
    }

    /**
     * Does not touch deviceService or lastCameraId.
     */
    public static void reset() {
        // Clears every static handle so each getter refetches on its next call; because instances
        // share these fields, a reset from any instance affects all of them.
        pinpad = null;
        pboc = null;
        beeper = null;
        led = null;
        printer = null;
        deviceInfo = null;
        scanner = null;
        magCardReader = null;
        insertCardReader = null;
        rfCardReader = null;
        serialPort = null;
        isim4442CardReaderManager = null;
        sim4428CardReader = null;
        sim4442CardReader = null;
        at1604CardReader = null;
    }
}
