/*
 * Static helpers with no instance state except one volatile failure flag and a private preferences
 * file. All permission and folder-access requests build their intent through permissionIntent, an
 * explicit component in the calling context's own package, and mark the kind of access with
 * boolean extras that PermissionActivity reads. They start it through startActivity, which adds
 * NEW_TASK for any context that is not an Activity. Several groups of methods (orientation, dark
 * mode, large screen, scoped storage) delegate to one shared call. Platform version checks choose
 * between the older and newer APIs for receivers, foreground services and storage.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bn.nook.cloud.iface.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers that activities and services share: broadcasts and receivers, starting components,
 * screen orientation, dark mode, and the storage and runtime permissions that sideloading and
 * recording need (asked for through PermissionActivity)
 */
public final class ActivityHelper {
    private static final String TAG = "ActivityHelper";
    /**
     * Both activities are named by class string and combined with context.getPackageName(), so
     * they resolve only inside this app's package.
     */
    private static final String PERMISSION_ACTIVITY = "com.lorvoro.app.PermissionActivity";
    private static final String LIBRARY_ACTIVITY = "com.lorvoro.lib.library.MainActivity";
    private static final String PREFS = "activity_helper";
    private static final String KEY_TUTORIAL_SHOWN = "tutorial_shown";
    private static final String KEY_NOTIFICATION_PROMPT_SHOWN = "notification_prompt_shown";
    /**
     * The permission name is appended, giving one stored boolean per permission.
     */
    private static final String KEY_PERMISSION_REQUESTED = "permission_requested_";

    /**
     * Volatile so a value written on one thread is seen on others; reads and writes are not
     * otherwise synchronised.
     */
    private static volatile boolean sFailed = false;

    private ActivityHelper() {
    }

    // Broadcasts

    public static void sendBroadcast(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    /**
     * In-process broadcast, seen only by receivers registered with LocalBroadcastManager
     */
    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    // Receivers: the app's own broadcasts need no export, so receivers are not exported unless
    // they listen to the system

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The default is a non-exported receiver; only registerSystemReceiver passes true.
        return registerReceiver(context, receiver, filter, false);
    }

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, boolean exported) {
        // From API 33 the exported flag is passed to the three-argument call; older platforms use
        // the two-argument call, where the flag does not exist.
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }

    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(context, receiver, filter, false);
    }

    public static Intent registerSystemReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        return registerReceiver(context, receiver, filter, true);
    }

    /**
     * Unregistering a receiver that is not registered is only logged
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "unregisterReceiver: " + e.getMessage());
        }
    }

    public static int getPendingIntentFlags() {
        return getPendingIntentFlags(false);
    }

    /**
     * Immutable unless the pending intent must be filled in by the sender
     */
    public static int getPendingIntentFlags(boolean mutable) {
        return mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
    }

    // Starting components

    public static void startActivity(Context context, Intent intent) {
        // A service or application context needs NEW_TASK to start an activity. The flag is added
        // to the caller's intent object itself.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Returns false instead of throwing when no activity takes the intent
     */
    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            startActivity(context, intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Log.w(TAG, "startActivitySafely: " + e);
            return false;
        }
    }

    public static ComponentName startService(Context context, Intent intent) {
        return context.startService(intent);
    }

    public static ComponentName startForegroundService(Context context, Intent intent) {
        // From Android O a foreground start is used, and the started service must then call
        // startForeground; older platforms use a plain start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.startForegroundService(intent);
        }
        return context.startService(intent);
    }

    public static void launchLibrary(Context context, boolean clearTop, String launchFor) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), LIBRARY_ACTIVITY));
        // launch_for tells the library screen why it was opened.
        intent.putExtra("launch_for", launchFor);
        if (clearTop) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(context, intent);
    }

    /**
     * A file or content Uri may be opened only once storage access allows it; otherwise the
     * storage permission is asked for and the launch goes on from PermissionActivity
     */
    public static boolean isLaunchAllowed(Activity activity, Uri uri, String launchFor) {
        // False tells the caller not to open the Uri now. The Uri goes into the permission request
        // as intent data so PermissionActivity can carry on with it.
        if (hasStoragePermission(activity)) {
            return true;
        }
        requestStoragePermission(activity, uri, launchFor);
        return false;
    }

    public static void onActivityDestroyed(Activity activity) {
        Log.d(TAG, "onActivityDestroyed: " + activity.getLocalClassName());
    }

    public static void requestWindowFeature(Activity activity, int feature) {
        activity.requestWindowFeature(feature);
    }

    public static void updateAppLabel(Activity activity, String label) {
        activity.setTitle(label);
    }

    public static String loadString(Context context, int resId) {
        return context.getString(resId);
    }

    // Orientation

    public static void setScreenOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static void setOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static void setOrientationLock(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static void lockOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static void applyScreenMode(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static void setLayoutMode(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    // Screen and theme

    public static boolean isDarkModeOn(Context context) {
        // Only the night bits are compared. UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both give
        // false.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isNightMode(Context context) {
        return isDarkModeOn(context);
    }

    public static boolean isDarkTheme(Context context) {
        return isDarkModeOn(context);
    }

    /**
     * Large and extra-large screens, 600dp wide and up
     */
    public static boolean isLargeScreen() {
        // Reads the system configuration rather than an activity's. A smallest width of 600dp
        // gives true and 599dp gives false.
        return Resources.getSystem().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isTablet() {
        return isLargeScreen();
    }

    public static boolean shouldHideDividers(Context context) {
        return isLargeScreen();
    }

    public static boolean isNavigationBarVisible() {
        Resources resources = Resources.getSystem();
        // Looks the framework boolean up by name; getIdentifier returns 0 when it is absent, which
        // gives false without calling getBoolean.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        return id > 0 && resources.getBoolean(id);
    }

    public static boolean supportsDisplayCutout() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    // Time

    public static String formatTime(long timeMillis) {
        // The fixed pattern and US locale keep the output format the same whatever the user's
        // locale is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMillis));
    }

    public static String formatDuration(long durationMillis) {
        // Milliseconds are cut down to whole seconds by integer division. For example, 90500 ms
        // becomes 90 s, which formats as 01:30.
        return DateUtils.formatElapsedTime(durationMillis / 1000);
    }

    // Storage and permissions

    /**
     * Scoped storage from Android 10 on: shared folders are reached through the storage access
     * framework
     */
    public static boolean isScopedStorage() {
        // Android 10 is API 29; each alias below returns this same check, except
        // isSideloadSupported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isSafEnabled() {
        return isScopedStorage();
    }

    public static boolean isStorageAccessFrameworkEnabled() {
        return isScopedStorage();
    }

    public static boolean isFolderAccessMode() {
        return isScopedStorage();
    }

    public static boolean useScopedStorage() {
        return isScopedStorage();
    }

    public static boolean usesScopedStorage() {
        return isScopedStorage();
    }

    public static boolean useInternalStorage() {
        return isScopedStorage();
    }

    public static boolean isSideloadPossible() {
        return isScopedStorage();
    }

    public static boolean isSideloadSupported() {
        return true;
    }

    public static boolean shouldHideDownloadsOption() {
        return isScopedStorage();
    }

    public static boolean isLegacyStorage() {
        // True on anything older than Android 10, and on later versions when the app still runs
        // with legacy external storage.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Environment.isExternalStorageLegacy();
    }

    public static boolean hasRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11, all-files access counts as storage permission; the read-storage
            // grant is accepted on every version.
            return Environment.isExternalStorageManager() || ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
        }
        return ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestStoragePermission(Context context, Uri launchUri, String launchFor) {
        Intent intent = permissionIntent(context, launchFor);
        // The Uri is passed as the intent data rather than as an extra, so the pending launch
        // travels with the request.
        intent.setData(launchUri);
        startActivity(context, intent);
    }

    public static void requestStoragePermission(Context context, boolean fromReader, String launchFor) {
        Intent intent = permissionIntent(context, launchFor);
        intent.putExtra("is_from_reader", fromReader);
        startActivity(context, intent);
    }

    public static void requestFolderAccess(Context context, boolean fromReader, String launchFor) {
        requestNookFolderPermission(context, fromReader, launchFor);
    }

    public static void requestNookFolderAccess(Context context, String launchFor) {
        requestNookFolderPermission(context, false, launchFor);
    }

    public static void requestNookFolderPermission(Context context, boolean fromReader, String launchFor) {
        Intent intent = permissionIntent(context, launchFor);
        // Each folder request sets its own boolean extra (nook_folder_access or
        // sdcard_nook_folder_access) beside is_from_reader, and PermissionActivity tells them
        // apart by these extras.
        intent.putExtra("nook_folder_access", true);
        intent.putExtra("is_from_reader", fromReader);
        startActivity(context, intent);
    }

    public static void requestSdCardNookFolderPermission(Context context, boolean fromReader, String launchFor) {
        Intent intent = permissionIntent(context, launchFor);
        intent.putExtra("sdcard_nook_folder_access", true);
        intent.putExtra("is_from_reader", fromReader);
        startActivity(context, intent);
    }

    public static void showSideloadPrompt(Context context, String launchFor) {
        requestNookFolderAccess(context, launchFor);
    }

    public static void updateSideloadState(Context context, boolean fromReader, String launchFor) {
        requestNookFolderPermission(context, fromReader, launchFor);
    }

    public static void updateSideloadStorage(Context context, boolean fromReader, String launchFor) {
        requestSdCardNookFolderPermission(context, fromReader, launchFor);
    }

    /**
     * All-files access from Android 11 on: the system settings page for this app
     */
    public static void requestAllFilesAccess(Activity activity, Uri launchUri, String launchFor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Opens this package's all-files settings page. If no activity takes it, or the
            // platform is older than Android 11, the request falls back to PermissionActivity.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            if (startActivitySafely(activity, intent)) {
                return;
            }
        }
        requestStoragePermission(activity, launchUri, launchFor);
    }

    /**
     * True when the microphone is already granted; otherwise asks through PermissionActivity
     */
    public static boolean requestAudioPermission(Activity activity, boolean fromReader) {
        // A granted microphone returns true without starting anything. Otherwise launch_for is
        // null here, so permissionIntent leaves that extra out.
        if (ContextCompat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        Intent intent = permissionIntent(activity, null);
        intent.putExtra("microphone", true);
        intent.putExtra("is_from_reader", fromReader);
        startActivity(activity, intent);
        return false;
    }

    public static boolean shouldShowPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void markPermissionRequested(Context context, String permission) {
        // Needed because shouldShowRequestPermissionRationale is false both before the first
        // request and after a permanent denial; this stored flag tells the two apart.
        prefs(context).edit().putBoolean(KEY_PERMISSION_REQUESTED + permission, true).apply();
    }

    /**
     * Asked before, not granted, and the system no longer shows the rationale
     */
    public static boolean isPermissionPermanentlyDenied(Activity activity, String permission) {
        // A permission never asked for has no stored flag, so it reads as not permanently denied
        // even though the rationale check is false.
        return ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED
                && prefs(activity).getBoolean(KEY_PERMISSION_REQUESTED + permission, false)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }

    public static void openAppDetailsSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        // The result is ignored, so a missing settings screen just does nothing.
        startActivitySafely(context, intent);
    }

    public static void openAppSettings(Context context) {
        openAppDetailsSettings(context);
    }

    public static void setTutorialShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_TUTORIAL_SHOWN, shown).apply();
    }

    public static void setNotificationPromptShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_NOTIFICATION_PROMPT_SHOWN, shown).apply();
    }

    /**
     * Set when a storage operation failed, cleared before the next one
     */
    public static void setFailed(boolean failed) {
        sFailed = failed;
    }

    public static boolean isFailed() {
        return sFailed;
    }

    private static Intent permissionIntent(Context context, String launchFor) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), PERMISSION_ACTIVITY));
        // Absent when launchFor is null, so readers of the extra get null in that case.
        if (launchFor != null) {
            intent.putExtra("launch_for", launchFor);
        }
        return intent;
    }

    private static SharedPreferences prefs(Context context) {
        // Every flag this class stores lives in this one private file, separate from the default
        // preferences.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
