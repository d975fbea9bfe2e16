/* Stand-in for Google Play services' location client, which no registry here serves in this form: only the members the app calls. */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    /** SUCCESS only when the package com.google.android.gms is installed. */
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only installation is checked; the real method also checks version and signature.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
