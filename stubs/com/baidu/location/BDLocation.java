/* Stand-in for the Baidu location SDK (a location device with its maker's server behind it): only the members the app calls. */
package com.baidu.location;

public class BDLocation {
    /** A position with an address, as a network fix gives. */
    public static final int TypeNetWorkLocation = 161;
    /** No position. */
    public static final int TypeCriteriaException = 62;
    /** A position without an address. */
    public static final int TypeGpsLocation = 61;

    private final double latitude;
    private final double longitude;
    private final int locType;
    private final String addrStr;

    public BDLocation(double latitude, double longitude, int locType, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locType = locType;
        this.addrStr = addrStr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLocType() {
        return locType;
    }

    public String getAddrStr() {
        return addrStr;
    }
}
