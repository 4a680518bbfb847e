/*
 * Starts turn-by-turn navigation to a point by trying fixed deep links for three map apps in
 * order. Each intent is bound to one package, so a missing app fails fast and the next is tried. A
 * toast is shown only when all three fail.
 */
package com.taldalin.hybrid.util.amap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * 打开第三方地图应用
 */
public class OpenThirdPartyMap {

    /**
     * Starts navigation to the point (GCJ-02, as AMap gives it) in the first installed map app: AMap, Baidu Map,
     * Tencent Map; with none of them installed, says so in a toast.
     */
    public static void work(Context context, double lon, double lat, String address) {
        // Encoding the address and the package name keeps characters such as '&', '=' or spaces
        // from breaking the query strings below.
        String name = Uri.encode(address == null ? "" : address);
        String app = Uri.encode(context.getPackageName());
        // The order of the rows decides the preference. Each row holds a package name and its URI,
        // with latitude and longitude written by Double's default text form.
        String[][] maps = {
                {"com.autonavi.minimap", "androidamap://navi?sourceApplication=" + app + "&poiname=" + name
                        + "&lat=" + lat + "&lon=" + lon + "&dev=0&style=2"},
                {"com.baidu.BaiduMap", "baidumap://map/navi?location=" + lat + "," + lon + "&query=" + name
                        + "&coord_type=gcj02&src=" + app},
                {"com.tencent.map", "qqmap://map/routeplan?type=drive&from=&fromcoord=CurrentLocation&to=" + name
                        + "&tocoord=" + lat + "," + lon + "&referer=" + app}};
        for (String[] map : maps) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(map[1]));
            // Binding the intent to the package makes startActivity throw
            // ActivityNotFoundException when that app is not installed. That exception is what
            // moves the loop to the next row.
            intent.setPackage(map[0]);
            // NEW_TASK lets the activity start from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // this map app is not installed, try the next one
            }
        }
        Toast.makeText(context, "未安装地图应用（高德、百度或腾讯地图）", Toast.LENGTH_LONG).show();
    }
}
