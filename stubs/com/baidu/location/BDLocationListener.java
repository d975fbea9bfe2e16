/* Stand-in for the Baidu location SDK (a location device with its maker's server behind it): only the members the app calls. */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);

    void onReceivePoi(BDLocation location);
}
