// Stand-in for the AMap 3D map SDK (com.amap.api.maps.model.MyLocationStyle): the my-location update interval and
// display type, which nothing shows here.
package com.amap.api.maps.model;

public class MyLocationStyle {

    /**
     * Drops the interval, unlike the SDK class, which keeps it for getInterval.
     */
    public MyLocationStyle interval(long interval) {
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        return this;
    }
}
