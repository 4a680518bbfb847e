/*
 * Robolectric tests of how each terminal type reports its identity (SN, IP, address, ZTSN) to the
 * page, and of the UMS login. Each test prepares the SDK values, Wi-Fi info or bound service
 * first, then calls Terminal.configure and Terminal.open, because the device reads them during
 * set-up. identity then calls the four bridge methods in a fixed order, and the expected string
 * lists them in that same order. Static SDK fields that configure does not reset are put back in
 * finally blocks.
 */
package com.taldalin.hybrid.pos.device;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.centerm.smartpos.service.DeviceManagerService;
import com.landicorp.android.eptapi.utils.SystemInfomation;
import com.szzt.sdk.system.SystemManager;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.pos.Terminal;
import com.taldalin.hybrid.util.AndroidIdentification;
import com.taldalin.hybrid.util.CommUtil;
import com.ums.AppHelper;
import com.ums.upos.sdk.printer.PrinterManager;
import com.ums.upos.sdk.system.BaseSystemManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;

import tw.com.prolific.driver.pl2303.PL2303Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** [getSN, getIP, getAddress, getZTSN] as the page reads them. */
    private static Object[] identity(MainActivity page) throws Exception {
        Object[] values = new Object[4];
        String[] calls = {"getSN", "getIP", "getAddress", "getZTSN"};
        for (int i = 0; i < calls.length; i++) {
            JSONObject reply = Pages.call(page, calls[i]);
            assertTrue(reply.toString(), reply.getBoolean("ok"));
            values[i] = reply.get("value");
        }
        return values;
    }

    @Test
    public void centermIdentityComesFromItsSystemServiceAndWifi() throws Exception {
        DeviceManagerService service = new DeviceManagerService();
        service.system.serialNum = "CT0001";
        service.system.localIpAddress = "10.0.0.21";
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("a4:5e:60:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Terminal.serve("com.centerm.smartpos.service.MANAGER_SERVICE", "com.centerm.smartposservice", service);
        Terminal.configure("true", "device.CTDevice", "reader.CTNativeReader", "printer.CTPrinter");
        // SLOT is not touched by configure, so it is written after it and before open, where the
        // device picks its card handles.
        CommUtil.setSharedPreference(app, "SLOT", "1");
        MainActivity page = Terminal.open();
        assertEquals("[CT0001, 10.0.0.21, a4:5e:60:00:00:01, CT0001]", Arrays.toString(identity(page)));
        // slot 1 (rear) takes the vertical card handles
        assertSame(service.vIccard, CTDevice.iccard);
        assertSame(service.vMem4442, CTDevice.vMem4442);
        assertSame(service.printer, CTDevice.printer);
    }

    @Test
    public void szztIdentityArrivesWhenTheSystemManagerConnects() throws Exception {
        SystemManager.sn = "ZT0001";
        SystemManager.staticIp = "10.0.0.22";
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("a4:5e:60:00:00:02");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        Terminal.configure("true", "device.ZTDevice", "reader.ZTNativeReader", "printer.ZTPrinter");
        MainActivity page = Terminal.open();
        assertEquals("[ZT0001, 10.0.0.22, a4:5e:60:00:00:02, ZT0001]", Arrays.toString(identity(page)));
    }

    @Test
    public void landiSerialNumberComesFromItsSystemInformation() throws Exception {
        SystemInfomation.serialNo = "LD0001";
        Terminal.configure("true", "device.LDDevice", "reader.LDNativeReader", "printer.LDPrinter");
        MainActivity page = Terminal.open();
        // Landi supplies only a serial number, so the IP and address replies carry a JSON null,
        // which prints as "null".
        assertEquals("[LD0001, null, null, LD0001]", Arrays.toString(identity(page)));
    }

    @Test
    public void esLinkSerialNumberIsThePhoneId() throws Exception {
        // These PL2303Driver flags are static and configure does not reset them, so they are
        // cleared in finally to keep later tests from seeing an attached adapter.
        PL2303Driver.usbHostSupported = true;
        PL2303Driver.adapterAttached = true;
        try {
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
            Terminal.configure("true", "device.EsLinkDevice", "reader.CTNativeReader", "printer.BTPrint");
            MainActivity page = Terminal.open();
            assertEquals("[860000000000001, null, null, 860000000000001]", Arrays.toString(identity(page)));
            // Opening the EsLink device must also set the PL2303 driver to 9600 baud.
            assertEquals(PL2303Driver.BaudRate.B9600, EsLinkDevice.driver.baudRate);
        } finally {
            PL2303Driver.usbHostSupported = false;
            PL2303Driver.adapterAttached = false;
        }
    }

    @Test
    public void esLinkSerialNumberIsReadBeforePhoneStateIsGranted() throws Exception {
        Terminal.configure("true", "device.EsLinkDevice", "reader.CTNativeReader", "printer.BTPrint");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // The page is opened with Pages.openMain directly, after the phone-state permission is
        // denied. Only "ok" is checked, not the value.
        MainActivity page = Pages.openMain().get();
        // the permission request does not block: the id falls back to ANDROID_ID instead of failing
        JSONObject reply = Pages.call(page, "getSN");
        assertTrue(reply.toString(), reply.getBoolean("ok"));
    }

    @Test
    public void offPosEveryIdentityIsTheAndroidId() throws Exception {
        // An empty pos and null class names leave all three roles unset, so every identity call
        // falls back to the same unique id.
        Terminal.configure("", null, null, null);
        MainActivity page = Terminal.open();
        String id = AndroidIdentification.getUniqueId();
        assertEquals("[" + id + ", " + id + ", " + id + ", " + id + "]", Arrays.toString(identity(page)));
    }

    @Test
    public void umsLogsInAtSetUpWithTheBusinessIdAndAgainToPrintAfterALogout() throws Exception {
        // AppHelper.sn is static and not reset by configure, so it is saved here and restored in
        // finally.
        String sn = AppHelper.sn;
        try {
            AppHelper.sn = "00000302N9000001";
            Terminal.configure("true", "device.CTYSDevice", "reader.CTNativeReader", "printer.CTYSPrinter");
            CommUtil.setSharedPreference(app, "bussinessId", "88880001");
            MainActivity page = Terminal.open();
            BaseSystemManager ums = BaseSystemManager.getInstance();
            // Set-up must log in with the business id read from the "bussinessId" setting.
            assertEquals("88880001", ums.businessId);
            assertTrue(ums.loggedIn && CTYSDevice.islogin);
            // getSN reports only the last eight characters of AppHelper.sn: "00000302N9000001"
            // gives "N9000001".
            assertEquals("N9000001", Pages.call(page, "getSN").getString("value"));
            CTYSDevice.logout();
            assertFalse(ums.loggedIn || CTYSDevice.islogin);
            // The print job runs while logged out, so it must log in again by itself before
            // printing once.
            JSONObject answer = Pages.call(page, "print", "[{\"type\":3,\"text\":\"x\"}]").getJSONObject("value");
            assertEquals(answer.toString(), 200, answer.getInt("code"));
            assertTrue(ums.loggedIn && CTYSDevice.islogin);
            assertEquals(1, PrinterManager.printed.size());
        } finally {
            AppHelper.sn = sn;
        }
    }
}
