/*
 * Robolectric tests of the page's print bridge against each printer family: Centerm, Landi, SZZT,
 * UMS, Verifone and Bluetooth ESC/POS. Each test configures a terminal, opens the main page, sends
 * a JSON array of typed items (1 barcode, 2 QR code, 3 text, 4 feed, 5 image) and checks the
 * reply's "value" object. It then checks what reached the printer's log, or the error message
 * produced from a printer status. Terminal.configure clears the shared print logs and statuses, so
 * counts such as five printed items refer to the current test only. The hint variants are made
 * synchronous with a direct AsyncTask executor, so the dialog, printing and callback script have
 * all finished when the call returns.
 */
package com.taldalin.hybrid.pos.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;

import com.centerm.smartpos.aidl.printer.PrintDataObject;
import com.centerm.smartpos.service.DeviceManagerService;
import com.centerm.smartpos.service.PrinterDevice;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.android.NativeBaseMethod;
import com.taldalin.hybrid.pos.Terminal;
import com.taldalin.hybrid.util.BluetoothToolsTest;
import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.pos.device.ZTDevice;
import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.device.Printer;
import com.ums.upos.sdk.printer.PrinterManager;
import com.zacloud.deviceservice.aidl.IDeviceService;
import com.zacloud.deviceservice.aidl.IPrinter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A receipt with one item of each type: barcode, QR code, text, feed, image. */
    private String receipt() throws Exception {
        // A 16×4 all-black bitmap is saved as a PNG in the temporary folder, so the type 5 item
        // names a real file. Tests check its width of 16 on printers that keep bitmaps.
        Bitmap logo = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        File png = tmp.newFile("logo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The text item asks for font size 4, bold and centre; the feed item asks for 2 lines.
        // Each printer family maps these to its own units, which the tests below assert.
        return new JSONArray()
                .put(new JSONObject().put("type", 1).put("text", "6901234567892"))
                .put(new JSONObject().put("type", 2).put("text", "https://pay.example/q/1"))
                .put(new JSONObject().put("type", 3).put("text", "合计 12.50").put("fontsize", 4).put("isbold", true).put("align", "center"))
                .put(new JSONObject().put("type", 4).put("value", 2).put("unit", "line"))
                .put(new JSONObject().put("type", 5).put("url", png.getAbsolutePath())).toString();
    }

    /**
     * Returns only the reply's "value" object. Both success (code 200) and failure (a "msg" text)
     * arrive there, so callers check one or the other.
     */
    private static JSONObject print(MainActivity page, String items) throws Exception {
        JSONObject reply = Pages.call(page, "print", items);
        return reply.getJSONObject("value");
    }

    /**
     * Serves the Centerm manager service before configure and hands it back, so tests can set
     * printer state and read what was printed.
     */
    private static DeviceManagerService centerm() throws Exception {
        DeviceManagerService service = new DeviceManagerService();
        service.system.serialNum = "CT0001";
        Terminal.serve("com.centerm.smartpos.service.MANAGER_SERVICE", "com.centerm.smartposservice", service);
        Terminal.configure("true", "device.CTDevice", "reader.CTNativeReader", "printer.CTPrinter");
        return service;
    }

    @Test
    public void centermPrintsEachItemType() throws Exception {
        DeviceManagerService service = centerm();
        MainActivity page = Terminal.open();
        JSONObject answer = print(page, receipt());
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        // Items are logged in receipt order, so index 0 is the barcode, 1 the QR code, 2 the text,
        // 3 the feed and 4 the image.
        List<PrinterDevice.Item> printed = service.printer.printed;
        assertEquals(5, printed.size());
        assertEquals("6901234567892", printed.get(0).text);
        assertEquals("qrcode", printed.get(1).kind);
        assertEquals("https://pay.example/q/1", printed.get(1).text);
        PrintDataObject line = printed.get(2).line;
        assertEquals("合计 12.50", line.text);
        // Font size 4 becomes double high and wide spacing, and bold and centre carry over to the
        // line object.
        assertEquals(PrintDataObject.SPACING.DOUBLE_HIGH_WIDTH, line.spacing);
        assertEquals(true, line.bold);
        assertEquals(PrintDataObject.ALIGN.CENTER, line.align);
        // A 2-line feed reaches the Centerm printer as the value 20.
        assertEquals(20, printed.get(3).value);
        assertEquals(16, printed.get(4).bitmap.getWidth());
    }

    @Test
    public void landiPrintsBarcodeQrTextAndFeedInsideOneSession() throws Exception {
        Terminal.configure("true", "device.LDDevice", "reader.LDNativeReader", "printer.LDPrinter");
        MainActivity page = Terminal.open();
        JSONObject answer = print(page, receipt());
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        List<Printer.Item> printed = Printer.getInstance().printed;
        // The image item leaves no entry in the Landi log, so only four of the five items appear.
        assertEquals(4, printed.size());
        assertEquals("6901234567892", printed.get(0).text);
        assertEquals("https://pay.example/q/1", printed.get(1).text);
        assertEquals(Printer.Alignment.CENTER, printed.get(1).alignment);
        // Landi text gets a trailing newline, and size 4 maps to the 2×2 ASCII scale with 24×24
        // Chinese glyphs.
        assertEquals("合计 12.50\n", printed.get(2).text);
        assertEquals(Printer.Alignment.CENTER, printed.get(2).alignment);
        assertEquals(Printer.Format.ASC_SC2x2, printed.get(2).format.ascScale);
        assertEquals(Printer.Format.HZ_DOT24x24, printed.get(2).format.hzSize);
        assertEquals(2, printed.get(3).value);
        // The Landi session ends with the job, so the device service is logged out again.
        assertFalse("logged out after the job", DeviceService.logined);
    }

    @Test
    public void szztPrintsEachItemTypeAndClosesThePrinter() throws Exception {
        Terminal.configure("true", "device.ZTDevice", "reader.ZTNativeReader", "printer.ZTPrinter");
        MainActivity page = Terminal.open();
        JSONObject answer = print(page, receipt());
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        List<com.szzt.sdk.device.printer.Printer.Item> printed = ZTDevice.mPrinter.printed;
        assertEquals(5, printed.size());
        assertEquals("6901234567892", printed.get(0).text);
        assertEquals("qrcode", printed.get(1).kind);
        com.szzt.sdk.device.printer.Printer.Item text = printed.get(2);
        assertEquals("合计 12.50", text.text);
        assertEquals(4, text.size);
        assertTrue(text.bold);
        // Centre alignment reaches the SZZT printer as 2, and the line feed unit as 0.
        assertEquals(2, text.align);
        assertEquals(2, printed.get(3).value);
        assertEquals(0, printed.get(3).unit);
        assertEquals(16, printed.get(4).bitmap.getWidth());
        // The SZZT printer is closed again once the job ends.
        assertFalse(ZTDevice.mPrinter.opened);
    }

    @Test
    public void umsPrintsTextAndFeedAsOneScript() throws Exception {
        Terminal.configure("true", "device.CTYSDevice", "reader.CTNativeReader", "printer.CTYSPrinter");
        MainActivity page = Terminal.open();
        JSONArray items = new JSONArray(receipt());
        // Only the text and feed items (indexes 2 and 3) are sent. UMS turns them into one script,
        // which is logged as a single entry.
        JSONObject answer = print(page, new JSONArray().put(items.get(2)).put(items.get(3)).toString());
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        assertEquals("!yspace 6\n!hz l\n!asc l\n!gray 6\n*text c 合计 12.50\n *feedline 2\n",
                PrinterManager.printed.get(0));
    }

    /** The zacloud service as the terminal binds it, handing out this printer. */
    private static IPrinter.Stub verifone() {
        // The printer stub is returned so the test can set its error code and read its log. The
        // device service answers only getPrinter; every other getter returns null.
        final IPrinter.Stub printer = new IPrinter.Stub() {
        };
        Terminal.serve("com.zacloud.device_service", "com.zacloud.deviceservice", new IDeviceService.Stub() {
            public IBinder getPrinter() { return printer; }
            public IBinder getPinpad(int kapId) { return null; }
            public IBinder getPBOC() { return null; }
            public IBinder getDeviceInfo() { return null; }
            public IBinder getRFCardReader() { return null; }
            public IBinder getInsertCardReader() { return null; }
            public IBinder getMagCardReader() { return null; }
            public IBinder getScanner(int cameraId) { return null; }
            public IBinder getBeeper() { return null; }
            public IBinder getLed() { return null; }
            public IBinder getSerialPort() { return null; }
            public IBinder getSyncCardReader(Bundle param) { return null; }
        });
        // The zacloud service is registered before configure, matching the order Terminal.open
        // needs.
        Terminal.configure("true", "device.VerifoneDevice", "reader.VerifoneReader", "printer.VerifonePrint");
        return printer;
    }

    @Test
    public void verifonePrintsCodesAndSizedTextEachJobWithItsOwnResult() throws Exception {
        IPrinter.Stub printer = verifone();
        MainActivity page = Terminal.open();
        String items = new JSONArray()
                .put(new JSONObject().put("type", 1).put("text", "6901234567892"))
                .put(new JSONObject().put("type", 2).put("text", "https://pay.example/q/1"))
                .put(new JSONObject().put("type", 3).put("text", "合计 12.50").put("size", 24))
                .put(new JSONObject().put("type", 4)).toString();
        // Error 4 makes the first job fail with the asserted message. The second job, after the
        // error is reset to 0, must succeed, so a failure is not carried into the next job.
        printer.error = 4;
        assertEquals("打印机低电量！", print(page, items).getString("msg"));
        printer.error = 0;
        JSONObject answer = print(page, items);
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        // Only the barcode, QR code and text are logged; the bare feed item adds no entry.
        assertEquals(3, printer.printed.size());
        assertEquals("barcode", printer.printed.get(0).getString("kind"));
        // Barcodes are logged with an offset of 100, and the text keeps the font size 24 given in
        // "size".
        assertEquals(100, printer.printed.get(0).getInt("offset"));
        assertEquals("https://pay.example/q/1", printer.printed.get(1).getString("text"));
        assertEquals(24, printer.printed.get(2).getInt("font"));
        assertEquals("合计 12.50", printer.printed.get(2).getString("text"));
        // The job also sets the printer's gray level to 1.
        assertEquals(1, printer.gray);
    }

    @Test
    public void bluetoothPrinterSendsFeedAndImageToThePairedPrinter() throws Exception {
        // pos is "" but the "bluetooth" setting is on, so the Bluetooth printer is used with no
        // POS device.
        Terminal.configure("", null, "reader.PrmtReader", "printer.BTPrint");
        CommUtil.setSharedPreference(RuntimeEnvironment.getApplication(), "bluetooth", "true");
        MainActivity page = Terminal.open();
        Bitmap bar = Bitmap.createBitmap(96, 1, Bitmap.Config.ARGB_8888);
        bar.eraseColor(Color.BLACK);
        File png = tmp.newFile("bar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bar.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String items = new JSONArray()
                .put(new JSONObject().put("type", 4).put("value", 2).put("unit", "line"))
                .put(new JSONObject().put("type", 5).put("url", png.getAbsolutePath()).put("align", "center")).toString();
        // With no bonded device yet, the same job fails with the not-open-or-not-paired message.
        assertEquals("打印机蓝牙未打开，或者设备未进行配对", print(page, items).getString("msg"));

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        // The bonded device's RFCOMM socket for this UUID is prepared ahead of the job, and its
        // sink captures every byte the printer sends.
        PipedInputStream sink = shadowOf(paired.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        JSONObject answer = print(page, items);
        assertEquals(answer.toString(), 200, answer.getInt("code"));
        // available() gives every byte written so far, and the single read must return all of
        // them.
        byte[] sent = new byte[sink.available()];
        assertEquals(sent.length, sink.read(sent));
        // font, feed 2 lines, font, then the image as a 384-dot raster (48 bytes a row, 4 rows), all black
        byte[] head = {0x1b, 0x4d, 2, 0x1b, 0x64, 2, 0x1b, 0x4d, 2, 0x1d, 0x76, 0x30, 0, 48, 0, 4, 0};
        assertArrayEquals(head, Arrays.copyOf(sent, head.length));
        // A 96×1 bitmap becomes 4 rows of 48 bytes: 17 header bytes plus 192 data bytes.
        assertEquals(head.length + 48 * 4, sent.length);
        // The bitmap is all black, so the last raster byte has every bit set.
        assertEquals((byte) 0xff, sent[sent.length - 1]);
        // text, barcode and QR code are sent in a charset whose name is blanked: the job fails
        JSONObject text = print(page, new JSONArray().put(new JSONObject().put("type", 3).put("text", "x")).toString());
        assertEquals("打印机蓝牙连接异常，请重新打开蓝牙打印机", text.getString("msg"));
    }

    @Test
    public void bluetoothPrintEndsWhenEnablingStartsAndThenFails() throws Exception {
        Terminal.configure("", null, "reader.PrmtReader", "printer.BTPrint");
        CommUtil.setSharedPreference(RuntimeEnvironment.getApplication(), "bluetooth", "true");
        MainActivity page = Terminal.open();
        // Bluetooth is off when the job starts. The job is dispatched as raw JSON with an empty
        // item list and must still return within 20 seconds with the not-open message, instead of
        // waiting on the adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        String job = new JSONObject().put("name", "print").put("args", new JSONArray().put("[]")).toString();
        String[] reply = new String[1];
        assertTrue(BluetoothToolsTest.endsWithin20s(() -> reply[0] = page.dispatch(job)));
        assertEquals("打印机蓝牙未打开，或者设备未进行配对", new JSONObject(reply[0]).getJSONObject("value").getString("msg"));
    }

    @Test
    public void printWithHintShowsProgressThenCallsBackWithTheAnswer() throws Exception {
        // Running AsyncTasks directly on the calling thread means that by the time Pages.call
        // returns, the dialog has been shown and dismissed, all five items are printed and the
        // callback script is written.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Terminal.configure("true", "device.ZTDevice", "reader.ZTNativeReader", "printer.ZTPrinter");
        MainActivity page = Terminal.open();
        Pages.call(page, "printWithHint", new JSONObject().put("params", receipt()).put("callback", "printed()").put("backresult", 1));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("正在打印，请等待...", shadowOf(progress).getMessage());
        assertFalse(progress.isShowing());
        assertEquals(5, ZTDevice.mPrinter.printed.size());
        String script = Pages.lastScript(page);
        assertTrue(script, script.startsWith("javascript:printed({"));
        // The 19-character prefix "javascript:printed(" and the last two characters are cut off,
        // leaving the JSON answer passed to the callback.
        assertEquals(200, new JSONObject(script.substring(19, script.length() - 2)).getInt("code"));
    }

    @Test
    public void syncPrintWithHintPrintsTheCachedChunksOnce() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DeviceManagerService service = centerm();
        MainActivity page = Terminal.open();
        // The cache starts empty so the two chunks below join into exactly one receipt.
        NativeBaseMethod.json_str = "";
        String items = receipt();
        // The receipt JSON is split at character 40, so only the joined cache is a valid array.
        Pages.call(page, "param_cache", items.substring(0, 40));
        Pages.call(page, "param_cache", items.substring(40));
        JSONObject callback = new JSONObject().put("callback", "printed").put("backresult", 1);
        // The callback name is given without parentheses; the page adds the call and the answer.
        Pages.call(page, "syncPrintWithHint", callback);
        assertEquals(5, service.printer.printed.size());
        assertTrue(Pages.lastScript(page).startsWith("javascript:printed({\"code\":200"));
        // the cache is used up; an empty or broken cache is refused with an alert
        Pages.call(page, "syncPrintWithHint", callback);
        assertEquals("异步调用打印失败,请先传入参数", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A cache holding a broken array is refused with an alert that quotes the cached text.
        Pages.call(page, "param_cache", "[{\"type\":3");
        Pages.call(page, "syncPrintWithHint", callback);
        assertEquals("异步调用打印失败,参数不是jsonArray：[{\"type\":3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Neither refused job printed anything, so the count stays at the five from the first job.
        assertEquals(5, service.printer.printed.size());
    }

    /**
     * One plain text item. Tests append it after another item by dropping its leading "[".
     */
    private static final String TEXT = "[{\"type\":3,\"text\":\"x\"}]";

    @Test
    public void withoutPosOrBluetoothThereIsNoPrinterToOpen() throws Exception {
        Terminal.configure("", null, null, null);
        MainActivity page = Terminal.open();
        // The whole reply value is compared as a string: code 500 with the not-open message.
        assertEquals("{\"code\":500,\"msg\":\"设备未打开\"}", print(page, TEXT).toString());
    }

    @Test
    public void centermPrinterStatesBecomeMessages() throws Exception {
        DeviceManagerService service = centerm();
        MainActivity page = Terminal.open();
        // Each printer state set here must turn into the message asserted after it.
        service.printer.state = 4104;
        assertEquals("打印机缺纸！", print(page, TEXT).getString("msg"));
        service.printer.state = 4099;
        assertEquals("打印机繁忙！", print(page, TEXT).getString("msg"));
        // busy for the first item only: the job still fails, and stops there
        service.printer.refusals = 1;
        // The barcode and text items are joined by dropping the "[" from TEXT. The single refusal
        // hits the barcode, and the empty log shows the text was never tried.
        assertEquals("打印机繁忙！", print(page, "[{\"type\":1,\"text\":\"6901234567892\"}," + TEXT.substring(1)).getString("msg"));
        assertTrue(service.printer.printed.isEmpty());
    }

    @Test
    public void szztFailedOpenIsReportedAndAnEmptyJobSucceeds() throws Exception {
        Terminal.configure("true", "device.ZTDevice", "reader.ZTNativeReader", "printer.ZTPrinter");
        MainActivity page = Terminal.open();
        // An empty job succeeds and leaves the SZZT printer closed.
        assertEquals(200, print(page, "[]").getInt("code"));
        assertFalse(ZTDevice.mPrinter.opened);
        ZTDevice.mPrinter.status = 3;
        assertEquals("打印机过热！", print(page, TEXT).getString("msg"));
        ZTDevice.mPrinter.status = 1;
        // The printer is left holding status 1 and already opened before the job, and the job must
        // then report not opened and print nothing.
        ZTDevice.mPrinter.open();
        assertEquals("设备未打开", print(page, TEXT).getString("msg"));
        assertTrue(ZTDevice.mPrinter.printed.isEmpty());
    }

    @Test
    public void landiStatusBytesBecomeMessagesAndEndTheSession() throws Exception {
        Terminal.configure("true", "device.LDDevice", "reader.LDNativeReader", "printer.LDPrinter");
        MainActivity page = Terminal.open();
        Printer.getInstance().status = 0xF3;
        assertEquals("打印机高温！", print(page, TEXT).getString("msg"));
        // A failing status still ends the Landi session, so the service is logged out after the
        // error.
        assertFalse(DeviceService.logined);
        Printer.getInstance().status = 0xF4;
        assertEquals("打印机缺纸！", print(page, TEXT).getString("msg"));
        // another app holds the device service: the login fails
        DeviceService.logined = true;
        Printer.getInstance().status = 0;
        assertEquals("设备未打开", print(page, TEXT).getString("msg"));
        // None of the three failed Landi jobs printed anything.
        assertTrue(Printer.getInstance().printed.isEmpty());
    }

    @Test
    public void umsRefusesCodesAndReportsThePrinterStatus() throws Exception {
        Terminal.configure("true", "device.CTYSDevice", "reader.CTNativeReader", "printer.CTYSPrinter");
        MainActivity page = Terminal.open();
        // UMS refuses a barcode item with the command-error message.
        assertEquals("打印机命令错误！", print(page, "[{\"type\":1,\"text\":\"6901234567892\"}]").getString("msg"));
        // After the barcode refusal, this printer status makes a text job fail too, and nothing is
        // printed in either case.
        PrinterManager.status = -1005;
        assertEquals("打印机缺纸！", print(page, TEXT).getString("msg"));
        assertTrue(PrinterManager.printed.isEmpty());
    }
}
