/*
 * Checks how a scan reaches the page. scanCode or scanPhoneCode opens a scan screen chosen by the
 * terminal settings, the screen's result runs the page's callback, and getCode or getPhoneCode
 * then hands out the scanned text once. The phone path goes through CapturesActivity and
 * CaptureActivity. Terminal paths use the scanner of the device class named in the preferences,
 * fed by codes queued on the stubbed scanner classes. The static application context in
 * PreludeActivity and the pending code in CapturesActivity are reset before each test.
 */
package com.taldalin.hybrid.android.peripheral;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Camera;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.centerm.smartpos.aidl.qrscan.AidlScanCallback;
import com.centerm.smartpos.aidl.qrscan.CameraBeanZbar;
import com.centerm.smartpos.service.DeviceManagerService;
import com.centerm.smartpos.service.QuickScanDevice;
import com.landicorp.android.scan.scanDecoder.ScanDecoder;
import com.szzt.sdk.device.barcode.CameraScan;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.activity.PreludeActivity;
import com.taldalin.hybrid.pos.device.CTDevice;
import com.taldalin.hybrid.pos.device.ZTDevice;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import static com.taldalin.hybrid.android.peripheral.Screens.back;
import static com.taldalin.hybrid.android.peripheral.Screens.open;
import static com.taldalin.hybrid.android.peripheral.Screens.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanJobsTest {

    private static final String CALLBACK = "javascript:onScan()";

    @Before
    public void statics() {
        // A fresh context per test, and no pending code left over from the previous one.
        PreludeActivity.context = RuntimeEnvironment.getApplication();
        CapturesActivity.codeStr = null;
    }

    private static JSONObject param() throws Exception {
        return new JSONObject().put("callback", CALLBACK);
    }

    private static void terminal(String device, String reader, String printer) {
        // The preferences below switch the page to terminal mode and name, by full class name, the
        // device, reader and printer classes that decide which scan screen opens.
        pref("pos", "true");
        pref("cloud_url", "http://127.0.0.1:9/");
        pref("device", "com.taldalin.hybrid.pos.device." + device);
        pref("reader", "com.taldalin.hybrid.pos.reader." + reader);
        pref("printer", "com.taldalin.hybrid.pos.printer." + printer);
    }

    /** The phone camera: CapturesActivity opens the zxing CaptureActivity, whose answer carries SCAN_RESULT. */
    private static CapturesActivity phoneScan(MainActivity page, int resultCode, String text) {
        Intent start = Screens.request(page);
        assertEquals(CapturesActivity.class.getName(), start.getComponent().getClassName());
        ActivityController<CapturesActivity> captures = Robolectric.buildActivity(CapturesActivity.class, start).setup();
        Intent scan = Screens.request(captures.get());
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        assertNotNull(page.getPackageManager().resolveActivity(scan, 0));
        // The zxing screen is only run through its lifecycle; its answer is delivered by hand
        // below.
        Robolectric.buildActivity(CaptureActivity.class, scan).setup().pause().stop().destroy();
        // The result arrives while CapturesActivity is paused and is followed by resume, the order
        // Android uses when a started activity returns.
        captures.pause();
        // SCAN_RESULT carries the text; a null text gives a result with no data.
        shadowOf(captures.get()).receiveResult(scan, resultCode, text == null ? null : new Intent().putExtra("SCAN_RESULT", text));
        captures.resume();
        return captures.get();
    }

    @Test
    public void phoneScanHandsTextToPageOnce() throws Exception {
        MainActivity page = Screens.openMain();
        Pages.call(page, "scanCode", param());
        back(page, phoneScan(page, Activity.RESULT_OK, "6901234567892"));
        // The callback runs with no argument; the text must be fetched with getCode.
        assertEquals(CALLBACK, Pages.lastScript(page));
        assertEquals("6901234567892", Pages.call(page, "getCode").getString("value"));
        // A second read returns empty: the code is handed out once.
        assertEquals("", Pages.call(page, "getCode").getString("value"));
    }

    @Test
    public void centermScannerHandsTextToPage() throws Exception {
        terminal("CTDevice", "CTNativeReader", "CTPrinter");
        DeviceManagerService service = new DeviceManagerService();
        // Binding the manager service intent returns this stub, whose quickScan queue feeds the
        // scanner.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage("com.centerm.smartposservice").setAction("com.centerm.smartpos.service.MANAGER_SERVICE"),
                new ComponentName("com.centerm.smartposservice", "Manager"), service);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera 0 is registered as back-facing for the scan screen.
        ShadowCamera.addCameraInfo(0, back);
        MainActivity page = Screens.openMain();
        // Queued after the page opens, so the scan reads it when AutoQuickScanActivity runs.
        service.quickScan.queued.add("CT-0042");

        Pages.call(page, "scanCode", param());
        back(page, open(page, AutoQuickScanActivity.class));
        assertEquals(CALLBACK, Pages.lastScript(page));
        assertEquals("CT-0042", Pages.call(page, "getCode").getString("value"));
        assertEquals("", Pages.call(page, "getCode").getString("value"));
    }

    /** Centerm screen started with no param and no camera, and a scan service that dies: it closes, no crash. */
    @Test
    public void centermScanScreenClosesOnBadStartOrDeadService() throws Exception {
        QuickScanDevice scanner = new QuickScanDevice();
        scanner.queued.add("CT-1");
        // The screen uses the scan service held in this static, so the test sets it directly
        // without binding.
        CTDevice.aidlQuickScanService = scanner;
        AutoQuickScanActivity screen = Robolectric.buildActivity(AutoQuickScanActivity.class).setup().get();
        Pages.idle();
        // Even with no start intent and no camera registered, the queued code still finishes the
        // screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        CTDevice.aidlQuickScanService = new QuickScanDevice() {
            @Override
            public void scanQRCode(CameraBeanZbar bean, AidlScanCallback callback) throws RemoteException {
                // DeadObjectException is the RemoteException a dead service raises; the screen has
                // to close instead of crashing.
                throw new DeadObjectException();
            }
        };
        screen = Robolectric.buildActivity(AutoQuickScanActivity.class, new Intent().putExtra("param", param().toString())).setup().get();
        Pages.idle();
        assertEquals(true, screen.isFinishing());
        // Cleared so the stub does not reach later tests.
        CTDevice.aidlQuickScanService = null;
    }

    @Test
    public void landiScannerHandsTextToPage() throws Exception {
        terminal("LDDevice", "LDNativeReader", "LDPrinter");
        MainActivity page = Screens.openMain();
        // Queued after the page opens and read when LDScanActivity scans.
        ScanDecoder.queue("LD-7");

        Pages.call(page, "scanCode", param());
        back(page, open(page, LDScanActivity.class));
        assertEquals(CALLBACK, Pages.lastScript(page));
        assertEquals("LD-7", Pages.call(page, "getCode").getString("value"));
        assertEquals("", Pages.call(page, "getCode").getString("value"));
    }

    /** SZZT: scanCode uses the terminal's scanner, scanPhoneCode the phone camera; each code is read through its own call. */
    @Test
    public void szztScannerAndPhoneCameraHandTextToPage() throws Exception {
        terminal("ZTDevice", "ZTChangAnReader", "ZTPrinter");
        MainActivity page = Screens.openMain();
        CameraScan.queue("ZT-99");

        Pages.call(page, "scanCode", param().put("frontCamera", "false"));
        back(page, open(page, ScanActivity.class));
        // frontCamera false sets scanner config type 1; true, below, sets type 2.
        assertEquals(1, ZTDevice.mScan.config.getInt("type"));
        assertEquals(CALLBACK, Pages.lastScript(page));
        assertEquals("ZT-99", Pages.call(page, "getCode").getString("value"));
        assertEquals("", Pages.call(page, "getCode").getString("value"));
        Pages.call(page, "scanCode", param().put("frontCamera", "true"));
        back(page, open(page, ScanActivity.class));
        assertEquals(2, ZTDevice.mScan.config.getInt("type"));

        // scanPhoneCode goes to the phone camera even on this terminal, and its text is kept apart
        // from getCode's.
        Pages.call(page, "scanPhoneCode", new JSONObject().put("callback", "javascript:onPhone()"));
        back(page, phoneScan(page, Activity.RESULT_OK, "PHONE-1"));
        assertEquals("javascript:onPhone()", Pages.lastScript(page));
        assertEquals("PHONE-1", Pages.call(page, "getPhoneCode").getString("value"));
        assertEquals("", Pages.call(page, "getPhoneCode").getString("value"));
    }

    /** Backing out of the camera, or a terminal scan that reads nothing or blanks, runs no callback and leaves no code. */
    @Test
    public void cancelledScansGiveNoCallback() throws Exception {
        MainActivity page = Screens.openMain();
        Pages.call(page, "scanPhoneCode", param());
        back(page, phoneScan(page, Activity.RESULT_CANCELED, null));
        assertNotEquals(CALLBACK, Pages.lastScript(page));
        // Nothing was scanned, so value is JSON null here, not the empty string a code that was
        // already read leaves.
        assertEquals(true, Pages.call(page, "getPhoneCode").isNull("value"));

        terminal("LDDevice", "LDNativeReader", "LDPrinter");
        page = Screens.openMain();
        // Only one blank code is queued: the first scan reads blanks and the second reads nothing,
        // and neither runs the callback.
        ScanDecoder.queue("  ");
        Pages.call(page, "scanCode", param());
        back(page, open(page, LDScanActivity.class));
        Pages.call(page, "scanCode", param());
        back(page, open(page, LDScanActivity.class));
        assertNotEquals(CALLBACK, Pages.lastScript(page));
        // getCode answers the empty string here, not the blanks.
        assertEquals("", Pages.call(page, "getCode").getString("value"));
    }
}
