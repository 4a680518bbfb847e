// Stand-in for the AMap 3D map SDK (com.amap.api.maps.MapView): a plain view that holds one AMap and records its
// lifecycle calls.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final AMap map = new AMap();

    public boolean created;
    public boolean resumed;
    public boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        resumed = false;
        destroyed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("com.amap.api.maps.MapView.created", created);
    }
}
