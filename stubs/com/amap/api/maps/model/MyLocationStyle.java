// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.MyLocationStyle): the my-location update interval and
// display type.
package com.amap.api.maps.model;

public class MyLocationStyle {

    private long interval;
    private int myLocationType;

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getMyLocationType() {
        return myLocationType;
    }
}
