/*
 * Prints a JSON item list through the Verifone device service printer exposed as
 * VerifoneDevice.printer and blocks until the service reports the result. print clears the shared
 * result and data fields and queues one service call per item. It then starts printing with
 * printerListener and polls result every 100 ms. The listener, called back by the service, sets
 * data and then result, which ends the wait.
 */
package com.taldalin.hybrid.pos.printer;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.taldalin.hybrid.pos.device.VerifoneDevice;
import com.zacloud.deviceservice.aidl.PrinterListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class VerifonePrint implements AfPrinter {
    private final String TAG = getClass().getName();

    /**
     * Set to true by either listener callback; print waits on it.
     */
    private boolean result = false;
    /**
     * Holds DEVICE_OK or the service's error code once result is true; -1 before that.
     */
    private int data = -1;

    /**
     * Resets the wait state; print calls this first so a previous job's flag doesn't end the new
     * wait at once.
     */
    @Override
    public boolean openPrinter() {
        result = false;
        data = -1;
        return true;
    }

    @Override
    public boolean closePrinter() {
        result = false;
        data = -1;
        return true;
    }

    /**
     * No status query is made; 0 is always returned.
     */
    @Override
    public int getPrinterState() {
        return 0;
    }

    @Override
    public int print(String param) {
        // Must run before startPrint so the loop waits for this job's callback.
        openPrinter();
        try {
            //解析json字符串
            JSONArray lines = new JSONArray(param);
            if (lines.length() > 0) {
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject json = lines.getJSONObject(i);
                    if (json.getInt("type") == 1) {
                        //条码
                        Bundle b = new Bundle();
                        // Barcodes and QR codes both use an offset of 100 and an expected height
                        // of 200.
                        b.putInt("offset", 100);
                        b.putInt("expectedHeight", 200);
                        VerifoneDevice.printer.addBarCode(b, json.optString("text", ""));
                    } else if (json.getInt("type") == 2) {
                        //二维码
                        Bundle b = new Bundle();
                        b.putInt("offset", 100);
                        b.putInt("expectedHeight", 200);
                        VerifoneDevice.printer.addQrCode(b, json.optString("text", ""));
                    } else if (json.getInt("type") == 3) {
                        //打印文字
                        Bundle b = new Bundle();
                        // The font comes from the "size" key, not "fontsize"; getInt throws if it
                        // is missing, and the job ends with DEVICE_EXCEPTION before anything is
                        // started.
                        b.putInt("font", json.getInt("size"));
                        b.putInt("align", 0);
                        b.putBoolean("newline", true);
                        VerifoneDevice.printer.addText(b, json.optString("text", ""));
                    } else if (json.getInt("type") == 4) {
                        // A type 4 item sets the gray level to 1 and adds no line feed.
                        VerifoneDevice.printer.setGray(1);
                    }
                }
            }
            // Items are only queued before this point; printing begins here.
            VerifoneDevice.printer.startPrint(printerListener);

            // 等待打印回调
            while (!result) {
                // The wait has no time limit.
                Thread.sleep(100);
            }
            // Returns DEVICE_OK after onFinish, the device error as is after onError.
            return data;
        } catch (Exception e) {
            // JSON errors, service RemoteExceptions and an interrupted sleep all end here.
            Log.d(TAG, "print: ", e);
        }
        // Returned for every caught exception, even after startPrint was called.
        return PrintAgent.DEVICE_EXCEPTION;
    }

    /**
     * The callbacks write data before result, so print reads the code only after the flag is set.
     */
    PrinterListener printerListener = new PrinterListener.Stub() {
        @Override
        public void onFinish() throws RemoteException {
            Log.i(TAG, "======print onFinish:");
            result = true;
            data = PrintAgent.DEVICE_OK;
        }

        @Override
        public void onError(int error) throws RemoteException {
            Log.i(TAG, "======print error:" + error);
            result = true;
            data = error;
        }
    };
}
