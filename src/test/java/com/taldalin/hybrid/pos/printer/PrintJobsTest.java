package com.taldalin.hybrid.pos.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.centerm.smartpos.aidl.printer.PrintDataObject;
import com.centerm.smartpos.service.DeviceManagerService;
import com.centerm.smartpos.service.PrinterDevice;
import com.taldalin.hybrid.Pages;
import com.taldalin.hybrid.activity.MainActivity;
import com.taldalin.hybrid.pos.Terminal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A receipt with one item of each type: barcode, QR code, text, feed, image. */
    private String receipt() throws Exception {
        Bitmap logo = Bitmap.createBitmap(16, 4, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.BLACK);
        File png = tmp.newFile("logo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            logo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new JSONArray()
                .put(new JSONObject().put("type", 1).put("text", "6901234567892"))
                .put(new JSONObject().put("type", 2).put("text", "https://pay.example/q/1"))
                .put(new JSONObject().put("type", 3).put("text", "合计 12.50").put("fontsize", 4).put("isbold", true).put("align", "center"))
                .put(new JSONObject().put("type", 4).put("value", 2).put("unit", "line"))
                .put(new JSONObject().put("type", 5).put("url", png.getAbsolutePath())).toString();
    }

    private static JSONObject print(MainActivity page, String items) throws Exception {
        JSONObject reply = Pages.call(page, "print", items);
        return reply.getJSONObject("value");
    }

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
        List<PrinterDevice.Item> printed = service.printer.printed;
        assertEquals(5, printed.size());
        assertEquals("6901234567892", printed.get(0).text);
        assertEquals("qrcode", printed.get(1).kind);
        assertEquals("https://pay.example/q/1", printed.get(1).text);
        PrintDataObject line = printed.get(2).line;
        assertEquals("合计 12.50", line.text);
        assertEquals(PrintDataObject.SPACING.DOUBLE_HIGH_WIDTH, line.spacing);
        assertEquals(true, line.bold);
        assertEquals(PrintDataObject.ALIGN.CENTER, line.align);
        assertEquals(20, printed.get(3).value);
        assertEquals(16, printed.get(4).bitmap.getWidth());
    }
}
