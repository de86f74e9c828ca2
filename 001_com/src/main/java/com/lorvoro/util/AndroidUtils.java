/*
 * Collects static Android helpers: logging assertions, calls that swallow exceptions, and
 * permission checks that open PermissionActivity when access is missing. It also holds
 * version-aware service starts and broadcasts, and a small preference store used to detect a
 * permanently denied permission. setPermissionRequested writes the flag that neverAskAgainSelected
 * later compares. Both go through getNoRequestPermissionKey, so only the camera permission has a
 * key of its own.
 */
package com.lorvoro.util;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.core.Constants;
import com.bn.nook.util.CrashTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AndroidUtils {
    private static final String TAG = AndroidUtils.class.getSimpleName();

    public static void assertion(boolean condition){
        assertion(condition, null);
    }

    /**
     * Only logs; execution continues when the condition is false.
     */
    public static void assertion(boolean condition, String error){
        if(!condition) {
            Log.e(TAG, "assertion failed: " + (error == null ? "" : error));
        }
    }

    /**
     * Any exception is ignored, including the IllegalArgumentException Android throws for a
     * receiver that was never registered.
     */
    public static void unregisterReceiver(ContextWrapper context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        }catch(Exception e){}
    }

    public static void dismissDialog(Dialog dialog) {
        try {
            if(dialog!=null) {
                dialog.dismiss();
            }
        }catch(Exception e){}
    }

    public static void setFilePermissionsToAllUsers(String filePath) {
        try{
            // Starts chmod as a separate process and returns without waiting for it or checking
            // its exit code; only a failure to start the process is logged.
            Runtime.getRuntime().exec(new String[] {"chmod", "755", filePath});
        } catch (IOException e) {
            assertion(false, e.getMessage());
        }
    }

    /**
     * Integer division cuts whole units and the remainders are kept, so 90061000 ms gives 1 days,
     * 1 hours, 1 minutes, 1 seconds; leftover milliseconds are dropped.
     */
    public static String convertMillisToHumanReadableDuration(long duration) {
        int sec = (int) (duration / 1000);
        int min = sec / 60;
        int hour = min / 60;
        int days = hour / 24;
        hour = hour % 24;
        min = min % 60;
        sec = sec % 60;

        String summary = String.format("%d days, %d hours, %d minutes, %d seconds", days, hour, min, sec );

        return summary;
    }

    /**
     * Reads the raw resource line by line and appends a newline after each line, so non-empty text
     * ends with one. If the resource cannot be opened or read, whatever was read so far is
     * returned, which is an empty string when nothing was read.
     */
    public static String getFromResourceAsString(Context context, int resourceId) {
        StringBuilder text = new StringBuilder();
        try {
            InputStream inputStream = context.getResources().openRawResource(resourceId);
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            try {
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            } finally {
                // Closed in finally so the reader is released even when a read fails.
                br.close();
            }
        } catch (Throwable e) {
            // resourceId not found
        }

        return text.toString();
    }

    public static String getAndroidDrawableScheme() {
        return ContentResolver.SCHEME_ANDROID_RESOURCE +  "://" + NookApplication.getContext().getPackageName() + "/drawable/";
    }

    public static boolean checkRecordAudioPermission(Context context) {
        // Before Android M, permissions are granted at install time, so both checks report success
        // there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        // Both storage read and microphone access must be granted; if either is missing, the
        // permission screen is started.
        boolean hasPermission = ((context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED));
        if (!hasPermission) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), "com.lorvoro.app.PermissionActivity"));
            // The new task flag is required because the context passed in may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Marks the request with the key held in RECORD_AUDIO_PERMISSION; the method still
            // returns false at once, without waiting for the user's answer.
            intent.putExtra(RECORD_AUDIO_PERMISSION, true);
            context.startActivity(intent);
        }
        return hasPermission;
    }

    public static boolean checkStoragePermission(Context context, Uri uri) { return checkStoragePermission(context, uri, false); }

    public static boolean checkStoragePermission(Context context, Uri uri, boolean showFAVA) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        boolean hasPermission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            Intent intent = new Intent();
            // The URI is attached only when it is non-null.
            if (uri != null) {
                intent.setData(uri);
            }
            intent.setComponent(new ComponentName(context.getPackageName(), "com.lorvoro.app.PermissionActivity"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra(EXTRA_IS_FAVA, showFAVA);

            context.startActivity(intent);
        }
        return hasPermission;
    }

    public static ComponentName startServiceForO(Context context, Intent service) {
        // The intent must name a component explicitly, because its class name is read for the
        // breadcrumb.
        CrashTracker.leaveBreadcrumb("startService " + service.getComponent().getClassName());
        // From Android O, apps in the background may not start plain services, so the foreground
        // variant is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(service);
        } else {
            return context.startService(service);
        }
    }

    public static void sendBroadcastForO(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG,"sendBroadcastForO: "+ intent);
        // Empty actions and system actions starting with android.intent.action are left unchanged;
        // otherwise the caller's intent is changed in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !TextUtils.isEmpty(action)
                && !action.startsWith("android.intent.action")) {
            // custom broadcasts are made explicit by limiting them to the main package
            intent.setPackage(Constants.PACKAGE_MAIN);
        }
        context.sendBroadcast(intent);
    }

    public static void setRequestedOrientation(Activity activity, int requestedOrientation) {
        try {
            activity.setRequestedOrientation(requestedOrientation);
        } catch(Exception e){
        }
    }

    public static void redirectToAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    /**
     * Compares the flag stored when the permission was last requested with the current rationale
     * state. For example, a stored true with the rationale now false means the user chose not to
     * be asked again, so it returns true.
     */
    public static boolean neverAskAgainSelected(Activity activity, final String permission) {
        final boolean prevShouldShowStatus = getPermissionRequested(activity, permission);
        final boolean currShouldShowStatus = activity.shouldShowRequestPermissionRationale(permission);
        return prevShouldShowStatus != currShouldShowStatus;
    }

    /**
     * Only CAMERA maps to a key; every other permission gets null.
     */
    private static String getNoRequestPermissionKey(final String permission) {
        if (TextUtils.equals(permission, Manifest.permission.CAMERA)) {
            return "no_perm_camera";
        }
        return null;
    }

    private static boolean getPermissionRequested(Context context, String permission) {
        String key = getNoRequestPermissionKey(permission);
        SharedPreferences preferences = context.getSharedPreferences(PERMISSION_TAG, Context.MODE_PRIVATE);
        return preferences.getBoolean(key, false);
    }

    /**
     * Must be called when the permission request is made, so that neverAskAgainSelected has a
     * previous state to compare with.
     */
    public static void setPermissionRequested(Context context, String permission) {
        String key = getNoRequestPermissionKey(permission);
        SharedPreferences.Editor editor = context.getSharedPreferences(PERMISSION_TAG, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, true);
        editor.apply();
    }

    public static String NO_REQUEST_STORAGE_PERMISSION_KEY = "no_perm";
    public static String NO_REQUEST_RECORD_AUDIO_PERMISSION_KEY = "no_perm";


    public static String EXTRA_IS_FAVA;
    public static String RECORD_AUDIO_PERMISSION = "microphone";
    public static String PERMISSION_TAG = "permissions";
}
