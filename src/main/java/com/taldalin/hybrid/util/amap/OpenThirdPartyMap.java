package com.taldalin.hybrid.util.amap;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 打开第三方地图应用
 */
public class OpenThirdPartyMap {

    private static final String AMAP_PACKAGE = "com.autonavi.minimap";

    /**
     * Shows the point (GCJ-02, as AMap gives it) in the AMap app; without it, in any app that handles geo: URIs.
     * With no map app at all startActivity throws ActivityNotFoundException.
     */
    public static void work(Context context, double lon, double lat, String address) {
        String name = Uri.encode(address == null ? "" : address);
        Intent amap = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://viewMap?sourceApplication="
                + Uri.encode(context.getPackageName()) + "&poiname=" + name + "&lat=" + lat + "&lon=" + lon
                + "&dev=0"));
        amap.setPackage(AMAP_PACKAGE);
        amap.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(amap);
            return;
        } catch (ActivityNotFoundException e) {
            // AMap app not installed
        }
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + lat + "," + lon + "?q=" + lat + "," + lon
                + "(" + name + ")"));
        geo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(geo);
    }
}
