/*
 * Holds one viewing direction as a longitude and latitude pair; PowerPlayer's SET_LONGI_LATI_RAD
 * property hands it to the VR rotation call and the engine.
 */
package com.huawei.PEPlayerInterface;

/**
 * A VR viewing direction in radians.
 */
public class PECoordinate {
    private double longitude;
    private double latitude;

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
}
