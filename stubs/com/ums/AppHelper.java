// Stand-in for the UMS (China UnionPay Merchant Services) payment SDK class com.ums.AppHelper.
// callTrans records each transaction request in `calls` and answers the calling activity, as the
// UMS payment app would, through onActivityResult(REQUEST_CODE, RESULT_OK, data) with the String
// extra "result" = {"resultCode":"0","resultMsg":..,"transData":{"resCode":..,"resDesc":..,
// "traceNo":..,"refNo":..}}. The answer is posted to the main looper, so it arrives after callTrans
// returns; driving the caller's pause/resume around it is the test's part. Every answer is
// unpaid (resCode "01", cancelled) unless a test called approveNext(traceNo, refNo) beforehand:
// that makes the next answer, and only that one, a success (resCode "00") with those numbers.
// backOutNext() makes the next answer the user leaving the UMS app: RESULT_CANCELED, no data.
// getBaseSysInfo returns {"SN": sn}; sn is a field a test sets.
package com.ums;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppHelper {
    public static final int REQUEST_CODE = 1000;

    /** Terminal serial number reported by getBaseSysInfo (the app drops its first 8 characters). */
    public static String sn = "00000302N9000001";

    public static final List<Trans> calls = new ArrayList<Trans>();

    private static String[] approved;
    private static boolean backOut;

    public static class Trans {
        public final String app;
        public final String type;
        public final JSONObject data;

        Trans(String app, String type, JSONObject data) {
            this.app = app;
            this.type = type;
            this.data = data;
        }
    }

    /** Makes the next callTrans answer paid, with this trace number and reference number. */
    public static void approveNext(String traceNo, String refNo) {
        approved = new String[] { traceNo, refNo };
    }

    /** Makes the next callTrans answer RESULT_CANCELED with no data, as when the user backs out. */
    public static void backOutNext() {
        backOut = true;
    }

    public static String getBaseSysInfo(Context context) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("SN", sn);
        return info.toString();
    }

    public static void callTrans(Context ctx, String transApp, String transType, JSONObject data) {
        calls.add(new Trans(transApp, transType, data));
        final String[] paid = approved;
        final boolean cancelled = backOut;
        approved = null;
        backOut = false;
        JSONObject trans = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            if (paid != null) {
                trans.put("resCode", "00");
                trans.put("resDesc", transType + "成功");
                trans.put("traceNo", paid[0]);
                trans.put("refNo", paid[1]);
            } else {
                trans.put("resCode", "01");
                trans.put("resDesc", transType + "已取消");
                trans.put("traceNo", "");
                trans.put("refNo", "");
            }
            result.put("resultCode", "0");
            result.put("resultMsg", transApp);
            result.put("transData", trans);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (!(ctx instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) ctx;
        final Intent reply = new Intent();
        reply.putExtra("result", result.toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method m = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                    m.setAccessible(true);
                    m.invoke(activity, REQUEST_CODE, cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                            cancelled ? null : reply);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
