package com.bn.nook.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.ProductHelper;
import com.bn.nook.model.product.Products;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.Locale;

/**
 * System-level helpers: provisioning and sign-in state, sending the user to first-run setup,
 * connectivity, library stacking options, upgrade markers, native libraries and ending the process
 */
public final class SystemUtils {
    private static final String TAG = "SystemUtils";
    public static final String IS_USER_LOGGED_IN = "is_user_logged_in";

    private static final String KEY_USER_UPGRADE_TO_40 = "user_upgrade_to_40";
    private static final String KEY_USER_UPGRADE_WELCOME_SHOWN = "user_upgrade_welcome_shown";
    private static final String KEY_CLEAN_UP_SHOP_PRODUCT = "clean_up_shop_product_timestamp";
    private static final String KEY_CURSOR_QUERY_ROW_LIMIT = "cursor_query_row_limit";
    private static final String KEY_OOBE_HAS_RUN = "oobe_has_run";
    private static final String KEY_LAST_WEB_REFRESH = "last_web_refresh";
    private static final String KEY_WEB_REFRESH_DISABLED = "web_refresh_disabled";
    private static final String KEY_SDCARD_INSERTED = "sdcard_inserted";
    private static final String KEY_LIBRARY_MULTI_CATEGORIES = "library_multi_categories";
    private static final int DEFAULT_CURSOR_ROW_LIMIT = 1000;
    private static final long WEB_REFRESH_PERIOD = 24L * 60 * 60 * 1000;

    private SystemUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A screen that a home-screen widget opened (its intent carries the widget extra) reports the
     * widget's use
     */
    public static void checkRedirected(Activity activity, LocalyticsUtils.WidgetType widgetType) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.hasExtra(LocalyticsUtils.libraryIntentExtraKey)) {
            LocalyticsUtils.reportWidgetViewed(widgetType, LocalyticsUtils.WidgetAction.OPEN, null);
        }
    }

    /**
     * A screen that opens by itself (from the drawer, a widget or a link): first-run setup comes
     * first if it has never run; the module's opening is noted for crash reports
     */
    public static void initActivity(Activity activity, String moduleName) {
        CrashTracker.leaveBreadcrumb(moduleName + " opened");
        startOobeIfOobeHasNeverRun(activity, activity, false);
    }

    // Provisioning and sign-in

    /**
     * Written by first-run setup when it finishes (true) or is abandoned (false); a provisioned
     * device without deferred sign-in has a signed-in user. Provisioning is announced on
     * com.lorvoro.action.PROVISIONED, which starts the initial sync.
     */
    public static void setProvision(Context context, boolean provisioned) {
        prefs(context).edit().putBoolean(AppSettingsUtils.KEY_DEVICE_PROVISIONED, provisioned).putBoolean(KEY_OOBE_HAS_RUN, true).apply();
        if (provisioned) {
            com.lorvoro.util.AndroidUtils.sendBroadcastForO(context, new Intent("com.lorvoro.action.PROVISIONED"));
        }
    }

    public static boolean isProvisioned(Context context) {
        return AppSettingsUtils.isDeviceProvisioned(context);
    }

    public static boolean isProvisionedDueToSignIn(Context context) {
        return isProvisioned(context) && !prefs(context).getBoolean(AppSettingsUtils.KEY_DEFERRED_SIGN_IN, false);
    }

    public static boolean isProvisionedDueToDeferredSignIn(Context context) {
        return isProvisioned(context) && prefs(context).getBoolean(AppSettingsUtils.KEY_DEFERRED_SIGN_IN, false);
    }

    /**
     * The address of a promotion document that an account names, in the document service's promo
     * folder
     */
    public static String getProductNamePromoUrl(Context context, String fileName) {
        return "https://www.ereader.example/services/cms/doc/promo/" + fileName;
    }

    /**
     * The country of residence for a deferred sign-in: the device's country
     */
    public static String getCorToBeUsedForDeferredSignIn(Context context) {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        return country.isEmpty() ? Locale.getDefault().getCountry() : country;
    }

    public static boolean isInitialSyncCompleted(Context context) {
        return AppSettingsUtils.isInitialSyncCompleted(context);
    }

    public static void setImportDeferredSamples(Context context, boolean importSamples) {
        ConfigFlags.setImportDeferredSamples(context, importSamples);
    }

    public static void startOobe(Context context, Activity activity, boolean waitOnIntro, boolean firstLaunch) {
        AppSettingsUtils.restartToOobe(context, activity, waitOnIntro, firstLaunch);
    }

    public static boolean startOobeIfNecessary(Context context, Activity activity, boolean waitOnIntro) {
        return ConfigFlags.restartIfNotProvisioned(context, activity, waitOnIntro);
    }

    /**
     * True when first-run setup was started, i.e. no user is signed in
     */
    public static boolean startOobeIfNotSignedIn(Context context, Activity activity, boolean waitOnIntro) {
        if (isProvisionedDueToSignIn(context)) {
            return false;
        }
        startOobe(context, activity, waitOnIntro, !AppSettingsUtils.hasDeviceProvisionedPref(context));
        return true;
    }

    public static boolean startOobeIfOobeHasNeverRun(Context context, Activity activity, boolean waitOnIntro) {
        if (prefs(context).getBoolean(KEY_OOBE_HAS_RUN, false) || AppSettingsUtils.hasDeviceProvisionedPref(context)) {
            return false;
        }
        startOobe(context, activity, waitOnIntro, true);
        return true;
    }

    /**
     * Sign-in that a purchase needs: first-run setup carries the EAN and comes back to it
     */
    public static void startOobeWithEan(Context context, Activity activity, boolean waitOnIntro, String ean) {
        Intent intent = AppSettingsUtils.createOobeIntent(context);
        intent.putExtra("OOBE_WAIT_ON_INTRO", waitOnIntro);
        intent.putExtra("ean", ean);
        context.startActivity(intent);
        if (activity != null) {
            activity.finish();
        }
    }

    public static boolean isProfileSwitchable(Context context) {
        return isProvisionedDueToSignIn(context) && AppSettingsUtils.isProfileSwitchAllowed(context);
    }

    public static boolean isShowGeneralTabInSettings(Context context) {
        return !ActivityHelper.isLargeScreen();
    }

    // Connectivity

    public static boolean isConnected(Context context) {
        return AppSettingsUtils.isNetworkConnected(context);
    }

    public static boolean isConnected() {
        return AppSettingsUtils.isNetworkConnected();
    }

    public static boolean isConnectedNoThrowable() {
        return AppSettingsUtils.isNetworkConnectedSafe();
    }

    /**
     * Connected, or else the system's connection settings are offered
     */
    public static boolean isConnectedHandleReconnect(Context context) {
        if (isConnected(context)) {
            return true;
        }
        ActivityHelper.startActivitySafely(context, new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
        return false;
    }

    public static boolean isNotAllowCellularNow(Context context) {
        return AppSettingsUtils.isCellularRestricted(context);
    }

    public static void launchNotAllowCellularDialog(Context context) {
        AppSettingsUtils.showCellularOffDialog(context);
    }

    /** Downloads a title as the library does, asking first when a large file would come over cellular. */
    public static void checkConnectivityAndRequestDownload(Context context, String ean, Product product) {
        Products.triggerDownloadWithUserConfirm(context, ean, product);
    }

    /** The same, with the place for the title's file, which ProductHelper's form hands on. */
    public static void checkConnectivityAndRequestDownload(Context context, String ean, Product product, String path) {
        ProductHelper.triggerDownloadWithUserConfirm(context, ean, product, path, null);
    }

    public static boolean isMarshmallowAndPermissionDenied(Context context, String permission) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AppSettingsUtils.isPermissionMissing(context, permission);
    }

    // Library options

    public static boolean isLibraryStackEnabled(Context context) {
        return AppSettingsUtils.isLibraryStacksEnabled(context);
    }

    public static boolean isShelfStackEnabled(Context context) {
        return AppSettingsUtils.isShelfStacksEnabled(context);
    }

    public static boolean isAuthorStackEnabled(Context context) {
        return AppSettingsUtils.isAuthorStacksEnabled(context);
    }

    public static boolean isArchiveStackEnabled(Context context) {
        return AppSettingsUtils.isArchiveStacksEnabled(context);
    }

    public static boolean isArchiveAuthorStackEnabled(Context context) {
        return isArchiveStackEnabled(context) && isAuthorStackEnabled(context);
    }

    public static boolean isLibraryClassicGridEnabled(Context context) {
        return AppSettingsUtils.isClassicGridEnabled(context);
    }

    public static boolean isLibraryMultiCategoriesMode(Context context) {
        return prefs(context).getBoolean(KEY_LIBRARY_MULTI_CATEGORIES, false);
    }

    // Upgrade markers and periodic clean-up

    public static boolean isUserUpgradeTo40(Context context) {
        return prefs(context).getBoolean(KEY_USER_UPGRADE_TO_40, false);
    }

    public static void setUserUpgradeTo40(Context context) {
        prefs(context).edit().putBoolean(KEY_USER_UPGRADE_TO_40, true).apply();
    }

    public static boolean isUserUpgradeWelcomeShown(Context context) {
        return prefs(context).getBoolean(KEY_USER_UPGRADE_WELCOME_SHOWN, false);
    }

    public static void setUserUpgradeWelcomeShown(Context context) {
        prefs(context).edit().putBoolean(KEY_USER_UPGRADE_WELCOME_SHOWN, true).apply();
    }

    /**
     * When the shop products were last cleaned up; 0 before the first clean-up, so it runs then
     */
    public static long getCleanUpShopProductTimestamp(Context context, long timeNow) {
        return prefs(context).getLong(KEY_CLEAN_UP_SHOP_PRODUCT, 0);
    }

    public static void setCleanUpShopProductCompleted(Context context, long timeNow) {
        prefs(context).edit().putLong(KEY_CLEAN_UP_SHOP_PRODUCT, timeNow).apply();
    }

    public static int getCursorWindowLimit(Context context) {
        return prefs(context).getInt(KEY_CURSOR_QUERY_ROW_LIMIT, DEFAULT_CURSOR_ROW_LIMIT);
    }

    public static void setCursorQueryRowLimit(Context context, int limit) {
        prefs(context).edit().putInt(KEY_CURSOR_QUERY_ROW_LIMIT, limit).apply();
    }

    // Web content

    public static boolean isWebRefreshDisabled(Context context) {
        return prefs(context).getBoolean(KEY_WEB_REFRESH_DISABLED, false);
    }

    /**
     * Web content is refreshed once a day; asking marks it refreshed
     */
    public static boolean shouldRefreshWebContent(Context context) {
        long now = System.currentTimeMillis();
        long last = prefs(context).getLong(KEY_LAST_WEB_REFRESH, 0);
        if (now - last >= WEB_REFRESH_PERIOD) {
            prefs(context).edit().putLong(KEY_LAST_WEB_REFRESH, now).apply();
            return true;
        }
        return false;
    }

    public static boolean isResumeRefreshNeeded(Context context) {
        return !isWebRefreshDisabled(context) && shouldRefreshWebContent(context);
    }

    public static void setWebContentsDebuggingEnabled(boolean enabled) {
        WebView.setWebContentsDebuggingEnabled(enabled);
    }

    // Devices and storage

    public static boolean samsungDeXEnable(Context context) {
        return AppSettingsUtils.isSamsungDesktopMode(context);
    }

    /**
     * True once for each newly inserted card: the first call after insertion marks it seen
     */
    public static boolean isSDCardFirstInserted(Context context) {
        if (prefs(context).getBoolean(KEY_SDCARD_INSERTED, false)) {
            return false;
        }
        prefs(context).edit().putBoolean(KEY_SDCARD_INSERTED, true).apply();
        return true;
    }

    public static byte[] getAssetsFileAsBytes(Context context, String name, boolean quiet) {
        return AppSettingsUtils.readAssetBytes(context, name, quiet);
    }

    public static View getDialogTitleView(Dialog dialog) {
        return AppSettingsUtils.findAlertTitleView(dialog);
    }

    // Process and native code

    public static void loadLibrary(String name) {
        System.loadLibrary(name);
    }

    /**
     * Ends this process at once
     */
    public static void selbstmord(String reason) {
        Log.w(TAG, "selbstmord: " + reason);
        Process.killProcess(Process.myPid());
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
