/*
 * Commands such as enabling CTM, setting the mode or color temperature and downloading data each
 * go to the service as an explicit intent naming its package and class. enableCTM must run before
 * any getter can return live data, because it is the only place that binds and stores the service
 * proxy in static state shared by the whole process. Until the binding completes, or when a remote
 * call fails, the getters fall back to fixed defaults.
 */
package com.lorvoro.lib.epdcommon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import nook.partner.service.ICTMService;

/**
 * Helpers for CTMService in com.lorvoro.partner. Setters send intents through startService, and
 * getters read through a bound service interface.
 */
public class CTMUtils {
    public static final String TAG = "CTMUtils";
    /**
     * Set only by onServiceConnected; null means no binding has completed yet.
     */
    private static ICTMService sCTMService = null;
    /**
     * Non-null after the first enableCTM call, which keeps later calls from binding again.
     */
    private static ServiceConnection sServiceConnection = null;

    public static void setColorTemperature(Context context, int colorTemperature) {
        Intent intent = new Intent("action_set_color_temperature");
        intent.setComponent(new ComponentName("com.lorvoro.partner", "com.lorvoro.partner.service.CTMService"));
        intent.putExtra("extra_color_temperature", colorTemperature);
        context.startService(intent);
    }

    public static void enableCTM(Context context) {
        Log.d(TAG, "enableCTM service = " + sCTMService);
        // setupCTM starts the service with the enable action before binding, and its returned
        // intent is reused as the bind intent.
        Intent intent = setupCTM(context);
        if (sServiceConnection == null) {
            sServiceConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    CTMUtils.sCTMService = ICTMService.Stub.asInterface(service);
                    Log.d(CTMUtils.TAG, "onServiceConnected service = " + CTMUtils.sCTMService);
                }

                public void onServiceDisconnected(ComponentName className) {
                }
            };
            // Bound with the caller's context, so only the first caller's context ever holds the
            // binding.
            context.bindService(intent, sServiceConnection, 1);
        }
    }

    public static Intent setupCTM(Context context) {
        Intent intent = new Intent("action_enable_ctm");
        intent.setComponent(new ComponentName("com.lorvoro.partner", "com.lorvoro.partner.service.CTMService"));
        context.startService(intent);
        return intent;
    }

    public static int getCTMMode() {
        // 0 is returned when the service is unbound or the remote call throws.
        int mode = 0;
        try {
            if (sCTMService != null) {
                return sCTMService.getCTMMode();
            }
            return mode;
        } catch (RemoteException e) {
            Log.e(TAG, "ipc failed");
            return mode;
        }
    }

    public static void setupCTMMode(Context context, int mode) {
        Intent intent = new Intent("action_set_ctm_mode");
        intent.setComponent(new ComponentName("com.lorvoro.partner", "com.lorvoro.partner.service.CTMService"));
        intent.putExtra("extra_ctm_mode", mode);
        context.startService(intent);
    }

    public static int getColorTemperature() {
        // 88 is the fallback when no proxy is held or the call fails; getManualColorTemperature
        // uses the same one.
        int colorTemp = 88;
        try {
            if (sCTMService != null) {
                return sCTMService.getColorTemperature();
            }
            return colorTemp;
        } catch (RemoteException e) {
            Log.e(TAG, "ipc failed");
            return colorTemp;
        }
    }

    public static int getManualColorTemperature() {
        int colorTemp = 88;
        try {
            if (sCTMService != null) {
                return sCTMService.getManualColorTemperature();
            }
            return colorTemp;
        } catch (RemoteException e) {
            Log.e(TAG, "ipc failed");
            return colorTemp;
        }
    }

    public static int getPreviousCTMMode() {
        // Fallback of 0, as in getCTMMode.
        int mode = 0;
        try {
            if (sCTMService != null) {
                return sCTMService.getPreviousCTMMode();
            }
            return mode;
        } catch (RemoteException e) {
            Log.e(TAG, "ipc failed");
            return mode;
        }
    }

    public static void downloadCtmData(Context context) {
        Intent intent = new Intent("action_download_ctm_data");
        intent.setComponent(new ComponentName("com.lorvoro.partner", "com.lorvoro.partner.service.CTMService"));
        context.startService(intent);
    }
}
