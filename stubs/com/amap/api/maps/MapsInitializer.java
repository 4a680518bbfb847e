// Stand-in for the AMap 3D map SDK (com.amap.api.maps.MapsInitializer): the privacy consent calls, which need no
// state here.
package com.amap.api.maps;

import android.content.Context;

public class MapsInitializer {

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean agree) {
    }
}
