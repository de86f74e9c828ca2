/*
 * Boots the app process and serves as its shared service hub. attachBaseContext installs MultiDex
 * and the feature flags, and in the main process a crash handler. onCreate then sets up
 * preferences, analytics, folders, sub-applications, workers and background fetches, most of it
 * only in the main process. Static getters give the rest of the app the context, file paths,
 * executors and feature checks, so they return null or false until attachBaseContext and
 * createFolders have run. An activity-lifecycle listener counts starts and stops to track
 * foreground state and runs per-screen checks, while bundled web projects and native runtime
 * libraries are unpacked when a newer copy ships.
 */
package com.bn.nook.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import config.SyncAction;
import config.AppConfig;
import com.lorvoro.lib.nookcore.app.DefaultNookCoreContext;
import device.DeviceSetup;
import com.bn.nook.util.device.DeviceProvider;
import identity.UniqueIdGenerator;
import media.DownloadQueue;
import media.MediaType;
import app.model.ProfileHelper;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;
import app.provider.NativeReaderApi;
import app.reader.ReaderModule;
import app.reader.ReaderRepository;
import com.lorvoro.app.lib.R;
import services.ServiceInitializer;
import app.settings.UpgradePrefs;
import sideload.SideloadManager;
import startup.AppInitializer;
import app.sync2.SyncDataStore;

import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.essentials.RemoteConfigurationShopController;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.cloud.sync.SyncManager;
import com.bn.nook.core.Constants;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.BackgroundChecker;
import com.bn.nook.util.BreadcrumbHelper;
import com.bn.nook.util.ClearNookDataActivity;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.CrashTrackerManager;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.ForegroundSessionHelper;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LoginAgainHelper;
import com.bn.nook.util.SharedPreferenceHelper;
import com.bn.nook.util.StatusBarPrefs;
import com.bn.nook.util.VersionComparer;
import com.bn.nook.widget.WidgetController;
import com.draverel.util.AdobeReaderEngine;
import com.lorvoro.app.AccountHelper;
import com.lorvoro.app.ua.UaUtils;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.bnaudiobooksdk.AudiobookSdk;
import com.lorvoro.bnaudiobooksdk.AudiobookSdkConfig;
import com.lorvoro.cloudcall.GetAllCategoryRequestExecutor;
import com.lorvoro.encore.D;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.productview.CoverRenderer;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.AnalyticsManager;
import com.lorvoro.usage.AnalyticsUtils;
import com.lorvoro.usage.MediaDrmIdDescription;
import com.lorvoro.util.IOUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Implements NookCoreContext.Getter so the static getNookCoreContext(Context) can reach
 * mNookCoreContext through the application context, and Configuration.Provider so WorkManager,
 * when it initialises on demand, takes its configuration from getWorkManagerConfiguration.
 */
public class NookApplication extends MultiDexApplication implements NookCoreContext.Getter, Configuration.Provider {
    private static final String ACCOUNT_PREFERENCES_FILE_NAME = "shop_preferences.data";
    /**
     * Version marker written under AIR_RUNTIME_VER_KEY once the runtime libraries have been
     * extracted; both extract methods skip their work when the stored value equals it.
     */
    private static final String AIR_RUNTIME_VER = "v33.0.2.338";
    private static final String AIR_RUNTIME_VER_KEY = "app_bundle_air_runtime_ver";
    /**
     * The native libraries copied out of an APK by extractAIRFromPreinstalledApk and
     * extractAIRInAppBundle; libCore.so among them is the file checked afterwards to decide
     * whether the extraction succeeded.
     */
    private static final String[] AIR_RUNTIME_LIBRARIES = new String[]{"libCore.so", "libstagefright_froyo.so", "libstagefright_honeycomb.so", "libstlport_shared.so", "libysshared.so"};
    private static final String APK_FILE_EXTENSION = ".apk";
    private static final String CA_BUNDLE = "ca-bundle.crt";
    public static final String DEBUG_TOOL_PREF = "debug_tool_pref";
    public static final String EASTER_EGG_SWITCH = "enable_diagnostics_switch";
    private static final String ENV_FILE = ".env";
    private static final String EPD_LOGIN_PROJECT_NAME = "epdlogin";
    public static final String EPIB_FOLDER = "/epib";
    public static final String EPIB_LAUNCH_LOG_FILE_PATH = "/epib/logs/epib_open_history.log";
    public static final String EPIB_LOG_PATH = "/epib/logs";
    private static final String LIB_CORE_SHARED_LIB_NAME = "libCore.so";
    public static final String LIB_FOLDER = "/lib";
    private static final String LIB_STAGE_FRIGHT_FROYO_LIB_NAME = "libstagefright_froyo.so";
    private static final String LIB_STAGE_FRIGHT_HONEYCOMB_LIB_NAME = "libstagefright_honeycomb.so";
    private static final String LIB_STLPORT_LIB_NAME = "libstlport_shared.so";
    private static final String LIB_YSSHARED_LIB_NAME = "libysshared.so";
    private static final String LOGIN_FOLDER = "EpdLogin";
    public static final String PREINSTALLED_APK_PATH = "/system/priv-app/bnereader.apk";
    private static final String PREINSTALL_AVATAR_NOOK_APP_NAME = "NookApp";
    private static final String PRIVATE_APP_PATH = "/system/priv-app/";
    private static final String SHOP_FOLDER = "Shop";
    private static final String SHOP_PROJECT_NAME = "zoidberg";
    /**
     * Evaluated once at class initialisation: devices with a sparse disk use the fixed
     * /storage/spsd/ root, others the external storage directory; getAdobeDigitalPath builds on it
     * when feature 47 is on.
     */
    private static final String SPARSE_DISK_PATH = !EpdUtils.hasSparseDisk() ? Environment.getExternalStorageDirectory().getPath() : "/storage/spsd/";
    private static final String SYSTEM_APP_PATH = "/system/app/";
    private static final String TAG = "NookApp";
    private static final String TCE_STATE_CRITICAL = "critical";
    /**
     * Sysfs file read by checkScreenFreezes; content of exactly underrun triggers the error report
     * and the reboot.
     */
    private static final String TCE_STATE_PATH = "/sys/class/graphics/fb0/tce_state";
    private static final String TCE_STATE_UNDERRUN = "underrun";
    /**
     * Preference counter of underruns, raised before each reboot and logged from onCreate on the
     * next start.
     */
    private static final String TCE_UNDER_RUN_COUNT_KEY = "tce_under_run_key";
    private static final String TEMP_FOLDER = "temp";
    private static final boolean WEBVIEW_TIMERS_WORKAROUND_ENABLED = true;
    private static Application sApplication = null;
    /**
     * Holds the base context from attachBaseContext until onCreate replaces it with the
     * application context; most static helpers dereference it, so they need attachBaseContext to
     * have run.
     */
    private static Context sContext = null;
    /**
     * Created in attachBaseContext; while it is null hasFeature answers false and
     * setFeatureEnabled does nothing.
     */
    private static FeatureManager mFeatureManager = null;
    private static List<Object> sPDPBackgroundList = null;
    /**
     * Absolute files directory of the main package context, set only by createFolders; string
     * paths built from it before then begin with the text null.
     */
    private static String sMainFilePath = null;
    /**
     * Wall-clock time of onCreate, used by onTrimMemory to ignore memory pressure in the first
     * minute after launch.
     */
    private static long sAppLaunchTime = 0;

    /**
     * Written by the lifecycle callbacks when the first activity starts and when the last started
     * one stops.
     */
    private static boolean sIsAppInForeground = false;
    /**
     * Set by clearApplicationData and not reset anywhere in this class, so once a wipe starts the
     * crash handler treats SQLite errors as expected for the rest of the process.
     */
    private static boolean sClearApplicationData = false;
    /**
     * Each of these pools is created on the first call to its getter and kept for the life of the
     * process.
     */
    private static ExecutorService sHighPriorityExecutor = null;
    private static ExecutorService sRequestExecutor = null;
    private static ExecutorService sUiExecutor = null;
    private static ExecutorService sDataExecutor = null;
    /**
     * A single thread created eagerly, so unzip jobs queued by unZipShopToFilesFolder run one at a
     * time in submission order and never overlap.
     */
    private static final ExecutorService sUnzipExecutor = Executors.newSingleThreadExecutor();

    /**
     * Contract for the sub-application classes that createSubApps instantiates by name: onCreate
     * receives this Application once, and destroySubApps later calls onDestroy.
     */
    public interface SubApp {
        void onCreate(Application application);

        void onDestroy();
    }

    /**
     * Process-wide uncaught exception handler installed in attachBaseContext for the main process.
     * It drops exceptions during a data wipe or when the device exception filter is on, kills the
     * app on an asset NullPointerException, wipes data or requests a factory reset for corrupt
     * databases, exits on full or failing storage, and passes everything else on.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * Read when the class is first initialised, which is the new CrashHandler() in
         * attachBaseContext just before installation, so it holds the handler that was in place
         * before and receives every exception not handled here.
         */
        private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        private CrashHandler() {
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            String message;
            // While clearApplicationData deletes databases, SQLite errors thrown directly or
            // wrapped as the cause of a RuntimeException are logged and swallowed; any other
            // exception leaves a breadcrumb and continues through the checks below.
            if (NookApplication.isClearingApplicationData()) {
                if ((!(ex instanceof RuntimeException) || !(ex.getCause() instanceof SQLiteException)) && !(ex instanceof SQLiteException)) {
                    CrashTracker.leaveBreadcrumb("uncaughtException when clearApplicationData");
                } else {
                    Log.e("NookApp", "uncaughtException: " + ex);
                    return;
                }
            }
            // On e-paper devices with the exception filter enabled, every remaining exception is
            // only logged and never reaches the default handler.
            if (EpdUtils.isEpdDevice() && EpdUtils.isExceptionFilterEnabled()) {
                Log.e("NookApp", "FilterUncaughtExceptionHandler.uncaughtException", ex);
                return;
            }
            // Matches a NullPointerException wrapped as the cause whose message names
            // Resources.getAssets and a null object reference; the app is killed quietly instead
            // of going through the default crash path.
            if ((ex.getCause() instanceof NullPointerException) && !TextUtils.isEmpty((message = ex.getCause().getMessage())) && message.contains("Resources.getAssets") && message.contains("null object reference")) {
                AppSettingsUtils.killApp(null);
            } else if (NookApplication.isDatabaseCorruptedOrMissing(ex)) {
                // E-paper devices ask for a factory reset through a local broadcast; other devices
                // set the login-again flag, wipe the app data and kill the process, so the next
                // launch starts signed out.
                if (EpdUtils.isEpdDevice()) {
                    ActivityHelper.sendLocalBroadcast(NookApplication.getMainContext(), new Intent("com.lorvoro.action.FACTORY_RESET"));
                } else {
                    LoginAgainHelper.setLoginAgain(true);
                    NookApplication.clearApplicationData();
                    AppSettingsUtils.killApp(null);
                }
            } else if (NookApplication.isSQLiteFullOrDiskIO(ex)) {
                AppSettingsUtils.killApp(null);
                System.exit(0);
            } else {
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * True for SQLiteCantOpenDatabaseException or SQLiteDatabaseCorruptException, thrown directly
     * or as the cause of a RuntimeException, and also for any other SQLiteException in either form
     * while DeviceUtils.isLowOnSpace reports false.
     */
    private static boolean isDatabaseCorruptedOrMissingException(Throwable throwable) {
        return (((throwable instanceof RuntimeException) && (throwable.getCause() instanceof SQLiteCantOpenDatabaseException)) || (throwable instanceof SQLiteCantOpenDatabaseException)) || (((throwable instanceof RuntimeException) && (throwable.getCause() instanceof SQLiteDatabaseCorruptException)) || (throwable instanceof SQLiteDatabaseCorruptException) || ((((throwable instanceof RuntimeException) && (throwable.getCause() instanceof SQLiteException)) || (throwable instanceof SQLiteException)) && !DeviceUtils.isLowOnSpace()));
    }

    /**
     * True for SQLiteFullException directly or wrapped, for any RuntimeException whose cause is a
     * SQLiteException whatever the free space, and for a bare SQLiteException only while the
     * device is low on space.
     */
    private static boolean isSQLiteFullException(Throwable throwable) {
        return (((throwable instanceof RuntimeException) && (throwable.getCause() instanceof SQLiteFullException)) || (throwable instanceof SQLiteFullException)) || (((throwable instanceof RuntimeException) && (throwable.getCause() instanceof SQLiteException)) || ((throwable instanceof SQLiteException) && DeviceUtils.isLowOnSpace()));
    }

    /**
     * Adds SQLiteDiskIOException, direct or as the cause of a RuntimeException, to the
     * full-storage cases.
     */
    private static boolean isSQLiteFullOrDiskIOException(Throwable throwable) {
        return isSQLiteFullException(throwable) || ((throwable instanceof RuntimeException) && (throwable.getCause() instanceof SQLiteDiskIOException)) || (throwable instanceof SQLiteDiskIOException);
    }

    static boolean isDatabaseCorruptedOrMissing(Throwable throwable) {
        return isDatabaseCorruptedOrMissingException(throwable);
    }

    static boolean isSQLiteFullOrDiskIO(Throwable throwable) {
        return isSQLiteFullOrDiskIOException(throwable);
    }

    /**
     * Returns true when the bundled zip in the asset folder carries a higher version than the
     * installed .env file. The text after the first equals sign in .env is the installed version;
     * the zip version is the last dash-separated piece of the first asset name once .zip is
     * removed. For example name-2.4.1.zip yields 2.4.1, and an installed 2.3.0 compares lower,
     * giving true.
     */
    private boolean isZipVersionNewer(AssetManager assetManager, String filePath, String zipFolder) {
        Log.d("NookApp", "isZipVersionNewer: check current Version for " + filePath);
        try {
            // A missing or unreadable .env throws here and ends in the catch, so on a fresh
            // install this answers true and the zip gets extracted.
            String oldVersion = IOUtils.readFile(filePath).split("=")[1].trim();
            String zipFileName = "";
            String[] zipFileList = assetManager.list(zipFolder);
            if (zipFileList != null && zipFileList.length > 0) {
                zipFileName = zipFileList[0];
            }
            String[] zipVersion = zipFileName.replaceAll(".zip", "").split("-");
            String zipVersion0 = "";
            if (zipVersion.length > 0) {
                zipVersion0 = zipVersion[zipVersion.length - 1];
            }
            Log.d("NookApp", "Current version: " + oldVersion + ", zip version: " + zipVersion0);
            // Only a strictly lower installed version counts as older; equal versions return false
            // and nothing is unpacked.
            boolean result = VersionComparer.compare(oldVersion, zipVersion0) < 0;
            return result;
        } catch (Exception ex) {
            Log.d("NookApp", "isZipVersionNewer: compare " + filePath + " and " + zipFolder + ": ", ex);
        }
        // Reached only after an exception, so any failure to read either version is treated as an
        // update being available.
        return true;
    }

    static void setAppInForeground(boolean appInForeground) {
        sIsAppInForeground = appInForeground;
    }

    public static boolean isApplicationInForeground() {
        return sIsAppInForeground;
    }

    public static Context getContext() {
        return sContext;
    }

    static Context getStaticContext() {
        return sContext;
    }

    /**
     * Context of the package named by SyncAction.PACKAGE_NAME with its code included; when it
     * cannot be created the error is logged and sContext is returned instead.
     */
    public static Context getMainContext() {
        Context context;
        try {
            context = sContext.createPackageContext(SyncAction.PACKAGE_NAME, Context.CONTEXT_INCLUDE_CODE);
        } catch (Exception e) {
            Log.e("NookApp", "getMainContext", e);
            context = sContext;
        }
        return context;
    }

    /**
     * Same package context without code, created from the given context; on its first successful
     * call it also creates the app folders, because createFolders is what sets sMainFilePath. On
     * failure the given context is returned.
     */
    public static Context getMainContext(Context context) {
        try {
            Context mainContext = context.createPackageContext(SyncAction.PACKAGE_NAME, 0);
            if (mainContext != null && sMainFilePath == null) {
                createFolders(mainContext);
            }
            return mainContext;
        } catch (Exception e) {
            Log.e("NookApp", "getMainContext", e);
            return context;
        }
    }

    /**
     * Records the main files path, then creates the lib, epib, epib log and identifier folders
     * beneath it, plus the folder from getAdobeDigitalPath and, with feature 42, the
     * fulfilled-book folder. sMainFilePath is set first because getAdobeDigitalPath may build on
     * it; mkdirs leaves existing folders alone.
     */
    private static void createFolders(Context mainContext) {
        sMainFilePath = mainContext.getFilesDir().getAbsolutePath();
        new File(sMainFilePath + LIB_FOLDER).mkdirs();
        new File(sMainFilePath + EPIB_FOLDER).mkdirs();
        new File(sMainFilePath + EPIB_LOG_PATH).mkdirs();
        new File(sMainFilePath + UniqueIdGenerator.FOLDER).mkdirs();
        new File(getAdobeDigitalPath()).mkdirs();
        if (hasFeature(42)) {
            new File(getFulfilledBookPath()).mkdirs();
        }
    }

    /**
     * Null until onCreate creates the DefaultNookCoreContext, so callers during attachBaseContext
     * get null.
     */
    @Override
    public NookCoreContext getNookCoreContext() {
        return mNookCoreContext;
    }

    public static NookCoreContext getNookCoreContext(Context context) {
        // The application context must implement NookCoreContext.Getter, otherwise the
        // cast throws ClassCastException
        return ((NookCoreContext.Getter) context.getApplicationContext()).getNookCoreContext();
    }

    /**
     * Set in onCreate; null while attachBaseContext runs.
     */
    public static Application getApplication() {
        return sApplication;
    }

    /**
     * The context of the e-paper device's partner app, whose assets can replace the app's own
     * fonts; null when that app is not installed
     */
    public static Context getPartnerContext() {
        try {
            return sContext.createPackageContext(Constants.PARTNER_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Null until createFolders has run, either from onCreate or from getMainContext(Context).
     */
    public static String getMainFilePath() {
        return sMainFilePath;
    }

    public static String getCacheDirPath() {
        return sContext.getCacheDir().getAbsolutePath();
    }

    /**
     * Unregisters from the application context and only logs a failure, for example when the
     * receiver was never registered.
     */
    public static void tryUnregisterReceiver(BroadcastReceiver receiver) {
        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception e) {
            Log.d("NookApp", "tryUnregisterReceiver error: " + e);
        }
    }

    /**
     * With feature 47 this folder sits on the sparse disk root, otherwise under the main files
     * path; createFolders, getActivationLocation and the activation move in onCreate all follow
     * this choice.
     */
    public static String getAdobeDigitalPath() {
        if (hasFeature(47)) {
            return SPARSE_DISK_PATH + "/.adobe-digital-editions/";
        }
        return sMainFilePath + "/.adobe-digital-editions/";
    }

    /**
     * Unlike getAdobeDigitalPath this always lies under the main files path whatever feature 47
     * says; mkdir creates only the last level, so the files folder must already exist.
     */
    public static String getRMSDKSaltFilePath() {
        String filePath = getMainFilePath() + "/.adobe-digital-editions/";
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdir();
        }
        return filePath;
    }

    public static String getFulfilledBookPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Digital Editions/";
    }

    /**
     * The reader engine is the AdobeReaderEngine singleton handed out through the NativeReaderApi
     * interface.
     */
    public static NativeReaderApi getReaderEngine() {
        return AdobeReaderEngine.getInstance();
    }

    /**
     * With feature 42, copies the ca-bundle.crt asset over any existing copy in the folder from
     * getRMSDKSaltFilePath; both streams close through try-with-resources, and an IO failure only
     * logs a warning.
     */
    private static void copyReaderCertification(AssetManager assetManager) {
        if (hasFeature(42)) {
            try {
                String certificationFile = getRMSDKSaltFilePath() + CA_BUNDLE;
                try (InputStream inputStream = assetManager.open(CA_BUNDLE);
                     BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(certificationFile))) {
                    Log.d("NookApp", "copyReaderCertification: Copy ca-bundle.crt to :" + certificationFile);
                    IOUtils.copy(inputStream, bufferedOutputStream);
                }
            } catch (IOException e) {
                Log.w("NookApp", "copyReaderCertification: " + e.toString());
            }
        }
    }

    /**
     * Built on getAdobeDigitalPath, so it moves to the sparse disk when feature 47 is on; onCreate
     * migrates an older activation file to this location.
     */
    public static String getActivationLocation() {
        return getAdobeDigitalPath() + "activation.xml";
    }

    /**
     * Glide access goes through GlideProvider with the static context, so these helpers need
     * sContext to be set.
     */
    public static com.bumptech.glide.Glide getGlide() {
        return GlideProvider.get(getContext());
    }

    public static com.bumptech.glide.RequestManager getGlideRequestManager() {
        return GlideProvider.with(getContext());
    }

    public static void clearGlideCache() {
        getGlide().clearMemory();
    }

    /**
     * Ten threads, for work that should not queue behind the single-thread pools below.
     */
    public static ExecutorService getHighPriorityExecutor() {
        if (sHighPriorityExecutor == null) {
            sHighPriorityExecutor = Executors.newFixedThreadPool(10);
        }
        return sHighPriorityExecutor;
    }

    /**
     * One thread, so requests run one at a time in the order they were submitted.
     */
    public static ExecutorService getRequestExecutor() {
        if (sRequestExecutor == null) {
            sRequestExecutor = Executors.newFixedThreadPool(1);
        }
        return sRequestExecutor;
    }

    /**
     * Two threads for UI-related background work.
     */
    public static ExecutorService getUiExecutor() {
        if (sUiExecutor == null) {
            sUiExecutor = Executors.newFixedThreadPool(2);
        }
        return sUiExecutor;
    }

    /**
     * One thread, so data tasks run strictly in submission order.
     */
    public static ExecutorService getDataExecutor() {
        if (sDataExecutor == null) {
            sDataExecutor = Executors.newFixedThreadPool(1);
        }
        return sDataExecutor;
    }

    /**
     * Synchronized wrapper so background tasks can add and remove entries concurrently; as with
     * any Collections.synchronizedList, iterating still needs the caller to hold the list's lock.
     */
    public static List<Object> getPDPList() {
        if (sPDPBackgroundList == null) {
            sPDPBackgroundList = Collections.synchronizedList(new ArrayList());
        }
        return sPDPBackgroundList;
    }

    /**
     * False before attachBaseContext builds the FeatureManager, so code run earlier sees every
     * feature as off.
     */
    public static boolean hasFeature(int feature) {
        return mFeatureManager != null && mFeatureManager.isEnabled(feature);
    }

    public static void setFeatureEnabled(int feature, boolean enabled) {
        if (mFeatureManager != null) {
            mFeatureManager.setEnabled(feature, enabled);
        }
    }

    /**
     * Watches an object that is done with, such as a destroyed fragment: in a debug build, one
     * that is still reachable five seconds and a garbage collection later is logged as a leak.
     */
    public static void watchMemoryLeaks(Object watched) {
        if (!D.D) {
            return;
        }
        final WeakReference<Object> reference = new WeakReference<>(watched);
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Requests a collection before the check so an object that is only weakly reachable is
            // likely cleared; gc is only a hint, so a logged leak can still be an object that
            // simply was not collected yet.
            Runtime.getRuntime().gc();
            Object leaked = reference.get();
            if (leaked != null) {
                Log.w(TAG, "still reachable after it was done with: " + leaked);
            }
        }, 5000);
    }

    /**
     * Sets the component to the disabled state with the don't-kill-app flag, so the running
     * process survives; any failure, such as an unknown class name, is logged as a warning.
     */
    public static void disableComponent(PackageManager pm, String componentName) {
        try {
            Log.d("NookApp", "disableComponent " + componentName);
            ComponentName cn = new ComponentName(getContext(), componentName);
            pm.setComponentEnabledSetting(cn, 2, 1);
            Log.d("NookApp", "disableComponent succeeded");
        } catch (Exception e) {
            Log.w("NookApp", "disableComponent: " + e);
        }
    }

    /**
     * Same as disableComponent but sets the enabled state; failures are logged as errors.
     */
    public static void enableComponent(PackageManager pm, String componentName) {
        try {
            Log.d("NookApp", "enableComponent " + componentName);
            ComponentName cn = new ComponentName(getContext(), componentName);
            pm.setComponentEnabledSetting(cn, 1, 1);
            Log.d("NookApp", "enableComponent succeeded");
        } catch (Exception e) {
            Log.e("NookApp", "enableComponent: " + e);
        }
    }

    /**
     * Disables the named package with no flags; any exception is dropped without a log.
     */
    public static void disableApplication(PackageManager pm, String packageName) {
        try {
            pm.setApplicationEnabledSetting(packageName, 2, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Default WorkManager configuration built once per Application instance and returned by
     * getWorkManagerConfiguration.
     */
    private final Configuration mWorkManagerConfiguration = new Configuration.Builder().build();

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return mWorkManagerConfiguration;
    }

    /**
     * Registered in onCreate and removed in onTerminate; Android delivers these callbacks on the
     * main thread, which is the only place the counters and the widget field are touched.
     */
    private final class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * createdCount goes up on every start and startedCount on every stop, so the two are equal
         * exactly when no activity is started; onActivityStarted and onActivityStopped compare
         * them to detect entering the foreground and the background.
         */
        private int createdCount = 0;
        private int startedCount = 0;
        /**
         * The widget shown by the latest qualifying resume, kept so a later resume can dismiss it.
         */
        private WidgetController widgetManager = null;

        LifecycleCallbacks() {
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Log.d("NookApp", "onActivityCreated: " + activity.getLocalClassName() + ", elapsedRealtime : " + SystemClock.elapsedRealtime());
            // Any activity created while storage is low is replaced by the disk-full screen,
            // except the disk-full and manage-storage screens themselves, which would otherwise
            // keep redirecting to themselves.
            if (!TextUtils.equals(activity.getLocalClassName(), "com.lorvoro.app.DiskFullActivity") && !TextUtils.equals(activity.getLocalClassName(), "DiskFullActivity") && !TextUtils.equals(activity.getLocalClassName(), "com.lorvoro.lib.library.view.ManageStorageActivity") && DeviceUtils.isLowOnSpace()) {
                LaunchUtils.launchDiskFullActivity(activity);
                activity.finish();
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d("NookApp", "onActivityDestroyed: " + activity.getLocalClassName() + ", elapsedRealtime : " + SystemClock.elapsedRealtime());
            ActivityHelper.onActivityDestroyed(activity);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Pairs with the registration in onActivityResumed; the IllegalArgumentException
            // thrown when the receiver is not registered is logged and ignored.
            try {
                UaUtils.unRegisterInAppMsgReceiver(activity);
            } catch (IllegalArgumentException e) {
                Log.d("NookApp", "Unable to unregister broadcast receiver: " + e.getMessage());
            }
            Log.d("NookApp", "onActivityPaused: " + activity.getLocalClassName() + ", elapsedRealtime : " + SystemClock.elapsedRealtime());
            // Runs the screen-freeze check on every pause; isLimited is true when the activity
            // name contains Reader, which makes the report include the book being read.
            NookApplication.runScreenFreezeCheck(NookApplication.this, NookApplication.isReaderActivityOf(NookApplication.this, activity));
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            Log.d("NookApp", "onActivityResumed: " + activity.getLocalClassName() + ", elapsedRealtime : " + SystemClock.elapsedRealtime());
            String currentDesktopMode = AppSettingsUtils.getDesktopModeName(NookApplication.getStaticContext());
            // With feature 75, direct suspend is switched off whenever any activity other than
            // ReaderActivity resumes, so it stays on only while the reader is in front.
            if (NookApplication.hasFeature(75)) {
                Log.d("NookApp", " direct suspend status = " + EpdUtils.isDirectSuspendEnabled());
                if (!TextUtils.equals(activity.getLocalClassName(), "com.bn.nook.reader.activities.ReaderActivity") && EpdUtils.isDirectSuspendEnabled()) {
                    Log.d("NookApp", "setDirectSuspend-false from onActivityResumed:" + activity.getLocalClassName());
                    EpdUtils.setDirectSuspend(false);
                }
            }
            // Desktop-mode analytics are updated only when the mode differs from the last value
            // stored in mDesktopMode, and only once analytics has been created.
            if (AnalyticsManager.getInstance().isCreated() && !currentDesktopMode.equals(NookApplication.getDesktopMode(NookApplication.this))) {
                NookApplication.setDesktopMode(NookApplication.this, currentDesktopMode);
                AnalyticsManager.setPropertyDesktopMode(NookApplication.getDesktopMode(NookApplication.this));
            }
            // Orientation is reported to analytics once per Application instance, on the first
            // resume after analytics exists.
            if (AnalyticsManager.getInstance().isCreated() && !NookApplication.isOrientationInitialized(NookApplication.this)) {
                CommonLaunchUtils.updateOrientationAnalytics(activity, activity.getResources().getConfiguration().orientation);
                NookApplication.setOrientationInitialized(NookApplication.this, true);
            }
            // The current profile is read on every resume to refresh the e-paper status bar with
            // feature 23 and is announced through a local broadcast; user tags are sent with
            // feature 30 only for unrestricted profiles.
            ProfileHelper.AccountState accountState = ProfileHelper.getAccountState(activity.getContentResolver());
            if (NookApplication.hasFeature(23)) {
                EpdUtils.updateStatusBarProfile(0, accountState.getProfileId());
                EpdUtils.updateStatusBar(activity.getWindow().getDecorView());
            }
            Intent intent = new Intent("com.lorvoro.action.UPDATE_PROFILE");
            intent.putExtra("profile", accountState.getProfileId());
            ActivityHelper.sendLocalBroadcast(activity, intent);
            UaUtils.registerInAppMsgReceiver(activity);
            if (NookApplication.hasFeature(30) && !accountState.isRestricted()) {
                UaUtils.setTags(activity);
            }
            // A pending library-sync flag in the purchase data triggers a library sync request on
            // each resume while it stays set.
            if (AnalyticsManager.getInstance().purchaseData.isLibrarySyncNeeded) {
                CloudHandler.requestSync(NookApplication.getContext(), SyncDataStore.libraryObjectCategory);
            }
            // In the main process a dummy WebView is kept and resumeTimers is called on it,
            // because WebView timers are paused and resumed for the whole process rather than one
            // view; a failure to create or resume it ends the process with System.exit.
            if (DeviceUtils.isThisTheMainProcess(activity)) {
                try {
                    if (NookApplication.getDummyWebView(NookApplication.this) == null) {
                        NookApplication.setDummyWebView(NookApplication.this, new WebView(NookApplication.getStaticContext()));
                    }
                    NookApplication.getDummyWebView(NookApplication.this).resumeTimers();
                } catch (Exception e) {
                    android.util.Log.e("NookApp", e.toString());
                    System.exit(0);
                }
            }
            // A missing or default token forces a sign-out and a fresh OOBE
            String myToken = AccountHelper.getAuthToken(activity);
            // The sign-out screen itself is exempt only from the default-token case, so being on
            // it does not start another sign-out; a null token triggers the sign-out from any
            // screen.
            if (myToken == null || (myToken.equals("Android-NOOK-dd4b21e9-ef71-3129-9183-a46b913ae6f2") && !activity.getLocalClassName().equals("com.lorvoro.lib.settings.LogoutSettingsActivity"))) {
                Intent signOutIntent = new Intent("com.lorvoro.app.action.SIGNOUT_WITH_RESTART_OOBE");
                signOutIntent.setFlags(805306368);
                signOutIntent.putExtra("IS_SIGNOUT_FOR_BAD_TOKENS", true);
                NookApplication.this.startActivity(signOutIntent);
            }
            // When this app is not the active foreground app, or the accessibility page is still
            // pending, any widget shown earlier is dismissed; otherwise, on non-e-paper devices, a
            // new WidgetController replaces the stored one and is shown on every such resume.
            boolean isActiveForegroundApp = BackgroundChecker.isActiveForegroundApp(activity);
            if (!isActiveForegroundApp || AppSettingsUtils.isAccessibilityPageFirstTime(activity)) {
                WidgetController cVar = this.widgetManager;
                if (cVar != null) {
                    cVar.dismiss();
                    return;
                }
                return;
            }
            if (!EpdUtils.isEpdDevice()) {
                WidgetController widgetController = new WidgetController();
                this.widgetManager = widgetController;
                widgetController.show(activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d("NookApp", "onActivityStarted: " + activity.getLocalClassName() + ", elapsedRealtime : " + SystemClock.elapsedRealtime());
            // Equal counters mean no other activity is started, so this start brings the app to
            // the foreground: the analytics session opens in the main process, foreground state
            // and pending analytics events are reported, and the store-mismatch dialog and any
            // pending sideload preference migration run.
            if (this.createdCount == this.startedCount) {
                if (DeviceUtils.isThisTheMainProcess(activity)) {
                    AnalyticsManager.getInstance().openSession();
                }
                NookApplication.setAppInForeground(true);
                ForegroundSessionHelper.onForeground(NookApplication.getContext());
                AnalyticsUtils.sendBackgroundSyncEvent();
                AnalyticsManager.reportMissingContentConsumed();
                if (DeviceUtils.isThisTheMainProcess(activity)) {
                    BackgroundChecker.isActiveForegroundApp(activity);
                    AppSettingsUtils.showReadInStoreMismatchDialog(activity);
                    if (AppSettingsUtils.isMigrateSideloadedPending()) {
                        SideloadManager.getDefaultInstance().migratePreferences(activity);
                        // The migration flag is deleted right after migrating, so the migration
                        // runs once.
                        AppSettingsUtils.deleteMigrateSideloadedFlag();
                    }
                }
            }
            this.createdCount++;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d("NookApp", "onActivityStopped: " + activity.getLocalClassName() + ", elapsedRealtime : " + SystemClock.elapsedRealtime());
            // Counting the stop first makes the counters equal when the last started activity
            // stops. Two started activities give createdCount 2; the first stop makes startedCount
            // 1 and nothing happens, the second makes it 2, and then sign-in is reported, upgrade
            // preferences saved, the app marked as background and the analytics session closed.
            int i = this.startedCount + 1;
            this.startedCount = i;
            if (this.createdCount == i) {
                AnalyticsManager.reportSignin();
                UpgradePrefs.save(NookApplication.getContext());
                BackgroundChecker.onAppBackground();
                NookApplication.setAppInForeground(false);
                if (DeviceUtils.isThisTheMainProcess(activity)) {
                    AnalyticsManager.getInstance().closeSession();
                }
            }
        }
    }

    /**
     * Last desktop mode sent to analytics; empty until the first resume sets it.
     */
    private String mDesktopMode = "";
    private LifecycleCallbacks mLifecycleCallbacks;
    private boolean mOrientationInitialized = false;
    private NookCoreContext mNookCoreContext = null;
    /**
     * Created in onCreate for the main process or lazily in onActivityResumed; used only to call
     * resumeTimers.
     */
    private WebView mDummyWebView = null;
    /**
     * The same class names appear as literals in createSubApps, which is where they are loaded.
     */
    private final String SUBAPP_WIDGET = "com.lorvoro.home.widget.WidgetApplication";
    private final String SUBAPP_CLOUD = "com.bn.nook.cloud.CloudApplication";
    private final String SUBAPP_SCANNER_SERVICE = "com.lorvoro.app.ScannerServiceApplication";
    private final String SUBAPP_SHOP = "com.lorvoro.lib.shop.common.ShopApplication";
    private final String SUBAPP_LIBRARY = "com.lorvoro.lib.library.LibraryApplication";
    private final String SUBAPP_SETTINGS = "com.lorvoro.lib.settings.SettingsApplication";
    private final String SUBAPP_MONITOR_NETWORK = "com.lorvoro.app.MonitorNetworkApplication";
    private final String SUBAPP_DOWNLOAD_RECEIVER = "com.lorvoro.app.DownloadReceiverApplication";
    private final String SUBAPP_USER_LOGGED_IN_RECEIVER = "com.lorvoro.app.UserLoggedInReceiverApplication";
    private final String SUBAPP_AUDIOBOOKS = "com.lorvoro.app.AudiobooksApplication";
    /**
     * Sub-applications in creation order, filled by createSubApps and emptied by destroySubApps.
     */
    private ArrayList<SubApp> mSubAppInstances = new ArrayList();
    private long mLastCheckScreenTimeoutMillis = 0;
    private ReaderModule mReadium;
    private ReaderRepository mReaderRepository;
    private boolean mServerPrefFetchAttempted = false;

    /**
     * Runs before onCreate: MultiDex is installed first so classes from secondary dex files can
     * load, then the base context and the FeatureManager are stored so hasFeature already works
     * during onCreate. Only the main process gets the crash handler; other processes keep the
     * default one.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        sContext = base;
        mFeatureManager = new FeatureManager(base);
        Log.d("NookApp", "attachBaseContext");
        if (DeviceUtils.isThisTheMainProcess(sContext)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        }
    }

    /**
     * Prefers the shop version from DeviceUtils; when that reports N/A, falls back to the text
     * after the equals sign in the installed Shop .env, and returns N/A when that file is missing,
     * unreadable or empty.
     */
    public String getCurrentVersion() {
        String avatarCurrentVersion = DeviceUtils.getShopVersion();
        if (!avatarCurrentVersion.equalsIgnoreCase("N/A")) {
            return avatarCurrentVersion;
        }
        String filePath = getMainFilePath() + "/Shop/.env";
        try {
            String version = IOUtils.readFile(filePath).split("=")[1].trim();
            if (!TextUtils.isEmpty(version)) {
                return version;
            }
        } catch (Exception ex) {
        }
        return "N/A";
    }

    /**
     * Compares the installed Shop .env with the copy just extracted into the cache temp folder;
     * true only when the installed version is strictly higher. Equal versions, a missing file or
     * any read error give false, which makes the caller replace the installed copy.
     */
    private boolean checkIsCurrentVersionLatest() {
        Log.d("NookApp", "check current Version   for : SHOP ");
        String filePath = getMainFilePath() + "/Shop/.env";
        try {
            String currentVersion = IOUtils.readFile(filePath).split("=")[1].trim();
            String zipVersion = IOUtils.readFile(getCacheDirPath() + "/" + TEMP_FOLDER + "/Shop/.env").split("=")[1].trim();
            Log.d("NookApp", "CurrentVersion : " + currentVersion);
            Log.d("NookApp", "ZipVersion :  " + zipVersion);
            boolean isCurrentLatestVersion = VersionComparer.compare(currentVersion, zipVersion) > 0;
            return isCurrentLatestVersion;
        } catch (Exception ex) {
            Log.d("NookApp", "Exception in checkIsCurrentVersionLatest() ", ex);
            return false;
        }
    }

    /**
     * Same comparison for the EpdLogin project, reading both .env files under the EpdLogin folder.
     */
    private boolean checkIsEPDLoginVersionLatest() {
        Log.d("NookApp", "check current Version for  EpdLogin");
        String filePath = getMainFilePath() + "/EpdLogin/.env";
        try {
            String currentVersion = IOUtils.readFile(filePath).split("=")[1].trim();
            String zipVersion = IOUtils.readFile(getCacheDirPath() + "/" + TEMP_FOLDER + "/EpdLogin/.env").split("=")[1].trim();
            Log.d("NookApp", "CurrentVersion : " + currentVersion);
            Log.d("NookApp", "ZipVersion :  " + zipVersion);
            boolean isCurrentLatestVersion = VersionComparer.compare(currentVersion, zipVersion) > 0;
            return isCurrentLatestVersion;
        } catch (Exception ex) {
            Log.d("NookApp", "Exception in checkIsCurrentVersionLatest() ", ex);
            return false;
        }
    }

    private boolean checkIsShopVersionLatest() {
        boolean isCurrentLatestVersion = checkIsCurrentVersionLatest();
        return isCurrentLatestVersion;
    }

    @Override
    public void onConfigurationChanged(@NonNull android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // commit writes the flag synchronously, so it is on disk before other code reacts to the
        // configuration change.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_key_configuration_changed", true).commit();
    }

    /**
     * Order matters here: sApplication and the application context are stored before helpers that
     * use them, the lifecycle callbacks are registered before any activity can start, and
     * createFolders runs before the activation paths are built. ID generation, device setup,
     * worker scheduling and cloud fetches run on new threads, and most of the setup is limited to
     * the main process.
     */
    @Override
    public void onCreate() {
        sAppLaunchTime = System.currentTimeMillis();
        // Debug builds log leaked closeable and SQLite objects.
        if (AppConfig.DEBUG) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedClosableObjects().detectLeakedSqlLiteObjects().penaltyLog().build());
        }
        super.onCreate();
        // Cancels all work left over from earlier runs before this method schedules its own
        // workers further down.
        WorkManager.getInstance(NookApplication.this).cancelAllWork();
        DeviceUtils.getDeviceType(this);
        AppCompatDelegate.setDefaultNightMode(DeviceUtils.getDarkModeSetting());
        boolean isLowRamDevice = DeviceUtils.getAndroidSp_ro_config_low_ram();
        AppConfig.init(this);
        Log.setLowRamDevice(isLowRamDevice);
        Log.d("NookApp", "onCreate: isLowRamDevice? " + isLowRamDevice);
        sApplication = this;
        sContext = getApplicationContext();
        BreadcrumbHelper.init(this);
        this.mNookCoreContext = new DefaultNookCoreContext(this);
        this.mLifecycleCallbacks = new LifecycleCallbacks();
        registerActivityLifecycleCallbacks(this.mLifecycleCallbacks);
        if (mDummyWebView == null && DeviceUtils.isThisTheMainProcess(sContext)) {
            try {
                mDummyWebView = new WebView(sContext);
            } catch (Exception e) {
                android.util.Log.e("NookApp", e.toString());
            }
        }
        AppInitializer.init(this);
        SharedPreferenceHelper.migratePreferences();
        // Falls back to the app context when the main package context cannot be created; folders
        // are created below unless getMainContext(Context) has already done it.
        Context mainContext = getMainContext();
        new Thread(() -> {
            UniqueIdGenerator.generate();
        }).start();
        if (!(mainContext == null || sMainFilePath != null)) {
            createFolders(mainContext);
        }
        MediaType.setPlayerConfig(AudiobookSdk.getPlayerConfig(EpdUtils.isEpdDevice()));
        DownloadQueue.setDownloadConfig(AudiobookSdkConfig.getDownloadConfig());
        // Preferences of the main package context, used for the underrun counter log and the
        // WebView debugging switch.
        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(mainContext);
        if (DeviceUtils.isThisTheMainProcess(mainContext)) {
            if (hasFeature(64)) {
                android.util.Log.i("NookApp", "onCreate: # of TCE under run: " + defaultPreferences.getInt("tce_under_run_key", 0));
            }
            copyReaderCertification(getAssets());
            // Moves an older activation file into the current activation location. The
            // external-storage copy wins, and when it is missing the copy in the main files folder
            // is used. The move happens only when the chosen file exists and is not already at
            // getActivationLocation; with feature 47 on that is the sparse disk, so a file found
            // only in the main files folder is copied there and the original deleted, while a
            // failed copy keeps the original.
            if (hasFeature(47) || hasFeature(42)) {
                File activationFileFromDefaultLocation = new File(sMainFilePath + "/.adobe-digital-editions/activation.xml");
                File activationFileFromSdCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.adobe-digital-editions/activation.xml");
                if (!activationFileFromDefaultLocation.exists()) {
                    activationFileFromDefaultLocation = null;
                }
                if (!activationFileFromSdCard.exists()) {
                    activationFileFromSdCard = activationFileFromDefaultLocation;
                }
                if (!(activationFileFromSdCard == null || !activationFileFromSdCard.exists() || getActivationLocation().equals(activationFileFromSdCard.getAbsolutePath()))) {
                    File newActivationFile = new File(getActivationLocation());
                    Log.i("NookApp", "onCreate: Move old activation file from " + activationFileFromSdCard.getAbsolutePath() + " to " + getActivationLocation());
                    try {
                        IOUtils.copyFile(activationFileFromSdCard, newActivationFile);
                        activationFileFromSdCard.delete();
                    } catch (IOException e) {
                        Log.w("NookApp", "onCreate: Copy file failed. " + e.toString());
                    }
                }
            }
            // Analytics is created before the sub-apps and the APP_INIT broadcast, and the
            // lifecycle callbacks check isCreated before they use it.
            AnalyticsManager.getInstance().create(getContext());
            UaUtils.onInitialize(this);
            // Sub-apps are built only in the main process; a failure in any of them throws and
            // aborts startup.
            createSubApps();
            ActivityHelper.sendLocalBroadcast(this, new Intent("com.lorvoro.action.APP_INIT"));
            if (EpdUtils.isEpdDevice() && AppSettingsUtils.isDeviceProvisioned(sContext)) {
                CloudHandler.initProvisionedDevice(this);
            }
            if (hasFeature(23)) {
                // With feature 23 the status bar service is bound on every start but started only
                // once the device is provisioned; the connection callback only logs a disconnect.
                EpdUtils.bindStatusBarService(this, new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        android.util.Log.w("NookApp", "StatusBarService:onServiceDisconnected");
                    }
                });
                if (AppSettingsUtils.isDeviceProvisioned(this)) {
                    EpdUtils.startStatusBarService(this);
                }
            }
            // Feature 51 selects the extended device setup; either one runs off the main thread.
            new Thread(() -> {
                if (NookApplication.hasFeature(51)) {
                    DeviceSetup.setupExtended(this);
                } else {
                    DeviceSetup.setup(this);
                }
            }).start();
            DeviceUtils.getCurrentDevice().onApplicationCreated();
            updateStackCoverIfNeeded();
            preloadFontAssets();
            // WebView debugging is on for debuggable builds or when the preference asks for it
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 || defaultPreferences.getBoolean("pref_enable_webview_debugging", false)) {
                Log.d("NookApp", "Enable WebView debugging");
                try {
                    WebView.setWebContentsDebuggingEnabled(true);
                } catch (Exception e) {
                    Log.d("NookApp", "Enable WebView debugging: " + e);
                }
            }
            // The main process initialises CrashTracker; every other process uses
            // CrashTrackerManager instead.
            CrashTracker.init();
        } else {
            CrashTrackerManager.init(getContext());
        }
        setupDebugPref();
        setupSSLConnections();
        ServiceInitializer.init(getContext());
        setDisplayThumbnailPref();
        // Each non-main process gets its own WebView data directory named after the process, since
        // Android does not allow processes to share one; the suffix has to be set before that
        // process creates any WebView, and errors are ignored.
        if (!DeviceUtils.isThisTheMainProcess(this)) {
            try {
                WebView.setDataDirectorySuffix(DeviceUtils.getNameOfThisProcess(this));
            } catch (Exception e) {
            }
        }
        // Both profile migrations run in every process; the reader module and repository are
        // created inside updateReaderSettingsToProfileBased, so getReaderRepository returns null
        // before this point.
        updateLibrarySettingPrefToProfileBased();
        updateReaderSettingsToProfileBased();
        if (DeviceUtils.isThisTheMainProcess(this)) {
            // The bundled shop is checked and unpacked on the unzip executor, only in the main
            // process.
            unZipShopToFilesFolder(getAssets());
        }
        if (DeviceUtils.isThisTheMainProcess(this)) {
            new Thread(() -> {
                // The remote configuration worker may run up to a day later; on e-paper devices
                // the category worker is also scheduled daily, with a 30-second cycle value passed
                // along.
                long maxDelay = TimeUnit.DAYS.toMillis(1);
                RemoteConfigurationShopController.RemoteConfigurationWorker.scheduleDelayed(sContext, maxDelay);
                if (EpdUtils.isEpdDevice()) {
                    long current24HourCycleTime = TimeUnit.SECONDS.toMillis(30);
                    GetAllCategoryRequestExecutor.GetAllCategoryWorker.scheduleDaily(sContext, current24HourCycleTime);
                }
            }).start();
        }

        // Debuggable builds turn crash collection off, after CrashTracker was initialised above.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d("NookApp", "Dis-able Crashlytics for debug builds");
            CrashTracker.setCrashlyticsCollectionEnabled(false);
        }
        if (DeviceUtils.isThisTheMainProcess(this)) {
            new Thread(() -> {
                Log.d("NookApp", "isPurchaseAllowedTypeFetchedFromCloud: " + AccountHelper.isPurchaseAllowedTypeFetchedFromCloud(NookApplication.this));
                // The purchase-allowed type is fetched from the cloud only when it has not been
                // fetched before.
                if (!AccountHelper.isPurchaseAllowedTypeFetchedFromCloud(NookApplication.this)) {
                    CloudHandler.fetchPurchaseAllowedType(this);
                }
            }).start();
        }
        if (DeviceUtils.isThisTheMainProcess(this)) {
            new Thread(() -> {
                CloudHandler.fetchStartupData(this, EpdUtils.isEpdDevice());
            }).start();
        }
        // Raise the cursor window size to 10 MB through reflection
        try {
            // The field is private to CursorWindow, so the lookup can fail on some Android
            // versions; the failure is only logged and the default size stays. The new size
            // affects only windows created after this point.
            Field sCursorWindowSize = CursorWindow.class.getDeclaredField("sCursorWindowSize");
            sCursorWindowSize.setAccessible(true);
            sCursorWindowSize.set(null, 10485760);
        } catch (Exception ex) {
            Log.e("NookApp", " Exception while increasing cursor window size", ex);
        }
    }

    /**
     * The stored marker v.3 names the current stack cover format: when it differs, including on
     * first run, all rendered covers are cleared once and the marker is written.
     */
    private static void updateStackCoverIfNeeded() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sContext);
        if (!"v.3".equals(prefs.getString("pref_lib_stack_cover_version", null))) {
            CoverRenderer.clearAllCache(getMainContext());
            prefs.edit().putString("pref_lib_stack_cover_version", "v.3").apply();
        }
    }

    /**
     * On e-paper devices that are not yet provisioned, two Lato typefaces are created during
     * startup.
     */
    private static void preloadFontAssets() {
        if (EpdUtils.isEpdDevice() && !AppSettingsUtils.isDeviceProvisioned(sContext)) {
            NookStyle.createTypeface("Lato", 1);
            NookStyle.createTypeface("Lato", 0);
        }
    }

    @Override
    public void onLowMemory() {
        // The finally block sends the report even when reading the runtime figures fails, in which
        // case both numbers show 0.
        long freeMem = 0;
        long totalMem = 0;
        try {
            Runtime rt = Runtime.getRuntime();
            freeMem = rt.freeMemory();
            totalMem = rt.totalMemory();
        } catch (Exception e) {
            Log.e("NookApp", "onLowMemory: " + e);
        } finally {
            String report = "onLowMemory free: " + freeMem + ", total: " + totalMem;
            Log.d("NookApp", report);
            CrashTracker.leaveBreadcrumb(report);
        }
        super.onLowMemory();
    }

    private void setupDebugPref() {
        SharedPreferences sharedPreferences = getSharedPreferences(DEBUG_TOOL_PREF, 0);
        // The diagnostics switch defaults to whether this is a debug build; it is written only
        // when absent, so a later change is kept.
        if (!sharedPreferences.contains(EASTER_EGG_SWITCH)) {
            SharedPreferences.Editor sharedPrefEditor = sharedPreferences.edit();
            sharedPrefEditor.putBoolean(EASTER_EGG_SWITCH, DeviceUtils.isDebugBuild(sContext));
            sharedPrefEditor.apply();
        }
    }

    private void setupSSLConnections() {
    }

    /**
     * The EpdLogin project is checked only on e-paper devices, and only when the Shop check has
     * not already answered true.
     */
    private boolean isZipVersionNewer() {
        AssetManager assetManager = getAssets();
        return isZipVersionNewer(assetManager, getMainFilePath() + "/Shop/.env", SHOP_PROJECT_NAME) || (EpdUtils.isEpdDevice() && isZipVersionNewer(assetManager, getMainFilePath() + "/EpdLogin/.env", EPD_LOGIN_PROJECT_NAME));
    }

    /**
     * The version check and extraction run on the single unzip thread; the sideload rescan
     * broadcast goes out whenever the check passes, even if the later comparison leaves the
     * installed copy unchanged.
     */
    public void unZipShopToFilesFolder(final AssetManager assetManager) {
        sUnzipExecutor.execute(() -> {
            if (isZipVersionNewer()) {
                unZipShopToFilesFolderInExecutor(assetManager);
                ActivityHelper.sendLocalBroadcast(this, new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
            }
        });
    }

    @WorkerThread
    private void unZipShopToFilesFolderInExecutor(AssetManager assetManager) {
        // Replaces the installed Shop folder with the bundled one while keeping
        // shop_preferences.data: its text is read before the folder is deleted and written back
        // after the copy. Only the first file in the asset folder is extracted into the cache temp
        // folder.
        Log.d("NookApp", "unZipShopToFilesFolder");
        try {
            String accountPrefFile = getMainFilePath() + "/Shop/shop_preferences.data";
            String accountPrefFileContent = null;
            if (IOUtils.doesFileExist(accountPrefFile)) {
                accountPrefFileContent = IOUtils.readFile(accountPrefFile);
                Log.bugReport(this, "NookApp", accountPrefFileContent);
            }
            String[] listOfFiles = assetManager.list(SHOP_PROJECT_NAME);
            Log.d("NookApp", "listOfFiles: " + String.valueOf(Arrays.asList(listOfFiles)));
            String path = IOUtils.extractZip(getAssets().open(SHOP_PROJECT_NAME + "/" + listOfFiles[0]), null, getCacheDirPath() + "/" + TEMP_FOLDER);
            Log.d("NookApp", " Extracted to path: " + path);
            // A copy happens only when extraction returned a path and the installed version is not
            // strictly higher than the extracted one.
            if (!TextUtils.isEmpty(path) && !checkIsShopVersionLatest()) {
                Log.d("NookApp", " updating shop to latest version");
                IOUtils.deleteDirectory(new File(getMainFilePath() + "/" + SHOP_FOLDER));
                File zipFileDirectory = new File(getCacheDirPath() + "/" + TEMP_FOLDER + "/" + SHOP_FOLDER);
                File filesDirectory = new File(getMainFilePath() + "/" + SHOP_FOLDER);
                IOUtils.copyDirectory(zipFileDirectory, filesDirectory);
                if (!TextUtils.isEmpty(accountPrefFileContent)) {
                    IOUtils.writeFile(accountPrefFile, false, accountPrefFileContent);
                }
                ActivityHelper.sendLocalBroadcast(getMainContext(), new Intent("com.lorvoro.action.SHOP_UNZIPPED"));
            } else {
                Log.d("NookApp", "Current shop version is latest. No need to update");
            }
        } catch (IOException ioe) {
            Log.e("NookApp", "IOException in unZipShopToFilesFolder() : ", ioe);
        } catch (AssertionError er) {
            Log.e("NookApp", "AssertionError in unZipShopToFilesFolder() : ", er);
        } finally {
            // The finally block always moves on: with an e-paper device and feature 52 it unpacks
            // EpdLogin, whose own finally clears the readouts check flag; otherwise the flag is
            // cleared here, so it ends false on both paths.
            Log.d("NookApp", "Start the unzipping process for Readouts");
            if (EpdUtils.isEpdDevice() && hasFeature(52)) {
                unZipEpdLoginToFilesFolderInExecutor(getAssets());
            } else {
                PreferenceManager.getDefaultSharedPreferences(sContext).edit().putBoolean("key_check_shop_readouts_version_v1", false).apply();
            }
        }
    }

    @WorkerThread
    private void unZipEpdLoginToFilesFolderInExecutor(AssetManager assetManager) {
        // Same flow as the Shop unpacking, for the EpdLogin project and with no file kept across
        // the replacement.
        try {
            String[] listOfFiles = assetManager.list(EPD_LOGIN_PROJECT_NAME);
            Log.d("NookApp", "listOfFiles: " + String.valueOf(Arrays.asList(listOfFiles)));
            String path = IOUtils.extractZip(getAssets().open(EPD_LOGIN_PROJECT_NAME + "/" + listOfFiles[0]), null, getCacheDirPath() + "/" + TEMP_FOLDER);
            Log.d("NookApp", " Extracted to path: " + path);
            if (!TextUtils.isEmpty(path) && !checkIsEPDLoginVersionLatest()) {
                Log.d("NookApp", " updating login to latest version");
                IOUtils.deleteDirectory(new File(getMainFilePath() + "/" + LOGIN_FOLDER));
                File zipFileDirectory = new File(getCacheDirPath() + "/" + TEMP_FOLDER + "/" + LOGIN_FOLDER);
                File filesDirectory = new File(getMainFilePath() + "/" + LOGIN_FOLDER);
                IOUtils.copyDirectory(zipFileDirectory, filesDirectory);
                return;
            }
            Log.d("NookApp", "Current login version is latest. No need to update");
        } catch (IOException ioe) {
            Log.e("NookApp", "IOException in unZipEpdLoginToFilesFolder() : ", ioe);
        } catch (AssertionError er) {
            Log.e("NookApp", "AssertionError in unZipEpdLoginToFilesFolder() : ", er);
        } finally {
            PreferenceManager.getDefaultSharedPreferences(sContext).edit().putBoolean("key_check_shop_readouts_version_v1", false).apply();
        }

    }

    /**
     * Wipes the app data in place: web storage, the download queue, the SD card folder and the app
     * data directory, keeping every entry named lib. The flag is set first so the crash handler
     * swallows SQLite errors raised while databases disappear. Everything after the SD card step
     * sits in one try, so a failure stops the remaining steps, leaves a breadcrumb and still signs
     * analytics out.
     */
    public static void clearApplicationData() {
        sClearApplicationData = true;
        CrashTracker.leaveBreadcrumb("clearApplicationData()");
        WebStorage.getInstance().deleteAllData();
        DownloadQueue.clear();
        String sdCardPath = LaunchUtils.getSdCardPath(getMainContext());
        if (!TextUtils.isEmpty(sdCardPath)) {
            File file = new File(sdCardPath);
            if (file.exists()) {
                String[] files = file.list();
                if (files != null) {
                    for (String fileName : files) {
                        // The lib entry is kept at both levels, so extracted native libraries
                        // survive the wipe.
                        if (!fileName.equals("lib")) {
                            IOUtils.deleteFile(new File(file, fileName));
                        }
                    }
                }
            }
        }
        try {
            File appDataDir = new File(getMainContext().getCacheDir().getParent());
            if (appDataDir.exists()) {
                File databaseFolderPath = new File(getMainContext().getCacheDir().getParent() + "/databases");
                // the providers close their databases first: the process kept reading the deleted files
                for (ProviderInfo provider : getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                    // A provider may declare several authorities separated by semicolons, and the
                    // first one is enough to reach it; only providers in this process expose a
                    // local provider to shut down, and the client is closed either way.
                    ContentProviderClient client = getContext().getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]);
                    if (client != null && client.getLocalContentProvider() != null) {
                        client.getLocalContentProvider().shutdown();
                    }
                    if (client != null) {
                        client.close();
                    }
                }
                if (databaseFolderPath.exists()) {
                    for (String databaseName : databaseFolderPath.list()) {
                        // Only names ending in .db are removed, through deleteDatabase, which also
                        // removes the database's journal and other side files.
                        if (databaseName.endsWith(".db")) {
                            getContext().deleteDatabase(databaseName);
                        }
                    }
                }
                // The sync manager's anchor store is reopened once its database file is gone.
                if (CloudUtils.getSyncManager() instanceof SyncManager) {
                    ((SyncManager) CloudUtils.getSyncManager()).reopenAnchorStore();
                }
                // the account held in memory goes with the registry it was read from
                AndroidUtils.sendBroadcastForO(getContext(), new Intent("com.bn.userauthenticator.USER_UNREGISTRATION_RESPONSE"));
                for (String entryName : appDataDir.list()) {
                    if (!entryName.equals("lib")) {
                        // shared_prefs is not deleted as a folder;
                        // LoginAgainHelper.clearOtherPrefsFiles takes care of it.
                        if (entryName.contains("shared_prefs")) {
                            LoginAgainHelper.clearOtherPrefsFiles();
                        } else {
                            IOUtils.deleteFile(new File(appDataDir, entryName));
                        }
                    }
                }
            }
        } catch (Exception e) {
            CrashTracker.leaveBreadcrumb("clearApplicationData: " + e.getMessage());
            Log.e("NookApp", "clearApplicationData", e);
        }
        AnalyticsManager.onSignOut(sContext);
    }

    public static void clearApplicationDataAndLaunchOobe(Context context) {
        Log.d("NookApp", "clearApplicationDataAndLaunchOobe");
        Intent intent = new Intent(context, ClearNookDataActivity.class);
        context.startActivity(intent);
    }

    /**
     * Loads each sub-app by class name in list order and calls its onCreate before the next one is
     * loaded; features 51, 65 and 3 add optional entries. Every class needs a public no-argument
     * constructor. Any failure becomes a RuntimeException that stops startup, and sub-apps created
     * before it stay in mSubAppInstances.
     */
    protected void createSubApps() {
        try {
            ArrayList<String> subApps = new ArrayList<>();
            subApps.add("com.lorvoro.home.widget.WidgetApplication");
            subApps.add("com.bn.nook.cloud.CloudApplication");
            subApps.add("com.lorvoro.app.ScannerServiceApplication");
            subApps.add("com.lorvoro.lib.shop.common.ShopApplication");
            subApps.add("com.lorvoro.lib.library.LibraryApplication");
            subApps.add("com.lorvoro.lib.settings.SettingsApplication");
            subApps.add("com.lorvoro.app.MonitorNetworkApplication");
            subApps.add("com.lorvoro.app.DownloadReceiverApplication");
            if (hasFeature(51)) {
                subApps.add("com.lorvoro.app.UserLoggedInReceiverApplication");
            }
            if (hasFeature(65)) {
                subApps.add("com.lorvoro.app.AudiobooksApplication");
            }
            if (hasFeature(3)) {
                subApps.add("com.lorvoro.vodplayer.app.VODPlayerApp");
            }
            this.mSubAppInstances.clear();
            for (String className : subApps) {
                SubApp subApp = (SubApp) Class.forName(className).newInstance();
                this.mSubAppInstances.add(subApp);
                subApp.onCreate(this);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void destroySubApps() {
        // Calls onDestroy in creation order, then empties the list.
        for (SubApp subApp : this.mSubAppInstances) {
            subApp.onDestroy();
        }
        this.mSubAppInstances.clear();
    }

    /**
     * Undoes the registration and sub-apps from onCreate, then clears sContext, after which
     * getContext returns null.
     */
    @Override
    public void onTerminate() {
        Log.debugFile(getContext(), "NookApp", "onTerminate. will destroy sub apps.");
        unregisterActivityLifecycleCallbacks(this.mLifecycleCallbacks);
        destroySubApps();
        sContext = null;
        super.onTerminate();
    }

    public ReaderRepository getReaderRepository() {
        return mReaderRepository;
    }

    /**
     * Glide trims its caches in the main process. Level 15, TRIM_MEMORY_RUNNING_CRITICAL, with
     * feature 38 and more than 60000 ms, one minute, since onCreate registers the screen-off
     * receiver; the same pressure in the first minute does nothing.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        CrashTracker.leaveBreadcrumb("onTrimMemory: " + level);
        Log.d("NookApp", "onTrimMemory: " + level);
        if (DeviceUtils.isThisTheMainProcess(this)) {
            getGlide().trimMemory(level);
        }
        if (hasFeature(38) && level == 15 && System.currentTimeMillis() - sAppLaunchTime > 60000) {
            CommonLaunchUtils.registerScreenOffReceiver(this);
        }
    }

    public boolean serverPrefFetchAttempted() {
        return mServerPrefFetchAttempted;
    }

    public void setServerPrefFetchAttempted(boolean serverPrefFetchAttempted) {
        this.mServerPrefFetchAttempted = serverPrefFetchAttempted;
    }

    public void setDisplayThumbnailPref() {
        // Sets the default once: thumbnails on, except on LCD hardware from 2018 or earlier,
        // low-spec devices and V1 devices; an existing value is never overwritten.
        boolean isDeviceLowSpecAndV1 = DeviceUtils.isHardwareLCD2018OrBefore() || DeviceProvider.isLowSpecDevice() || DeviceProvider.isV1Device();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (!prefs.contains("pref_display_thumbnail")) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            prefsEdit.putBoolean("pref_display_thumbnail", !isDeviceLowSpecAndV1);
            prefsEdit.apply();
        }
    }

    /**
     * Copies three global library switches into per-profile keys for every known profile. Each
     * copy runs only when the key without a profile prefix is missing from LibraryPreferences and
     * the old global key exists, while the values are written under the profile prefix plus that
     * key. For example, with profiles 1 and 2 and pref_lib_enable_stacks false, both prefixed
     * library_enable_stack entries become false.
     */
    private void updateLibrarySettingPrefToProfileBased() {
        boolean profileBasedSettingsAreInitialized;
        Log.d("NookApp", "updateLibrarySettingPrefToProfileBased");
        SharedPreferences profileBasedSharedPrefs = getMainContext().getSharedPreferences("LibraryPreferences", 0);
        SharedPreferences sharedPref = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<Long> profilesIds = ProfileHelper.getProfileIds(getContext());
        profileBasedSettingsAreInitialized = profileBasedSharedPrefs.contains("library_enable_stack");
        if (!profileBasedSettingsAreInitialized && sharedPref.contains("pref_lib_enable_stacks")) {
            for (Long profileId : profilesIds) {
                Log.d("NookApp", "updating LibraryPref ((KEY_ENABLE_STACK_ONLY)): " + sharedPref.getBoolean("pref_lib_enable_stacks", true) + " profileId: " + profileId);
                profileBasedSharedPrefs.edit().putBoolean(AppSettingsUtils.getProfilePrefix(profileId) + "library_enable_stack", sharedPref.getBoolean("pref_lib_enable_stacks", true)).apply();
            }
        }
        profileBasedSettingsAreInitialized = profileBasedSharedPrefs.contains("library_enable_shelves_stack");
        if (!profileBasedSettingsAreInitialized && sharedPref.contains("pref_shelf_enable_stacks")) {
            for (Long profileId : profilesIds) {
                Log.d("NookApp", "updating LibraryPref (KEY_ENABLE_SHELVES_ONLY): " + sharedPref.getBoolean("pref_shelf_enable_stacks", false) + " profileId: " + profileId);
                profileBasedSharedPrefs.edit().putBoolean(AppSettingsUtils.getProfilePrefix(profileId) + "library_enable_shelves_stack", sharedPref.getBoolean("pref_shelf_enable_stacks", false)).apply();
            }
        }
        profileBasedSettingsAreInitialized = profileBasedSharedPrefs.contains("library_enable_author_sorting");
        if (!profileBasedSettingsAreInitialized && sharedPref.contains("pref_enable_author_stacks")) {
            for (Long profileId : profilesIds) {
                Log.d("NookApp", "updating LibraryPref (KEY_ENABLE_AUTHOR_ONLY): " + sharedPref.getBoolean("pref_enable_author_stacks", true) + " profileId: " + profileId);
                profileBasedSharedPrefs.edit().putBoolean(AppSettingsUtils.getProfilePrefix(profileId) + "library_enable_author_sorting", sharedPref.getBoolean("pref_enable_author_stacks", true)).apply();
            }
        }
    }

    /**
     * Migrates the status bar preference once on a new thread: the old global value, default
     * false, goes to the key from StatusBarPrefs, and config version 2 marks the job done. The
     * reader module and repository are then built synchronously on the calling thread.
     */
    private void updateReaderSettingsToProfileBased() {
        new Thread(() -> {
            String KEY_SHOW_STATUS_BAR = StatusBarPrefs.getPreferenceKey(this);
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            if (sharedPref != null) {
                boolean updatePref = sharedPref.contains("pref_show_statusbar_config_version") ? false : true;
                if (updatePref) {
                    boolean statusBarDefaultValue = sharedPref.getBoolean("pref_show_statusbar", false);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(KEY_SHOW_STATUS_BAR, statusBarDefaultValue);
                    editor.putInt("pref_show_statusbar_config_version", 2);
                    editor.apply();
                }
            }
        }).start();
        mReadium = new ReaderModule(this);
        mReaderRepository = new ReaderRepository(this, mReadium);
    }

    static void runScreenFreezeCheck(final NookApplication nookApplication, final boolean isLimited) {
        nookApplication.checkScreenFreezes(isLimited);
    }

    /**
     * With feature 64, reads the display TCE state. On underrun it builds an error report, adds
     * file version, format and product type when the last read book is a valid locker product,
     * raises the stored counter, reports the event and reboots. Any other non-empty state does
     * nothing, while an empty state and read failures are logged.
     */
    private void checkScreenFreezes(boolean isLimited) {
        if (hasFeature(64)) {
            try {
                String state = IOUtils.readFile(TCE_STATE_PATH);
                Log.d("NookApp", "checkScreenFreezes: TCE state: " + state);
                if (!TextUtils.isEmpty(state)) {
                    if (state.equals(TCE_STATE_UNDERRUN)) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getMainContext());
                        SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
                        String ean = sharedPreferences.getString("pref_current_read_ean", null);
                        // The book EAN and DRM description go into the report only when the paused
                        // activity is a reader screen; otherwise both fields are NA.
                        AnalyticsManager.ErrorOccurredInfo errorOccurredInfo = new AnalyticsManager.ErrorOccurredInfo("PLATFORM #101", TCE_STATE_UNDERRUN, getMainContext().getString(R.string.error_detail_screen_freeze), isLimited ? ean : "NA", isLimited ? MediaDrmIdDescription.from(this, ean) : "NA");
                        int count = sharedPreferences.getInt(TCE_UNDER_RUN_COUNT_KEY, 0);
                        if (!TextUtils.isEmpty(ean)) {
                            // Blocking lookup on the calling thread, which for the pause callback
                            // is the main thread.
                            Product productInRecentTable = Products.newLockerProductFromEanBlocking(getMainContext(), ean);
                            if (productInRecentTable != null && productInRecentTable.isValid()) {
                                errorOccurredInfo.setFileVersion(String.valueOf(productInRecentTable.getFileVersion()));
                                errorOccurredInfo.setFormatType(productInRecentTable.getFormatType());
                                errorOccurredInfo.setProductType(productInRecentTable.getProductType());
                            }
                        }
                        int newCount = count + 1;
                        sharedPrefsEditor.putInt(TCE_UNDER_RUN_COUNT_KEY, newCount);
                        sharedPrefsEditor.apply();
                        android.util.Log.e("NookApp", "checkScreenFreezes: BEFORE reboot, # times TCE under run: " + newCount);
                        AnalyticsManager.reportErrorOccurredEvent(errorOccurredInfo);
                        EpdUtils.reboot(null);
                        return;
                    }
                    return;
                }
                Log.e("NookApp", "checkScreenFreezes: Cannot get TCE state!");
            } catch (IOException ex) {
                Log.e("NookApp", "checkScreenFreezes: " + ex);
            }
        }
    }

    /**
     * Substring match, so any activity whose local class name contains Reader counts.
     */
    private boolean isReaderActivity(Activity activity) {
        return activity.getLocalClassName().contains("Reader");
    }

    static boolean isClearingApplicationData() {
        return sClearApplicationData;
    }

    /**
     * Tries the preinstalled APK first and then the split APKs; each method returns early when its
     * own case does not apply.
     */
    public static void extractAIR() {
        extractAIRFromPreinstalledApk();
        extractAIRInAppBundle();
    }

    /**
     * Applies only when libCore.so is missing from the native library folder and the app is not
     * split. A recorded version equal to AIR_RUNTIME_VER skips the work; otherwise the
     * preinstalled APK is searched in four system locations in order, and the five runtime
     * libraries are unpacked from lib/armeabi-v7a/ into the main files path.
     */
    private static void extractAIRFromPreinstalledApk() {
        String libCoreFilePath = getMainContext().getApplicationInfo().nativeLibraryDir + "/" + "libCore.so";
        File libCorePathFile = new File(libCoreFilePath);
        Log.d("NookApp", "extractAIRFromPreinstalledApk: libCorePath = " + libCoreFilePath);
        if (!libCorePathFile.exists() && !AppSettingsUtils.hasSplitApks()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainContext());
            String airRuntimeVer = prefs.getString(AIR_RUNTIME_VER_KEY, "");
            Log.d("NookApp", "extractAIRFromPreinstalledApk: airVer = " + airRuntimeVer);
            if (!AIR_RUNTIME_VER.equals(airRuntimeVer)) {
                File apkFile = new File("/system/priv-app/NookApp/NookApp.apk");
                if (!apkFile.exists()) {
                    apkFile = new File("/system/priv-app/NookApp.apk");
                }
                if (!apkFile.exists()) {
                    apkFile = new File("/system/app/NookApp/NookApp.apk");
                }
                if (!apkFile.exists()) {
                    apkFile = new File("/system/app/NookApp.apk");
                }
                if (!apkFile.exists()) {
                    Log.i("NookApp", "extractAIRFromPreinstalledApk: Cannot find pre-installed apk!");
                    return;
                }
                Log.d("NookApp", "extractAIRFromPreinstalledApk: Pre-installed apk path = " + apkFile.getAbsolutePath());
                String[] strings = AIR_RUNTIME_LIBRARIES;
                int length = strings.length;
                for (int i = 0; i < length; i++) {
                    IOUtils.extractZip(apkFile.getAbsolutePath(), "lib/armeabi-v7a/" + strings[i], getMainFilePath());
                }
                File libCorePathFile2 = new File(getMainFilePath() + "/lib/armeabi-v7a/" + "libCore.so");
                // The version is recorded only if libCore.so actually arrived, so a failed
                // extraction is tried again on the next call.
                if (libCorePathFile2.exists()) {
                    prefs.edit().putString(AIR_RUNTIME_VER_KEY, AIR_RUNTIME_VER).apply();
                } else {
                    Log.d("NookApp", "extractAIRFromPreinstalledApk: libCore not found");
                }
            }
        } else if (libCorePathFile.exists()) {
            Log.d("NookApp", "extractAIRFromPreinstalledApk: AIR runtime libraries exist in app library folder, do nothing...");
        } else {
            Log.d("NookApp", "extractAIRFromPreinstalledApk: App bundle mode, do nothing...");
        }
    }

    /**
     * For split APKs, unpacks the runtime libraries for the device ABI from every split into the
     * main files path, unless libCore.so is already in the native library folder or the version
     * was recorded before. The version is recorded only when libCore.so is found in the output
     * afterwards.
     */
    @TargetApi(21)
    private static void extractAIRInAppBundle() {
        if (!AppSettingsUtils.hasSplitApks()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getMainContext());
        String airRuntimeVer = prefs.getString(AIR_RUNTIME_VER_KEY, "");
        String libCoreFilePath = getMainContext().getApplicationInfo().nativeLibraryDir + "/" + "libCore.so";
        boolean versionInRecord = AIR_RUNTIME_VER.equals(airRuntimeVer);
        boolean libCoreFileExists = new File(libCoreFilePath).exists();
        Log.d("NookApp", "extractAIRInAppBundle: airVer = " + airRuntimeVer + ", libCoreFileExists? " + Boolean.toString(libCoreFileExists));
        if (libCoreFileExists || versionInRecord) {
            return;
        }
        String path = "lib/" + AppSettingsUtils.getAbiDirectoryName() + "/";
        String[] splitSourceDirs = getMainContext().getApplicationInfo().splitSourceDirs;
        Log.d("NookApp", "extractAIRInAppBundle: Start extracting air runtime libraries");
        for (String splitSourceDir : splitSourceDirs) {
            File file = new File(splitSourceDir);
            String[] strings = AIR_RUNTIME_LIBRARIES;
            int length = strings.length;
            for (int i = 0; i < length; i++) {
                IOUtils.extractZip(file.getAbsolutePath(), path + strings[i], getMainFilePath());
            }
        }
        File libCorePathFile2 = new File(getMainFilePath() + "/" + path + "libCore.so");
        if (libCorePathFile2.exists()) {
            prefs.edit().putString(AIR_RUNTIME_VER_KEY, AIR_RUNTIME_VER).apply();
        } else {
            Log.d("NookApp", "extractAIRInAppBundle: libCore not found");
        }
    }

    /**
     * Static accessors through which LifecycleCallbacks reads and writes this instance's private
     * state.
     */
    static WebView getDummyWebView(NookApplication nookApplication) {
        return nookApplication.mDummyWebView;
    }

    static void setDummyWebView(NookApplication nookApplication, WebView webView) {
        nookApplication.mDummyWebView = webView;
    }

    static String getDesktopMode(NookApplication nookApplication) {
        return nookApplication.mDesktopMode;
    }

    static void setDesktopMode(NookApplication nookApplication, String desktopMode) {
        nookApplication.mDesktopMode = desktopMode;
    }

    static boolean isOrientationInitialized(NookApplication nookApplication) {
        return nookApplication.mOrientationInitialized;
    }

    static void setOrientationInitialized(NookApplication nookApplication, boolean initialized) {
        nookApplication.mOrientationInitialized = initialized;
    }

    static boolean isReaderActivityOf(NookApplication nookApplication, Activity activity) {
        return nookApplication.isReaderActivity(activity);
    }

    /**
     * Returns the copy in the native library folder if it exists, otherwise the extracted copy
     * under files/lib/, in x86 when the first supported ABI contains x86 and in armeabi-v7a for
     * every other ABI; for example x86_64 maps to x86 and arm64-v8a to armeabi-v7a.
     */
    public static String getLibSTLPath(Context context) {
        String path = context.getApplicationInfo().nativeLibraryDir + "/libstlport_shared.so";
        if (!new File(path).exists()) {
            path = (!Build.SUPPORTED_ABIS[0].contains("x86") ? "armeabi-v7a" : "x86") + "/libstlport_shared.so";
            path = context.getFilesDir().getAbsolutePath() + "/lib/" + path;
        }
        return path;
    }

    /**
     * Same lookup as getLibSTLPath, for libCore.so.
     */
    public static String getLibCorePath(Context context) {
        String path = context.getApplicationInfo().nativeLibraryDir + "/libCore.so";
        if (!new File(path).exists()) {
            path = (!Build.SUPPORTED_ABIS[0].contains("x86") ? "armeabi-v7a" : "x86") + "/libCore.so";
            path = context.getFilesDir().getAbsolutePath() + "/lib/" + path;
        }
        return path;
    }
}
