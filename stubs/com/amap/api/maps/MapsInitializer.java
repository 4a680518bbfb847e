// Stand-in for the AMap 3D map SDK (com.amap.api.maps.MapsInitializer): records the privacy consent flags.
package com.amap.api.maps;

import android.content.Context;

public class MapsInitializer {

    public static boolean privacyContains;
    public static boolean privacyShow;
    public static boolean privacyAgree;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShow = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
        privacyAgree = agree;
    }
}
