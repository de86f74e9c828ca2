// Stand-in for Google Play services' availability check (com.google.android.gms.common.GoogleApiAvailability),
// which no served package provides: it looks for the Play services package on the device.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    /** The result when Play services is installed and enabled. */
    public static final int SUCCESS = 0;
    /** The result when Play services is not installed. */
    public static final int SERVICE_MISSING = 1;
    /** The result when Play services is installed but turned off. */
    public static final int SERVICE_DISABLED = 3;

    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            boolean enabled = context.getPackageManager().getApplicationInfo(PLAY_SERVICES_PACKAGE, 0).enabled;
            return enabled ? SUCCESS : SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}
