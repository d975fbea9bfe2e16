/* Stand-in for Google Play services' location client, which no registry here serves in this form: only the members the app calls. */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    /**
     * The code is dropped; the real class keeps it for getErrorCode.
     */
    public ConnectionResult(int errorCode) {
    }
}
