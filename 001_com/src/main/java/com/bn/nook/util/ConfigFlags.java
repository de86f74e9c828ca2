/*
 * Adds keys and accessors to the AppSettingsUtils preference helpers for one-shot work flags, sync
 * and profile state, deferred sample EANs and per-profile download options, all read and written
 * through prefs. The one-shot flags can only be read and removed here, and each reads false when
 * absent, so a caller checks one and deletes it once its work is done. Per-profile options put
 * getProfilePrefix in front of their key, so each profile keeps its own value. A few helpers reach
 * beyond preferences: the provisioning restart, the dialog theme, the network type, the install
 * location, the sample import receiver's enabled state and the product launch.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.lorvoro.app.lib.R;

import java.util.HashSet;
import java.util.Set;

/**
 * The app settings of AppSettingsUtils, with the one-shot work flags that the sideload scanner
 * and library set and clear, the deferred sample EANs, and per-profile download options
 */
public class ConfigFlags extends AppSettingsUtils {
    /**
     * These strings are the stored preference keys, so renaming one makes existing installs lose
     * the value saved under the old name.
     */
    private static final String KEY_FORCE_SCAN = "flag_force_scan";
    private static final String KEY_INSERT_SIDELOADED = "flag_insert_sideloaded";
    private static final String KEY_REQUERY_SIDELOAD = "flag_requery_sideload";
    private static final String KEY_MANAGE_SHELF = "flag_manage_shelf";
    private static final String KEY_FIX_CHILD_SIDELOADED = "flag_fix_child_sideloaded";
    private static final String KEY_FULLY_SYNCED = "has_been_fully_synced";
    private static final String KEY_PROFILE_ID_SWITCHED = "profile_id_switched";
    private static final String KEY_DEFERRED_SAMPLE_EANS = "deferred_sample_eans";
    private static final String KEY_IMPORT_DEFERRED_SAMPLES = "import_deferred_samples";
    private static final String KEY_EPUB_DOWNLOADS = "epub_downloads_enabled";
    private static final String KEY_PDF_DOWNLOADS = "pdf_downloads_enabled";
    private static final String KEY_PENDING_LAUNCH = "pending_launch";
    /**
     * The receiver's full class name, paired with this app's own package name to address the
     * component.
     */
    private static final String IMPORT_DEFERRED_SAMPLE_RECEIVER = "com.lorvoro.app.ImportDeferredSampleReceiver";

    private ConfigFlags() {
    }

    // One-shot flags

    private static boolean hasFlag(String key) {
        // A flag that was never set reads false, the same as one removed by deleteFlag.
        return prefs(appContext()).getBoolean(key, false);
    }

    private static void deleteFlag(String key) {
        // Removing the key, rather than storing false, leaves the store as if the flag had never
        // been set.
        prefs(appContext()).edit().remove(key).apply();
    }

    /**
     * Each has/delete pair works on one key, and nothing in this class sets these flags.
     */
    public static boolean hasForceScanFlag() {
        return hasFlag(KEY_FORCE_SCAN);
    }

    public static void deleteForceScanFlag() {
        deleteFlag(KEY_FORCE_SCAN);
    }

    public static boolean hasInsertSideloadedFlag() {
        return hasFlag(KEY_INSERT_SIDELOADED);
    }

    public static void deleteInsertSideloadedFlag() {
        deleteFlag(KEY_INSERT_SIDELOADED);
    }

    public static boolean hasRequerySideloadFlag() {
        return hasFlag(KEY_REQUERY_SIDELOAD);
    }

    public static void deleteRequerySideloadFlag() {
        deleteFlag(KEY_REQUERY_SIDELOAD);
    }

    public static boolean hasManageShelfFlag() {
        return hasFlag(KEY_MANAGE_SHELF);
    }

    public static void deleteManageShelfFlag() {
        deleteFlag(KEY_MANAGE_SHELF);
    }

    public static boolean hasFixChildSideloadedFlag() {
        return hasFlag(KEY_FIX_CHILD_SIDELOADED);
    }

    public static void deleteFixChildSideloadedFlag() {
        deleteFlag(KEY_FIX_CHILD_SIDELOADED);
    }

    // Sync and profiles

    public static boolean hasBeenFullySynced(Context context) {
        return prefs(context).getBoolean(KEY_FULLY_SYNCED, false);
    }

    public static void setHasBeenFullySynced(Context context, boolean synced) {
        prefs(context).edit().putBoolean(KEY_FULLY_SYNCED, synced).apply();
    }

    public static void setProfileIdSwitched(Context context, boolean switched) {
        prefs(context).edit().putBoolean(KEY_PROFILE_ID_SWITCHED, switched).apply();
    }

    /**
     * This is the same prefix that the per-profile download options below put in front of their
     * keys.
     */
    public static String getProfilePrefKey(long profileId) {
        return getProfilePrefix(profileId);
    }

    /**
     * Sends an unprovisioned device to first-run setup; true when it is provisioned
     */
    public static boolean restartIfNotProvisioned(Context context, Activity activity, boolean waitOnIntro) {
        if (isDeviceProvisioned(context)) {
            return true;
        }
        // The last argument is true only when no provisioned preference is stored at all. The
        // false return tells the caller that the device was sent to setup.
        restartToOobe(context, activity, waitOnIntro, !hasDeviceProvisionedPref(context));
        return false;
    }

    /**
     * Shows the activity as a dialog over the screen below it, see-through around the dialog when
     * translucent; applied before the activity's window is created
     */
    public static void applyDialogTheme(Context context, Activity activity, boolean translucent) {
        activity.setTheme(translucent ? R.style.Theme_Dialog_Translucent : R.style.Theme_Nook_Paper_Dialog);
    }

    /**
     * Keeps the launch to resume after a restart; null clears it
     */
    public static void setPendingLaunch(String launch) {
        prefs(appContext()).edit().putString(KEY_PENDING_LAUNCH, launch).apply();
    }

    // Settings and state that the feedback report lists

    /**
     * How the device is connected: WIFI, CELLULAR, ETHERNET, OTHER or NONE
     */
    public static String getNetworkStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and a missing active network both leave caps null, and so
        // both give NONE.
        NetworkCapabilities caps = cm == null || cm.getActiveNetwork() == null ? null
                : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return "NONE";
        }
        // Transports are tested in this order, so a network that reports both Wi-Fi and cellular
        // is reported as WIFI. Any other transport falls through to OTHER.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "WIFI";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "CELLULAR";
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ETHERNET";
        }
        return "OTHER";
    }

    /**
     * The reader's own accessibility setting
     */
    public static boolean isReaderAccessibilityEnabled(Context context) {
        return prefs(context).getBoolean("pref_accessibility", false);
    }

    /**
     * Downloads over mobile data are allowed unless the user turned them off
     */
    public static boolean isCellularDownloadEnabled(Context context) {
        // The stored value means restricted, so it is inverted: an absent key or false gives true.
        return !prefs(context).getBoolean(KEY_CELLULAR_RESTRICTED, false);
    }

    /**
     * Where the app is installed: "SD card" or "Internal"
     */
    public static String getInstallLocation(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Only the FLAG_EXTERNAL_STORAGE bit is tested. Flags holding just that bit give SD card,
        // and flags of 0 give Internal.
        return (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0 ? "SD card" : "Internal";
    }

    public static boolean isRemovalBlocked(Context context) {
        return isRemoveBlockedForKids(context);
    }

    public static boolean isReadInStoreEnabled(Context context) {
        return prefs(context).getBoolean(KEY_READ_IN_STORE, false);
    }

    // Deferred samples, kept until the import has taken them

    public static Set<String> getDeferredSampleEans(Context context) {
        // Returns a new set on each call, so changing it touches nothing stored until
        // setDeferredSampleEans runs. A missing key gives an empty set.
        return new HashSet<>(prefs(context).getStringSet(KEY_DEFERRED_SAMPLE_EANS, new HashSet<>()));
    }

    public static void setDeferredSampleEans(Context context, Set<String> eans) {
        // The set is copied before storing, so later changes to the caller's set never reach the
        // saved value.
        prefs(context).edit().putStringSet(KEY_DEFERRED_SAMPLE_EANS, new HashSet<>(eans)).apply();
    }

    /**
     * Reads, adds and writes back in three steps. Adding an EAN that is already present leaves the
     * stored set unchanged, because a set drops duplicates.
     */
    public static void addDeferredSampleEan(Context context, String ean) {
        Set<String> eans = getDeferredSampleEans(context);
        eans.add(ean);
        setDeferredSampleEans(context, eans);
    }

    public static boolean isImportDeferredSamples(Context context) {
        return prefs(context).getBoolean(KEY_IMPORT_DEFERRED_SAMPLES, false);
    }

    public static void setImportDeferredSamples(Context context, boolean importSamples) {
        prefs(context).edit().putBoolean(KEY_IMPORT_DEFERRED_SAMPLES, importSamples).apply();
    }

    public static void setImportDeferredSampleReceiverEnabled(Context context, boolean enabled) {
        ComponentName receiver = new ComponentName(context.getPackageName(), IMPORT_DEFERRED_SAMPLE_RECEIVER);
        // DONT_KILL_APP keeps the running process alive while the receiver's state changes. The
        // setting stays in place across restarts until it is changed again.
        context.getPackageManager().setComponentEnabledSetting(receiver, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    // Per-profile download options, stored as the strings the settings screen writes

    public static boolean getEpubDownloadsEnabled(Context context, long profileId) {
        // The value is stored as a string. parseBoolean gives true only for "true" in any letter
        // case, so a missing key, "false" or any other text gives false.
        return Boolean.parseBoolean(prefs(context).getString(getProfilePrefix(profileId) + KEY_EPUB_DOWNLOADS, "false"));
    }

    /**
     * The string is stored as given, without checks. Only text that parseBoolean reads as true
     * turns the option on.
     */
    public static void setEpubDownloadsEnabled(Context context, long profileId, String enabled) {
        prefs(context).edit().putString(getProfilePrefix(profileId) + KEY_EPUB_DOWNLOADS, enabled).apply();
    }

    public static boolean isPdfDownloadsEnabledSetting(Context context, long profileId) {
        return Boolean.parseBoolean(prefs(context).getString(getProfilePrefix(profileId) + KEY_PDF_DOWNLOADS, "false"));
    }

    public static void setPdfDownloadsEnabled(Context context, long profileId, String enabled) {
        prefs(context).edit().putString(getProfilePrefix(profileId) + KEY_PDF_DOWNLOADS, enabled).apply();
    }

    /**
     * Opens the product (the one of the EAN when none is given) as LaunchUtils.launchProductWithOptions
     * does, then tells the listener.
     */
    public static void openProductWithListener(Context context, String ean, com.bn.nook.model.product.Product product, Runnable listener) {
        // When no product is given, a locker product is built from the EAN and launched instead.
        LaunchUtils.launchProductWithOptions(context,
                product != null ? product : com.bn.nook.model.product.Products.newParcelableLockerProduct(context, ean), null);
        // The listener runs on the same thread, right after the launch call returns.
        if (listener != null) {
            listener.run();
        }
    }
}
