/*
 * Prints JSON-described receipts on the terminal printer reached through the static
 * CTDevice.printer service. Opening and closing do nothing, so print can be called directly. It
 * walks a JSON array of line objects and sends each by its type to a synchronous printer call,
 * stopping at the first barcode, QR or text call that returns non-zero. The last device result, or
 * DEVICE_EXCEPTION on any exception, goes through convertErrorCode to become a PrintAgent code.
 */
package com.taldalin.hybrid.pos.printer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.util.Log;

import com.taldalin.hybrid.pos.device.CTDevice;
import com.taldalin.hybrid.pos.reader.CardAgent;
import com.centerm.smartpos.aidl.printer.AidlPrinterStateChangeListener;
import com.centerm.smartpos.aidl.printer.PrintDataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTPrinter implements AfPrinter {

    /**
     * Its handlers are empty; print takes results from the return values of the synchronous calls
     * instead.
     */
    private AidlPrinterStateChangeListener callback = new PrinterCallback();

    @Override
    public boolean openPrinter() {
        return true;
    }

    @Override
    public boolean closePrinter() {
        return true;
    }

    @Override
    public int getPrinterState() {
        // A RemoteException gives -1; otherwise the service's own state code is returned.
        int state = -1;
        try {
            state = CTDevice.printer.getPrinterState();
        } catch (RemoteException e) {
            return -1;
        }
        return state;
    }

    private class PrinterCallback extends AidlPrinterStateChangeListener.Stub {

        @Override
        public void onPrintError(int arg0) throws RemoteException {

        }

        @Override
        public void onPrintFinish() throws RemoteException {

        }

        @Override
        public void onPrintOutOfPaper() throws RemoteException {

        }
    }


    @Override
    public int print(String param) {
        int res = 0;
        try {
            JSONArray lines = new JSONArray(param);
            if (lines.length() > 0) {
                // The loop continues only while res is 0, so a failing line stops all later lines.
                // Feeding (type 4) and images (type 5) never change res, and unknown types are
                // skipped.
                for (int i = 0; i < lines.length() && res == 0; i++) {
                    JSONObject json = lines.getJSONObject(i);
                    if (json.getInt("type") == 1) {
                        res = printBarCode(json);
                    } else if (json.getInt("type") == 2) {
                        res = printQrCode(json);
                    } else if (json.getInt("type") == 3) {
                        res = printText(json);
                    } else if (json.getInt("type") == 4) {
                        feedPage(json);
                    } else if (json.getInt("type") == 5) {
                        printImgCode(json);
                    }

                }
            }
        } catch (Exception e) {
            // Any exception ends printing with DEVICE_EXCEPTION, including a JSON error, a missing
            // key or a remote failure.
            CardAgent.log("");
            res = PrintAgent.DEVICE_EXCEPTION;
        }
        return convertErrorCode(res);
    }

    /**
     * Maps the printer service's numeric results to PrintAgent codes. For example, 4104 becomes
     * DEVICE_PRINTER_OUT_OF_PAPER and 0 becomes DEVICE_OK, while an unlisted value such as 4100 is
     * returned unchanged.
     */
    private static int convertErrorCode(int res) {
        if (res == 4099){
            return PrintAgent.DEVICE_BUSY;
        }else if (res == 4103){
            return PrintAgent.DEVICE_PRINTER_HEAD_OVER_HEAT;
        }else if (res == 4104){
            return PrintAgent.DEVICE_PRINTER_OUT_OF_PAPER;
        }else if (res == 4113){
            return PrintAgent.DEVICE_PRINTER_UNKNOWN_EXCEPTION;
        }else if (res == 4115){
            return PrintAgent.DEVICE_PRINTER_LOW_POWER;
        }else if (res == 0){//成功
            return PrintAgent.DEVICE_OK;
        }else{
            return res;
        }
    }

    /**
     * value is multiplied by 10 before spitPaper, so a value of 3 passes 30; without a value, 60
     * is passed.
     */
    private static void feedPage(JSONObject json) throws RemoteException,
            JSONException {
        if (json.has("value")) {
            CTDevice.printer.spitPaper(json.getInt("value") * 10);
        } else {
            CTDevice.printer.spitPaper(60);
        }
    }

    private static int printText(JSONObject json) throws Exception {
        PrintDataObject printDataObject = new PrintDataObject(
                json.getString("text"));
        // fontsize 1 selects the small size, 3 double height, and 4 double height and width; any
        // other value, including 2, keeps the default.
        if (json.has("fontsize")) {
            int fontSize = json.getInt("fontsize");
            if (fontSize == 1) {
                printDataObject.setIsLittleSize(true);
            } else if (fontSize == 3) {
                printDataObject.setSpacing(PrintDataObject.SPACING.DOUBLE_HIGH);
            } else if (fontSize == 4) {
                printDataObject.setSpacing(PrintDataObject.SPACING.DOUBLE_HIGH_WIDTH);
            }
        }
        if (json.has("isbold")) {
            printDataObject.setBold(json.getBoolean("isbold"));
        }
        if (json.has("align")) {
            // Alignment is case-insensitive. Only center and right change it, so left or anything
            // else keeps the default.
            String align = json.getString("align").toUpperCase();
            if ("CENTER".equals(align)) {
                printDataObject.setAlign(PrintDataObject.ALIGN.CENTER);
            } else if ("RIGHT".equals(align)) {
                printDataObject.setAlign(PrintDataObject.ALIGN.RIGHT);
            }
        }
        // The text goes to printTextSync as a one-item list, and that call's result becomes the
        // line's result in print.
        List<PrintDataObject> list = new ArrayList<PrintDataObject>();
        list.add(printDataObject);
        return CTDevice.printer.printTextSync(list);
    }

    private static int printBarCode(JSONObject json) throws JSONException,
            RemoteException {
        return CTDevice.printer.printBarCodeSync(json.getString("text"));
    }

    private static int printQrCode(JSONObject json) throws JSONException,
            RemoteException {
        return CTDevice.printer.printQRCodeSync(json.getString("text"), 400, 1);
    }

    /**
     * Returns the printBmpFastSync result, or 0 when the file is missing or any exception occurs,
     * which is logged. print does not use this return value.
     */
    private static int printImgCode(JSONObject json) throws JSONException,
            RemoteException {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            String filePath = json.getString("url");
            File img = new File(filePath);
            if (img.exists()) {
                // An undecodable file makes decodeFile return null and copy throw; the catch below
                // handles it.
                Bitmap bitmap = BitmapFactory.decodeFile(filePath, options).copy(Bitmap.Config.ARGB_8888,true);
                return CTDevice.printer.printBmpFastSync(bitmap, 1);
            } else {
                Log.e("ztPrinter-img", "图片文件不存在或路径错误");
            }
        } catch (Exception e) {
            Log.e("ztPrinter-img", e.getMessage());
        }
        return 0;
    }

}
