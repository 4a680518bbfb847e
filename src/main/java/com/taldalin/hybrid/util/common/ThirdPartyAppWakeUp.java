/*
 * Opens another installed app at its launcher activity, handing it a JSON payload under a
 * caller-chosen extra key, and returns a status text for the caller.
 */
package com.taldalin.hybrid.util.common;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * 唤醒第三方应用并传递参数
 */
public class ThirdPartyAppWakeUp {

    /**
     * Starts the app's launcher activity with data (JSON text) in the String extra serviceKey, and returns a
     * status text.
     */
    public static String wakeUpAppIntentForPackage(Context context, String packageName, String serviceKey,
                                                   JSONObject data) {
        // The result is null when the package is not installed or has no launcher activity. A
        // status text is returned instead of throwing.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return "未安装应用：" + packageName;
        }
        // data must not be null, or toString throws a NullPointerException before anything starts.
        intent.putExtra(serviceKey, data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return "单点登录app调用成功";
    }
}
