/*
 * Identifies the terminal through the payment SDK and manages a login to its device service.
 * initDevice logs in, then reads the system-info JSON and keeps its "SN" value minus the first
 * eight characters; a 12-character value, for example, keeps its last four. The login is
 * asynchronous: islogin becomes true only when the callback reports state 0, and logout sends a
 * logout request only while that flag is set.
 */
package com.taldalin.hybrid.pos.device;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.taldalin.hybrid.pos.reader.CTYSNativeReader;
import com.taldalin.hybrid.util.CommUtil;
import com.ums.AppHelper;
import com.ums.upos.sdk.exception.SdkException;
import com.ums.upos.sdk.system.BaseSystemManager;
import com.ums.upos.sdk.system.OnServiceStatusListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CTYSDevice implements Device {

    private static BaseSystemManager baseSystemManager = BaseSystemManager.getInstance();

    public static String SN;
    public static int status;
    public static boolean islogin = false;

    private static OnServiceStatusListener onServiceStatusListener = new OnServiceStatusListener() {
        @Override
        public void onStatus(int state) {
            status = state;
        }
    };

    @Override
    public void initDevice(Context context) {
        try {
            login(context);
            JSONObject json = new JSONObject(AppHelper.getBaseSysInfo(context));
            String tusn = json.getString("SN");
            // A value shorter than eight characters throws StringIndexOutOfBoundsException, which
            // the JSONException catch does not handle.
            SN = tusn.substring(8, tusn.length());
        } catch (JSONException e) {

            Toast.makeText(context, "获取设备信息失败", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String getSN() {
        return SN;
    }

    @Override
    public String getIP() {
        return null;
    }

    @Override
    public String getAddress() {
        return null;
    }

    public static boolean login(Context context) {
        CTYSNativeReader.hasCardState(false);
        try {
            String businessId = "";
            // An empty stored "bussinessId" falls back to a fixed default id.
            if ("".equals(CommUtil.getSharedPreference(context, "bussinessId"))) {
                businessId = "12345678";
            } else {
                businessId = CommUtil.getSharedPreference(context, "bussinessId");
            }
            BaseSystemManager.getInstance().deviceServiceLogin(context, new Bundle(), businessId,
                    new OnServiceStatusListener() {
                        @Override
                        public void onStatus(int state) {
                            if (state == 0) {
                                islogin = true;
                            }
                        }
                    });

            // True means the login request was sent, not that it succeeded; success shows up later
            // through islogin.
            return true;
        } catch (SdkException sdk) {
            Toast.makeText(context, "设备初始化失败" + sdk.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static void logout() {
        CTYSNativeReader.hasCardState(false);
        try {
            // If deviceServiceLogout throws, the exception is swallowed and islogin stays true.
            if (islogin) {
                baseSystemManager.deviceServiceLogout();
            }
            islogin = false;
        } catch (Exception e) {
        }
    }
}
