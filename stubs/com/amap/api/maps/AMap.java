// Stand-in for the AMap 3D map SDK (com.amap.api.maps.AMap): keeps the markers and click listeners (the my-location
// settings show nothing here); tap(LatLng) delivers a map tap to every click listener, as a user tap would.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();

    public void addOnMapClickListener(OnMapClickListener listener) {
        clickListeners.add(listener);
    }

    public void setMyLocationStyle(MyLocationStyle style) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * Returns a copy of every marker added, with no screen-bounds check, unlike AMap, which lists
     * only markers on the visible screen.
     */
    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public void tap(LatLng latLng) {
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            listener.onMapClick(latLng);
        }
    }
}
