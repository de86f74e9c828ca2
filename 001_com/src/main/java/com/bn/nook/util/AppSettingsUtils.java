/*
 * Reads and writes app-wide flags in the default shared preferences, and per-profile library
 * options in a separate preferences file. It also builds the intents, dialogs and toasts that act
 * on those flags. Most getters take a Context and return a default when a key is absent; the
 * overloads without a Context use the application context from NookApplication. The download
 * checks build on each other: isDownloadBlocked combines the connection state, the cellular
 * preference with the active transport, and the system background-data restriction, and
 * checkDownloadAllowed shows a message when blocked. First-run setup is started by component name
 * in a cleared new task, and the calling activity is finished.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.device.AvatarDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;

/**
 * App-wide settings and state kept in the default preferences: provisioning and first sync,
 * profile-prefixed library options, sideload permissions and folder access, read-in-store,
 * network and cellular restrictions; plus restarting first-run setup and ending the process
 */
public class AppSettingsUtils {
    private static final String TAG = "AppSettingsUtils";
    /**
     * Class name of the first-run setup root activity, resolved inside this app's own package by
     * createOobeIntent.
     */
    private static final String ORoot = "com.lorvoro.app.oobe.o.ORoot";

    public static final String KEY_DEVICE_PROVISIONED = "device_provisioned";
    public static final String KEY_DEFERRED_SIGN_IN = "deferred_sign_in";
    public static final String KEY_INITIAL_SYNC_COMPLETED = "initial_sync_completed";
    public static final String KEY_SYNC_COMPLETED = "sync_completed";
    public static final String KEY_MIGRATE_SIDELOADED = "migrate_sideloaded_pending";
    public static final String KEY_SIDELOAD_PERMISSION = "sideload_permission_enabled";
    public static final String KEY_NOOK_FOLDER_URI = "nook_folder_uri";
    /**
     * A prefix, not a full key: the volume name is appended so each removable volume keeps its own
     * folder grant, e.g. volume "card1" gives "sdcard_nook_folder_uri_card1".
     */
    public static final String KEY_SDCARD_NOOK_FOLDER_URI = "sdcard_nook_folder_uri_";
    public static final String KEY_READ_IN_STORE = "read_in_store";
    public static final String KEY_ACCESSIBILITY_PAGE_SHOWN = "accessibility_page_shown";
    /**
     * Also a prefix: checkProvisionAndTutorial appends a tutorial name, so "library" gives the key
     * "tutorial_shown_library".
     */
    public static final String KEY_TUTORIAL_PREFIX = "tutorial_shown_";
    public static final String KEY_CELLULAR_RESTRICTED = "pref_not_allow_cellular";
    public static final String KEY_DEFERRED_EAN_DISABLED = "deferred_ean_disabled";
    public static final String KEY_STATUS_BAR_SETTING_DISABLED = "status_bar_setting_disabled";
    public static final String KEY_REMOVE_BLOCKED_FOR_KIDS = "remove_blocked_for_kids";
    public static final String KEY_PROFILE_SWITCH_ALLOWED = "profile_switch_allowed";
    /**
     * Name of a separate preferences file; only libraryOption reads it, while every other key
     * lives in the default preferences.
     */
    public static final String LIBRARY_PREFERENCES = "LibraryPreferences";

    protected AppSettingsUtils() {
    }

    /**
     * Writes in this class go through apply(), which updates the in-memory preferences at once and
     * stores them to disk later, so a read right after a write already sees the new value.
     */
    protected static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected static Context appContext() {
        return NookApplication.getContext();
    }

    // Provisioning and sync

    public static boolean hasDeviceProvisionedPref(Context context) {
        // contains() tells "never set" apart from "set to false", which isDeviceProvisioned cannot
        // do because its default is false.
        return prefs(context).contains(KEY_DEVICE_PROVISIONED);
    }

    public static boolean isDeviceProvisioned(Context context) {
        return prefs(context).getBoolean(KEY_DEVICE_PROVISIONED, false);
    }

    public static void setDeviceProvisioned(Context context, boolean provisioned) {
        prefs(context).edit().putBoolean(KEY_DEVICE_PROVISIONED, provisioned).apply();
    }

    /**
     * Provisioned, with an account that is signed in rather than deferred
     */
    public static boolean isAccountReady(Context context) {
        // A deferred sign-in makes the account not ready even on a provisioned device; a missing
        // deferred flag counts as not deferred.
        return isDeviceProvisioned(context) && !prefs(context).getBoolean(KEY_DEFERRED_SIGN_IN, false);
    }

    public static boolean isInitialSyncCompleted(Context context) {
        return prefs(context).getBoolean(KEY_INITIAL_SYNC_COMPLETED, false);
    }

    public static void setInitialSyncCompleted2(Context context, boolean completed) {
        prefs(context).edit().putBoolean(KEY_INITIAL_SYNC_COMPLETED, completed).apply();
    }

    public static boolean isSyncCompleted(Context context) {
        return prefs(context).getBoolean(KEY_SYNC_COMPLETED, false);
    }

    /**
     * Starts first-run setup at its root screen in a new task and finishes the calling activity
     */
    public static void restartToOobe(Context context, Activity activity, boolean waitOnIntro, boolean firstLaunch) {
        Intent intent = createOobeIntent(context);
        intent.putExtra("OOBE_WAIT_ON_INTRO", waitOnIntro);
        intent.putExtra("first_launch", firstLaunch);
        // Starting from any context, not just an activity, works because createOobeIntent adds
        // FLAG_ACTIVITY_NEW_TASK.
        context.startActivity(intent);
        // A null activity is allowed: setup is started and nothing is finished.
        if (activity != null) {
            activity.finish();
        }
    }

    public static void startAccountSetup(Context context, Activity activity, boolean waitOnIntro, boolean firstLaunch) {
        restartToOobe(context, activity, waitOnIntro, firstLaunch);
    }

    public static Intent createOobeIntent(Context context) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(context.getPackageName(), ORoot));
        // NEW_TASK together with CLEAR_TASK removes the activities already in the task that setup
        // lands in, so Back from setup does not return to the screen that sent the user there.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public static Intent createOobeIntent() {
        return createOobeIntent(appContext());
    }

    /**
     * True when the device is provisioned; otherwise first-run setup is started and the activity
     * finished. A tutorial name marks that tutorial as due once the user is back
     */
    public static boolean checkProvisionAndTutorial(Activity activity, String tutorial) {
        if (!isDeviceProvisioned(activity)) {
            // The tutorial flag is written as false before leaving, so the tutorial counts as not
            // yet shown once setup completes; for "library" the key "tutorial_shown_library"
            // becomes false.
            prefs(activity).edit().putBoolean(KEY_TUTORIAL_PREFIX + tutorial, false).apply();
            restartToOobe(activity, activity, false, false);
            return false;
        }
        return true;
    }

    // Profiles

    public static String getProfilePrefix(long profileId) {
        // Profile id 42 gives "profile_42_"; libraryOption appends an option key to this prefix.
        return "profile_" + profileId + "_";
    }

    /**
     * Same shape as the numeric overload, for an identifier already in text form: "7" gives
     * "profile_7_".
     */
    public static String getProfilePrefix(String key) {
        return "profile_" + key + "_";
    }

    public static boolean isProfileSwitchAllowed(Context context) {
        // Defaults to true: switching stays allowed until false is stored.
        return prefs(context).getBoolean(KEY_PROFILE_SWITCH_ALLOWED, true);
    }

    public static boolean isRemoveBlockedForKids(Context context) {
        // Also defaults to true when the key has never been written.
        return prefs(context).getBoolean(KEY_REMOVE_BLOCKED_FOR_KIDS, true);
    }

    // Library stacking options, per current profile in the library preferences

    private static boolean libraryOption(Context context, String key, boolean defaultValue) {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(LIBRARY_PREFERENCES, 0);
        // The current profile id is read from the default preferences, not from the library file;
        // when none is stored it is 0, giving the prefix "profile_0_".
        long profileId = prefs(context).getLong("current_profile_id", 0);
        String profileKey = getProfilePrefix(profileId) + key;
        // Lookup order is the profile key, then the unprefixed key, then the default: for profile
        // 7 and "library_enable_stack" it reads "profile_7_library_enable_stack" if stored, else
        // "library_enable_stack", else true.
        return prefs.getBoolean(profileKey, prefs.getBoolean(key, defaultValue));
    }

    public static boolean isLibraryStacksEnabled(Context context) {
        return libraryOption(context, "library_enable_stack", true);
    }

    public static boolean isShelfStacksEnabled(Context context) {
        return libraryOption(context, "library_enable_shelves_stack", false);
    }

    public static boolean isAuthorStacksEnabled(Context context) {
        return libraryOption(context, "library_enable_author_sorting", true);
    }

    public static boolean isAuthorStacksPrefEnabled(Context context) {
        // Plain alias: returns the same value as isAuthorStacksEnabled.
        return isAuthorStacksEnabled(context);
    }

    public static boolean isArchiveStacksEnabled(Context context) {
        return libraryOption(context, "archive_enable_stack", true);
    }

    public static boolean isClassicGridEnabled(Context context) {
        // Unlike the stacking options, this flag is global in the default preferences and not kept
        // per profile.
        return prefs(context).getBoolean("pref_lib_classic_grid", false);
    }

    // Sideloading and storage access

    public static boolean isPermissionMissing(Context context, String permission) {
        // From API level 33 on, this one permission is reported as not missing without asking the
        // system, so callers do not request it there.
        if (Build.VERSION.SDK_INT >= 33 && "android.permission.READ_EXTERNAL_STORAGE".equals(permission)) {
            return false;
        }
        return context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isSideloadPermissionEnabled(Context context) {
        return prefs(context).getBoolean(KEY_SIDELOAD_PERMISSION, false);
    }

    public static void setSideloadPermissionEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SIDELOAD_PERMISSION, enabled).apply();
    }

    public static boolean hasNookFolderUri(Context context) {
        // Only the presence of a stored string matters; the URI itself is not checked here.
        return prefs(context).getString(KEY_NOOK_FOLDER_URI, null) != null;
    }

    public static boolean needsNookFolderPermission(Context context) {
        // A folder grant is needed only under scoped storage; otherwise this is false whether or
        // not a URI is stored.
        return ActivityHelper.isScopedStorage() && !hasNookFolderUri(context);
    }

    public static boolean needsSdCardNookFolderPermission(Context context, String volumeName) {
        // A null volume name never needs a grant; otherwise the key is the prefix plus the volume
        // name.
        return ActivityHelper.isScopedStorage() && volumeName != null && prefs(context).getString(KEY_SDCARD_NOOK_FOLDER_URI + volumeName, null) == null;
    }

    /**
     * A mount is worth telling the user about only for a volume whose folder is not granted yet
     */
    public static boolean shouldNotifyMount(Context context, String volumeUri) {
        if (volumeUri == null) {
            return false;
        }
        // The volume name is the URI's last path segment, e.g. a URI ending in "/card1" gives
        // "card1"; a URI with no path segment gives null, and the result is false.
        String volumeName = Uri.parse(volumeUri).getLastPathSegment();
        return needsSdCardNookFolderPermission(context, volumeName);
    }

    public static void broadcastSideloadProgress(Context context, int progress) {
        Intent intent = new Intent("com.bn.nook.intent.SIDELOAD_PROGRESS");
        // Receivers get the value in the "progress" extra of this action, sent through
        // ActivityHelper's local broadcast.
        intent.putExtra("progress", progress);
        ActivityHelper.sendLocalBroadcast(context, intent);
    }

    public static boolean isMigrateSideloadedPending() {
        // Uses the application context, so it can be called without a Context; an absent key
        // counts as not pending.
        return prefs(appContext()).getBoolean(KEY_MIGRATE_SIDELOADED, false);
    }

    public static void deleteMigrateSideloadedFlag() {
        // Removing the key instead of writing false leaves it absent, which
        // isMigrateSideloadedPending also reads as not pending.
        prefs(appContext()).edit().remove(KEY_MIGRATE_SIDELOADED).apply();
    }

    // Read in store

    public static boolean hasReadInStorePref(Context context) {
        return prefs(context).contains(KEY_READ_IN_STORE);
    }

    public static void setReadInStore(Context context, boolean readInStore) {
        prefs(context).edit().putBoolean(KEY_READ_IN_STORE, readInStore).apply();
    }

    /**
     * Read in store needs the fine location permission: when it is on but the permission has
     * been taken away, it is turned off and the permission screen asks again
     */
    public static void showReadInStoreMismatchDialog(Activity activity) {
        // Nothing happens unless both hold: with read in store off, or with the permission still
        // granted, the setting is left as it is.
        if (prefs(activity).getBoolean(KEY_READ_IN_STORE, false) && isPermissionMissing(activity, "android.permission.ACCESS_FINE_LOCATION")) {
            // The setting is cleared before the permission screen opens, so it stays off unless
            // something turns it back on afterwards.
            setReadInStore(activity, false);
            Intent intent = new Intent();
            // The permission screen is addressed by class name inside this app's package, and the
            // extra asks it for fine location.
            intent.setComponent(new ComponentName(activity.getPackageName(), "com.lorvoro.app.PermissionActivity"));
            intent.putExtra("fine_location_permission", true);
            ActivityHelper.startActivitySafely(activity, intent);
        }
    }

    // Network

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, or no active network on the next check, both count as disconnected.
        if (cm == null) {
            return false;
        }
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkConnected() {
        return isNetworkConnected(appContext());
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * Never throws: no context or a failing service counts as not connected
     */
    public static boolean isNetworkConnectedSafe() {
        try {
            Context context = appContext();
            // A null application context returns false before any service is asked.
            return context != null && isNetworkConnected(context);
        } catch (RuntimeException e) {
            Log.w(TAG, "isNetworkConnectedSafe: " + e);
            return false;
        }
    }

    private static boolean isOnCellular(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as not on cellular.
        if (cm == null || cm.getActiveNetwork() == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Only the cellular transport counts; missing capabilities also count as not cellular.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * The user does not allow downloads over cellular data and the device is on cellular now
     */
    public static boolean isCellularRestricted(Context context) {
        // Both must hold: with the preference on but Wi-Fi active, nothing is restricted.
        return prefs(context).getBoolean(KEY_CELLULAR_RESTRICTED, false) && isOnCellular(context);
    }

    public static boolean isNetworkRestricted(Context context) {
        // Either restriction alone is enough.
        return isCellularRestricted(context) || isBackgroundDataRestricted();
    }

    public static boolean isBackgroundDataRestricted() {
        ConnectivityManager cm = (ConnectivityManager) appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the ENABLED status counts; the status that exempts this app from the restriction,
        // and DISABLED, both read as unrestricted.
        return cm != null && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    public static boolean isDownloadBlocked(Context context) {
        // Blocked when disconnected or restricted, e.g. connected on cellular with the cellular
        // preference on gives true.
        return !isNetworkConnected(context) || isNetworkRestricted(context);
    }

    public static boolean checkDownloadAllowed(Context context) {
        // When this returns false, a message has already been shown.
        if (isDownloadBlocked(context)) {
            showDownloadBlockedDialog(context);
            return false;
        }
        return true;
    }

    /**
     * True when connected; otherwise the user is told and false returned
     */
    public static boolean ensureNetworkOrPrompt(Context context) {
        if (isNetworkConnected(context)) {
            return true;
        }
        showConnectErrorDialog(context);
        return false;
    }

    public static void showConnectErrorDialog(Context context) {
        showMessage(context, "No network connection. Connect to Wi-Fi and try again.");
    }

    public static void showDownloadBlockedDialog(Context context) {
        // The message names the restriction when one applies and otherwise the missing connection,
        // matching the two reasons isDownloadBlocked uses.
        showMessage(context, isNetworkRestricted(context) ? "Downloads over mobile data are turned off." : "No network connection. Connect to Wi-Fi and try again.");
    }

    public static void showCellularOffDialog(Context context) {
        showMessage(context, "Downloads over mobile data are turned off.");
    }

    public static void showNetworkRestricted(Context context) {
        showMessage(context, "Background data is restricted for this app.");
    }

    private static void showMessage(Context context, String message) {
        // An AlertDialog needs an activity context for its window, so any other context gets a
        // long toast instead.
        if (context instanceof Activity) {
            new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        } else {
            android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_LONG).show();
        }
    }

    // Audio

    public static boolean hasAudioOutput(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Any output device counts here, unlike isListeningDeviceAvailable, which accepts only
        // certain types.
        return am != null && am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).length > 0;
    }

    /**
     * Tells that no device to listen on is connected, before an audiobook would play
     */
    public static com.lorvoro.view.DialogBuilder createNoAudioOutputDialog(Context context) {
        return new com.lorvoro.view.DialogBuilder.Builder(context)
                .setMessage(com.lorvoro.app.lib.R.string.no_audio_output_connected_error)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    /**
     * A device to listen on: a speaker, or wired, USB or Bluetooth headphones
     */
    public static boolean isListeningDeviceAvailable(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return false;
        }
        // The first speaker, wired, USB or A2DP device returns true; other outputs, such as an
        // earpiece or HDMI, are skipped.
        for (AudioDeviceInfo device : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            switch (device.getType()) {
                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    // Screens and dialogs

    public static boolean isAccessibilityPageFirstTime(Context context) {
        // Inverted flag: true until the page-shown key has been stored as true.
        return !prefs(context).getBoolean(KEY_ACCESSIBILITY_PAGE_SHOWN, false);
    }

    public static boolean isStatusBarSettingDisabled(Context context) {
        return prefs(context).getBoolean(KEY_STATUS_BAR_SETTING_DISABLED, false);
    }

    public static boolean isDeferredEanDisabled(Context context) {
        return prefs(context).getBoolean(KEY_DEFERRED_EAN_DISABLED, false);
    }

    public static TextView findAlertTitleView(Dialog dialog) {
        // Tries the standard title id first.
        View view = dialog.findViewById(android.R.id.title);
        if (view == null) {
            // Falls back to the framework id named "alertTitle"; getIdentifier returns 0 when no
            // such id exists, and that case is skipped.
            int id = dialog.getContext().getResources().getIdentifier("alertTitle", "id", "android");
            view = id != 0 ? dialog.findViewById(id) : null;
        }
        // Null when neither lookup finds a TextView.
        return view instanceof TextView ? (TextView) view : null;
    }

    public static String getFeedbackSubject(Context context) {
        // The version stays empty if the package lookup fails, giving e.g. "Feedback  (model,
        // Android release)" with two spaces.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getFeedbackSubject: " + e);
        }
        return "Feedback " + version + " (" + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * The name of a cloud request status code, as the cloud layer reports it in errors
     */
    public static String getCloudRequestStatusName(int status) {
        // Codes 0 to 4 have names; any other value keeps its number, e.g. 7 gives "UNKNOWN(7)".
        switch (status) {
            case 0:
                return "SUCCESS";
            case 1:
                return "FAIL";
            case 2:
                return "CANCELLED";
            case 3:
                return "TIMEOUT";
            case 4:
                return "NETWORK_ERROR";
            default:
                return "UNKNOWN(" + status + ")";
        }
    }

    // Desktop mode

    /**
     * The vendor desktop mode, read from the configuration field its framework adds
     */
    public static boolean isSamsungDesktopMode(Context context) {
        try {
            Configuration config = context.getResources().getConfiguration();
            // Both public fields are read by reflection. Desktop mode is on when the current-state
            // value equals the enabled constant. A device without these fields throws
            // NoSuchFieldException, which is caught below.
            Field enabledField = config.getClass().getField("SEM_DESKTOP_MODE_ENABLED");
            Field stateField = config.getClass().getField("semDesktopModeEnabled");
            return enabledField.getInt(config) == stateField.getInt(config);
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    public static String getDesktopModeName(Context context) {
        // Desktop mode is checked before multi-window; a context that is not an activity can only
        // give "desktop" or "standard".
        if (isSamsungDesktopMode(context)) {
            return "desktop";
        }
        if (context instanceof Activity && ((Activity) context).isInMultiWindowMode()) {
            return "multi_window";
        }
        return "standard";
    }

    // Installation and process

    public static boolean hasSplitApks() {
        String[] splits = appContext().getApplicationInfo().splitSourceDirs;
        // Null or empty means the app was installed as a single base APK.
        return splits != null && splits.length > 0;
    }

    public static String getAbiDirectoryName() {
        // Only the first, preferred ABI is examined. "x86_64" is tested before "x86" because it
        // contains "x86". Anything else that is not arm64 falls back to "armeabi-v7a".
        String abi = Build.SUPPORTED_ABIS[0];
        if (abi.contains("x86_64")) {
            return "x86_64";
        }
        if (abi.contains("x86")) {
            return "x86";
        }
        if (abi.contains("arm64")) {
            return "arm64-v8a";
        }
        return "armeabi-v7a";
    }

    /**
     * The key of this device's entry in the per-device promotion documents: the NOOK model of an
     * Avatar tablet, or null on any other device.
     */
    public static String getAvatarKey() {
        AvatarDevice device = AvatarDevice.getAvatarDevice();
        return device != null ? device.getNookModel() : null;
    }

    public static byte[] readAssetBytes(Context context, String name, boolean quiet) {
        AssetManager assets = context.getAssets();
        // try-with-resources closes both streams whether the read succeeds or throws.
        try (InputStream in = assets.open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the asset, which stops the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            if (!quiet) {
                Log.e(TAG, "readAssetBytes " + name, e);
            }
            return null;
        }
    }

    /**
     * Finishes the activity, if any, and ends this process
     */
    public static void killApp(Activity activity) {
        if (activity != null) {
            // finishAffinity finishes this activity and the ones below it in its task that share
            // its affinity; the process is killed whether or not an activity was given.
            activity.finishAffinity();
        }
        Process.killProcess(Process.myPid());
    }

    public static void killProcess(Activity activity) {
        killApp(activity);
    }

    /** Resumes a paused download, asking first over a cellular network for a large file; then runs onResumed. */
    public static void resumeDownload(Context context, String ean, com.bn.nook.model.product.Product product, Runnable onResumed) {
        // The product's file size is passed so the cellular check can judge the download's size;
        // the product must be non-null here, unlike in streamAudiobook. onResumed runs on the same
        // thread once this call returns.
        com.bn.nook.model.product.Products.resumeDownloadWithCellNetworkCheck(context, ean, product.getFileSize());
        if (onResumed != null) {
            onResumed.run();
        }
    }

    /** Plays an audiobook by streaming, without downloading it first. */
    public static void streamAudiobook(Context context, com.bn.nook.model.product.Product product) {
        if (product != null) {
            // A null product does nothing; otherwise a parcelable copy is made from it and passed
            // on.
            com.bn.nook.model.product.Products.playAudiobook(context, com.bn.nook.model.product.ParcelableProduct.copyOf(product));
        }
    }
}
