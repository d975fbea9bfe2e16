/* Stand-in for the Baidu location SDK (a location device with its maker's server behind it): only the members the app calls. */
package com.baidu.location;

public class LocationClientOption {
    int scanSpan;

    /** The stand-in always takes the phone's last known position, with its address. */
    public void setOpenGps(boolean openGps) {
    }

    /**
     * Ignored here, so positions stay in the phone's own coordinates; Baidu converts them to the
     * named type.
     */
    public void setCoorType(String coorType) {
    }

    public void setAddrType(String addrType) {
    }

    /** Milliseconds between fixes; under 1000 gives one fix only. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
