// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.Marker): a marker placed by AMap.addMarker, holding
// its position, title and snippet.
package com.amap.api.maps.model;

public class Marker {

    private LatLng position;
    private final String title;
    private final String snippet;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
