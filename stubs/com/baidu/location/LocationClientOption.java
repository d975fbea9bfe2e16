/* Stand-in for the Baidu location SDK (a location device with its maker's server behind it): only the members the app calls. */
package com.baidu.location;

public class LocationClientOption {
    boolean openGps;
    String coorType;
    String addrType;
    int scanSpan;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    /** Milliseconds between fixes; under 1000 gives one fix only. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
