/* Stand-in for Google Play services' location client, which no registry here serves in this form: only the members the app calls. */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Connecting reports to the callbacks on the main thread; the last location comes from
 * LocationManager.
 */
public class LocationClient implements GooglePlayServicesClient {
    private final Context mContext;
    private final ConnectionCallbacks mCallbacks;
    private final OnConnectionFailedListener mFailedListener;
    private boolean mConnected;

    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks = callbacks;
        mFailedListener = failedListener;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This stub only checks whether Play services is available and reports success or
                // failure from that code alone, while the real client connects to the Play
                // services location service.
                int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
                mConnected = code == ConnectionResult.SUCCESS;
                if (mConnected) {
                    mCallbacks.onConnected(null);
                } else {
                    mFailedListener.onConnectionFailed(new ConnectionResult(code));
                }
            }
        });
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mConnected = false;
        mCallbacks.onDisconnected();
    }

    public Location getLastLocation() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return l != null ? l : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
