/*
 * Reports whether the shared preferences hold a usable longitude and latitude pair, and logs both
 * values along with the result.
 */
package com.taldalin.hybrid.util.amap;

import android.content.Context;

import com.taldalin.hybrid.util.CommUtil;
import com.taldalin.hybrid.util.LogUtil;

/**
 * 本地定位点处理
 */
public class LocalPointTrajectoryProcessing {

    /**
     * 本地是否存有有效定位：PhoneStatusReceiver 存入的经纬度（longitude、latitude）都有值，且不是定位失败时写入的 "0"。
     */
    public static boolean getLocalLocationStatus(Context context) {
        String longitude = CommUtil.getSharedPreference(context, "longitude");
        String latitude = CommUtil.getSharedPreference(context, "latitude");
        boolean located = isSet(longitude) && isSet(latitude);
        LogUtil.i("本地定位状态", located + "：" + longitude + "," + latitude);
        return located;
    }

    private static boolean isSet(String value) {
        // Only "" and "0" count as unset. A null value is not equal to either, so it passes as
        // set.
        return !"".equals(value) && !"0".equals(value);
    }
}
