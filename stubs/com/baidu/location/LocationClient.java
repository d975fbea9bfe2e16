/* Stand-in for the Baidu location SDK (a location device with its maker's server behind it): only the members the app calls. */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * After start() it takes the phone's last known position from LocationManager, turns it into an
 * address with Geocoder, and hands it to the listeners on the main thread, again every scan span
 * until stop().
 */
public class LocationClient {
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    private final Runnable mFix = new Runnable() {
        @Override
        public void run() {
            BDLocation location = locate();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
                listener.onReceiveLocation(location);
            }
            if (mStarted && mOption.scanSpan >= 1000) {
                mHandler.postDelayed(this, mOption.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            mHandler.post(mFix);
        }
    }

    public void stop() {
        mStarted = false;
        mHandler.removeCallbacks(mFix);
    }

    private BDLocation locate() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (l == null) {
            l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (l == null) {
            return new BDLocation(0, 0, BDLocation.TypeCriteriaException, null);
        }
        String addr = null;
        try {
            List<Address> found = new Geocoder(mContext).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
            if (found != null && !found.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= found.get(0).getMaxAddressLineIndex(); i++) {
                    sb.append(found.get(0).getAddressLine(i));
                }
                addr = sb.toString();
            }
        } catch (IOException e) {
            addr = null;
        }
        // In this stub the type only says whether an address was found, not where the fix came
        // from; in the Baidu SDK 61 means a GPS fix and 161 a network fix.
        return new BDLocation(l.getLatitude(), l.getLongitude(),
                addr == null ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation, addr);
    }
}
