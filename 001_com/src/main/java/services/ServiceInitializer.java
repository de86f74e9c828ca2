package services;

import android.content.Context;
import android.content.Intent;

import com.bn.nook.app.NookApplication;

/**
 * Starts the app's long-running services that no screen or receiver starts: the connectivity
 * service, which follows Wi-Fi to start and stop the in-store service where that feature (14)
 * is on
 */
public final class ServiceInitializer {
    private static final String CONNECTIVITY_SERVICE = "com.lorvoro.connectivity.service.NookConnectivityService";

    private ServiceInitializer() {
    }

    public static void init(Context context) {
        if (NookApplication.hasFeature(14)) {
            context.startService(new Intent().setClassName(context, CONNECTIVITY_SERVICE));
        }
    }
}
