/*
 * Identifies the hardware the app runs on, measures the screen, windows and storage, reads the
 * app's version from the package manager, and runs the bookkeeping and sync requests that follow
 * an app upgrade. Hardware checks go through getCurrentDevice, which builds one AbstractDevice per
 * process under mLock; each check then compares its integer id, which packs a type bit, a year
 * field and a model number, against the constants. Window checks combine the framework
 * multi-window state with the MultiWindowHost interface that some activities implement. Storage
 * figures come from StatFs on the data directory and the EPD USB mount, adjusted by system
 * properties. Process-wide state lives in static fields that are filled once and never reset: the
 * tablet flags set at class load, the current device, and the cached version strings.
 * updateDataAfterAppUpgrade records the version history first, so the sync code it calls later can
 * read it.
 */
package com.bn.nook.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.annotation.Nullable;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.CloudHandler;
import com.bn.nook.cloud.essentials.RemoteConfigurationShopController;
import com.bn.nook.cloud.sync.AutoSyncWorker;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.AccountHelper;
import com.lorvoro.app.MultiWindowHost;
import com.lorvoro.app.SystemPropertyReader;
import com.lorvoro.cloudcall.GetAllCategoryRequestExecutor;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.usage.AnalyticsManager;

import app.settings.SettingsHelper;
import app.settings.UpgradePrefs;
import com.lorvoro.app.lib.R;
import network.UrlFactory;
import com.lorvoro.util.IOUtils;
import com.lorvoro.util.LocalizationUtils;
import com.bn.nook.util.device.AbstractDevice;
import com.bn.nook.util.device.AvatarDevice;
import com.bn.nook.util.device.EpdDevice;
import com.bn.nook.util.device.GenericDevice;
import com.bn.nook.util.device.LcdDevice;
import com.google.android.gms.common.GoogleApiAvailability;
import app.display.OrientationMonitor.ScreenOrientation;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Utility util to identify the device type, ex, phone and tablet.
 */
public class DeviceUtils {

    /**
     * EPD model ids are NOOK_DEVICE_TYPE_EPD with a small model number and an empty year field,
     * e.g. 0x00200005 = 0x00200000 | 0x5, so the isHardware methods below must compare them for
     * equality rather than by bit test.
     */
    public static final int NOOK_DEVICE_ID_PIPER = 0x00200001;
    public static final String NOOK_MODEL_PIPER = "BNRV510";
    public static final String NOOK_DEVICE_NAME_GENTOO = "GlowLight 4";
    public static final String NOOK_MODEL_GENTOO = "BNRV1100";
    public static final int NOOK_DEVICE_ID_GENTOO = 0x00200005;
    public static final String NOOK_DEVICE_NAME_ADELIE = "GlowLight 4e";
    public static final String NOOK_MODEL_ADELIE = "BNRV1000";
    public static final int NOOK_DEVICE_ID_ADELIE = 0x00200006;
    public static final String NOOK_DEVICE_NAME_EMPEROR = "GlowLight 4 Plus";
    public static final String NOOK_MODEL_EMPEROR = "BNRV1300";
    public static final int NOOK_DEVICE_ID_EMPEROR = 0x00200007;
    public static final int NOOK_DEVICE_ID_JAY = 0x00200002;
    public static final String NOOK_MODEL_JAY = "BNRV520";
    public static final String NOOK_MODEL_LENOVO = "Lenovo TB-X306F";
    public static final String NOOK_MODEL_LENOVOM9 = "TB310FU";
    public static final String NOOK_MODEL_LENOVOK9 = "TB305FUBN";

    /**
     * Product device id and source id strings are kept in pairs per model and are plain strings,
     * not ids in the bit layout; a value can repeat across models.
     */
    public static final String PRODUCT_DEVICE_ID_PIPER           = "96";
    public static final String SOURCE_ID_PIPER                   = "P001000085";
    public static final String PRODUCT_DEVICE_ID_GENTOO          = "146";
    public static final String SOURCE_ID_GENTOO                  = "P001000100";
    public static final String PRODUCT_DEVICE_ID_ADELIE          = "147";
    public static final String SOURCE_ID_ADELIE                  = "P001000099";
    public static final String PRODUCT_DEVICE_ID_EMPEROR         = "151";
    public static final String SOURCE_ID_EMPEROR                 = "P001000101";
    public static final String PRODUCT_DEVICE_ID_JAY             = "119";
    public static final String SOURCE_ID_JAY                     = "P001000091";
    public static final String PRODUCT_DEVICE_ID_LENOVO          = "144";
    public static final String SOURCE_ID_LENOVO                  = "P001000098";
    public static final String PRODUCT_DEVICE_ID_LENOVOM9        = "152";
    public static final String SOURCE_ID_LENOVOM9                = "P001000102";
    public static final String PRODUCT_DEVICE_ID_LENOVOK9        = "153";
    public static final String SOURCE_ID_LENOVOK9                = "P1000104";
    public static final String PRODUCT_DEVICE_ID_84              = "84";
    public static final String PRODUCT_DEVICE_ID_85              = "85";

    /**
     * Model strings for the four generic phone and tablet classes; they line up with the values of
     * the DeviceType enum below.
     */
    public static final String NOOK_MODEL_PHONE = "ANDMBL";
    public static final String NOOK_MODEL_PHONE_HD = "ANDMBLHD";
    public static final String NOOK_MODEL_TABLET = "ANDTBL";
    public static final String NOOK_MODEL_TABLET_HD = "ANDTBLHD";
    /**
     * Avatar ids are NOOK_DEVICE_TYPE_AVATAR plus a year field plus a model number, e.g.
     * 0x00100011 = 0x00100000 | 0x10 | 0x1, so isHardwareAvatar matches every one of them through
     * the type bit alone.
     */
    public static final String NOOK_MODEL_AVATAR_7 = "SGTV100";
    public static final int NOOK_DEVICE_ID_AVATAR_7 = 0x00100011;
    public static final String NOOK_MODEL_AVATAR_7A = "SM-T280";
    public static final int NOOK_DEVICE_ID_AVATAR_7A = 0x00100031;
    public static final String NOOK_MODEL_AVATAR_10 = "SGTV300";
    public static final int NOOK_DEVICE_ID_AVATAR_10 = 0x00100012;
    public static final String NOOK_MODEL_AVATAR_8 = "SM-T710";
    public static final int NOOK_DEVICE_ID_AVATAR_8 = 0x00100021;
    public static final String NOOK_MODEL_AVATAR_8_2016 = "SM-T713";
    public static final int NOOK_DEVICE_ID_AVATAR_8_2016 = 0x00100032;
    public static final String NOOK_MODEL_AVATAR_9 = "SM-T560NU";
    public static final int NOOK_DEVICE_ID_AVATAR_9 = 0x00100022;

    public static final String SOURCE_ID_AVATAR_7 = "P001000083";
    public static final String SOURCE_ID_AVATAR_10 = "P001000084";
    public static final String SOURCE_ID_AVATAR_8 = "P001000086";
    public static final String SOURCE_ID_AVATAR_9 = "P001000087";
    public static final String SOURCE_ID_AVATAR_7A = "P001000088";
    public static final String SOURCE_ID_AVATAR_8_2016 = "P001000089";
    public static final String PRODUCT_DEVICE_ID_AVATAR_7 = "93";
    public static final String PRODUCT_DEVICE_ID_AVATAR_10 = "94";
    /**
     * Holds the same value, "94", as PRODUCT_DEVICE_ID_AVATAR_10, so the two cannot be told apart
     * by this string.
     */
    public static final String PRODUCT_DEVICE_ID_AVATAR_2ND_GENERATION = "94";

    /**
     * Compared for exact equality with Build.MODEL in isRogPhoneOne.
     */
    public static final String ROG_PHONE_ONE = "ASUS_Z01QD";

    /**
     * For the NOOK device type
     *
     * A NOOK device id combines a hardware type bit with a year field (NOOK_DEVICE_YEAR) and a model number.
     */
    public static final int NOOK_DEVICE_TYPE_GENERIC = 0x00000000;  // Not a NOOK
    /**
     * The three hardware type values are single, distinct bits, which lets isHardwareEpd,
     * isHardwareAvatar and isHardwareLCD test an id with a bitwise AND instead of listing every
     * model.
     */
    public static final int NOOK_DEVICE_TYPE_EPD = 0x00200000;
    public static final int NOOK_DEVICE_TYPE_AVATAR = 0x00100000;
    /**
     * Each of these is the Avatar type bit with a year field and a zero model number, e.g.
     * 0x00100020 = 0x00100000 | 0x20.
     */
    public static final int NOOK_DEVICE_TYPE_AVATAR_2014 = 0x00100010;
    public static final int NOOK_DEVICE_TYPE_AVATAR_2015 = 0x00100020;
    public static final int NOOK_DEVICE_TYPE_AVATAR_2016 = 0x00100030;
    public static final int NOOK_DEVICE_TYPE_LCD = 0x00400000;
    /**
     * The mask 0x0000FF0 covers bits 4 to 11, so ANDing an id with it keeps only the year field,
     * e.g. 0x00400061 & 0xFF0 = 0x060.
     */
    public static final int NOOK_DEVICE_YEAR = 0x0000FF0;

    /**
     * These are year field values, not years; getNookDeviceYear maps the four from
     * NOOK_DEVICE_YEAR_2018 up explicitly.
     */
    public static final int NOOK_DEVICE_YEAR_2016 = 0x00000030;
    public static final int NOOK_DEVICE_YEAR_2018 = 0x00000040;
    public static final int NOOK_DEVICE_YEAR_2021 = 0x00000050;
    public static final int NOOK_DEVICE_YEAR_2024 = 0x00000060;
    public static final int NOOK_DEVICE_YEAR_2026 = 0x00000070;

    public static final int NOOK_DEVICE_ID_PAPERBACK = 0x00400031;                // NOOK_DEVICE_TYPE_LCD | NOOK_DEVICE_YEAR_2016 | 0x1
    public static final int NOOK_DEVICE_ID_PAPERBACK_2018 = 0x00400041;  // NOOK_DEVICE_TYPE_LCD | NOOK_DEVICE_YEAR_2018 | 0x1
    public static final int NOOK_DEVICE_ID_PAPERCLIP = 0x00400042;                // NOOK_DEVICE_TYPE_LCD | NOOK_DEVICE_YEAR_2018 | 0x2
    public static final int NOOK_DEVICE_ID_LENOVO = 0x00400051;                   // NOOK_DEVICE_TYPE_LCD | NOOK_DEVICE_YEAR_2021 | 0x1
    public static final int NOOK_DEVICE_ID_LENOVOM9 = 0x00400061;                 // NOOK_DEVICE_TYPE_LCD | NOOK_DEVICE_YEAR_2024 | 0x1
    public static final int NOOK_DEVICE_ID_LENOVOK9 = 0x00400071;                 // NOOK_DEVICE_TYPE_LCD | NOOK_DEVICE_YEAR_2026 | 0x1

    // uuid shared preferences key
    private static final String UUID_SERIAL = "uuid_serial";

    // android id shared preferences key
    private static final String ANDROID_ID = "android_id";

    // Prefix of the NOOK serial
    public static final String SERIAL_PREFIX = "Android-NOOK-";

    // Device strings returned by getDeviceString()
    public static final String ANDROID_DEVICE = "android";
    /**
     * These strings also become the device segment of the remote content URLs built further down.
     */
    public static final String EPD_DEVICE = "epd";
    public static final String QUILL_DEVICE = "quill";

    /**
     * Storage methods below run StatFs on this path; when it cannot be read they get -1.
     */
    public static final String EPD_USB_STORAGE_PATH = "/storage/spsd/"; // Mount path of the EPD USB storage
    public static final String LGE_NEXUS_4 = "Nexus 4";

    public static final String COR_GB = "GB";
    public static final String COR_US = "US";

    /**
     * The URL builders use STAGING_ENV only when ServerSettings reports exactly that string; any
     * other value selects PRODUCTION_ENV.
     */
    public static final String PRODUCTION_ENV = ("production");
    public static final String STAGING_ENV = ("staging");

    /**
     * This threshold is 10,000,000 bytes in decimal units; isAvailableStorageNotEnough compares
     * the free space of the data directory against it.
     */
    public static final long STORAGE_MINIMUM_BYTES_DATA_DIRECTORY = 10 * 1000000L;

    public static final String PACKAGE_NAME_com_lorvoro_app = "com.lorvoro.app";
    public static final String PACKAGE_NAME_bn_ereader   = "bn.ereader";

    public static final String NOOK_MODEL_QUILL = "BNRV700"; // quill
    public static final String NOOK_MODEL_QUILL_32G = "BNRV700A"; // quill 32G variant
    /**
     * Quill ids are the EPD type bit with model numbers 0x3 and 0x4 and no year field.
     */
    public static final int NOOK_DEVICE_ID_QUILL = NOOK_DEVICE_TYPE_EPD | 0x0003;
    public static final int NOOK_DEVICE_ID_QUILL_32G = NOOK_DEVICE_TYPE_EPD | 0x0004;
    public static final String NOOK_MODEL_PAPERBACK = "BNTV450";
    public static final String NOOK_MODEL_PAPERCLIP = "BNTV650";
    public static final String NOOK_MODEL_PAPERBACK_2018 = "BNTV460";
    public static final String SOURCE_ID_QUILL = "P001000096";
    public static final String SOURCE_ID_QUILL_32G = "P001000097";
    public static final String PRODUCT_DEVICE_ID_QUILL = "124";
    /**
     * Both Quill variants share the product device id "124".
     */
    public static final String PRODUCT_DEVICE_ID_QUILL_32G = "124";
    public static final String PRODUCT_DEVICE_ID_PAPERBACK_2018 = "122";
    public static final String PRODUCT_DEVICE_ID_PAPERCLIP = "123";
    public static final String SOURCE_ID_PAPERBACK = "P001000090";
    public static final String SOURCE_ID_PAPERBACK_2018 = "P001000092";
    public static final String SOURCE_ID_PAPERCLIP = "P001000093";
    public static final String RO_PRODUCT_COUNTRYCODE = "USBN";
    public static final String RO_CSC_SALES_CODE_BNN = "BNN";
    /**
     * Key for an int in the default shared preferences; when the key is missing, reads fall back
     * to AccountHelper's default for the context.
     */
    private static final String PURCHASE_ALLOW_TYPE = "purchase_allow_type";

    /**
     * isDeviceHd compares these to the short and the long side of the real display, so orientation
     * does not matter: a real size of 1280 x 800 gives 800 >= 720 and 1280 >= 960, which counts as
     * HD.
     */
    private static final int SCREEN_SIZE_HD_WIDTH = 720;
    private static final int SCREEN_SIZE_HD_HEIGHT = 960;
    /**
     * isHeightBelow980HdpiDevice accepts heights up to and including 900 pixels, and only at
     * DENSITY_HIGH.
     */
    private static final int HDPI_DEVICE_HEIGHT_LIMIT = 900;

    public static final String APP_VERSION_HISTORY = "appVersionHistory";
    /**
     * Returned when the manifest version name has too few dots, and used in place of any version
     * name that contains "master" or "dev".
     */
    private static final String DEFAULT_TWO_DIGIT_SOFTWARE_VERSION = "6.8";
    private static final String DEFAULT_THREE_DIGIT_SOFTWARE_VERSION = "6.8.6";
    private static final String TAG = "DeviceUtils";

    private static final String READIUM2_VERSION = "3.0.3";

    /**
     * isVersion5OrAbove compares the stored version history with VERSION_CODE_501, and
     * isVersion652orBelow compares a version code with VERSION_CODE_652.
     */
    private static final int VERSION_CODE_501 = 1208;
    private static final int VERSION_CODE_652 = 2666;

    /**
     * Both flags are evaluated once, when the class loads; if NookApplication has no main context
     * at that moment, the && short-circuits and the flag stays false for the life of the process,
     * so isTablet, isPhone and getDeviceType then report phone behaviour. The expression is
     * primitive, so the boxed Boolean is never null.
     */
    private static Boolean sIsTablet = NookApplication.getMainContext() != null && NookApplication.getMainContext().getResources().getBoolean(R.bool.is_tablet);
    private static Boolean sIsEpdTablet = NookApplication.getMainContext() != null && NookApplication.getMainContext().getResources().getBoolean(R.bool.is_epd_tablet);

    /**
     * Lazily filled caches where null means not yet computed; once set they are never cleared.
     * They are not synchronized, so concurrent first calls may each compute and store a value.
     */
    private static String cache__low_ram;
    private static String cache__build_tag;
    private static String cache__three_digit_software_version;
    private static String cache__two_digit_software_version;

    /**
     * Each isHardware check goes through getCurrentDevice, which builds the device object once and
     * then returns the same instance.
     */
    public static boolean isHardwareJay(){
        return  getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_JAY;
    }

    public static boolean isHardwareK9() {
        return getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_LENOVOK9;
    }


    /*
     * For all Avatar devices
     */
    public static boolean isHardwareAvatar(){
        // Any id with bit 0x00100000 set counts, whatever its year field or model number.
        return (getCurrentDevice().getNookDeviceId() & DeviceUtils.NOOK_DEVICE_TYPE_AVATAR) != 0;

    }

    public static boolean isHardwareLenovo(){
        return (getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_LENOVO);
    }

    /**
     * Tests the same id, NOOK_DEVICE_ID_LENOVO, as isHardwareLenovo.
     */
    public static boolean isHardwareM10(){
        return  getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_LENOVO;
    }

    public static boolean isHardwareM9(){
        return  getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_LENOVOM9;
    }
    /**
     * True for either of the two newest LCD ids, NOOK_DEVICE_ID_LENOVOM9 and
     * NOOK_DEVICE_ID_LENOVOK9.
     */
    public static boolean isHardwareM9OrK9(){
        return  (isHardwareM9() || isHardwareK9());
    }

    public static boolean isHardwareLcd2018OrGreater() {
        // Lists five LCD ids by equality, so NOOK_DEVICE_ID_PAPERBACK is left out and a new LCD
        // model must be added here by hand; the repeated getCurrentDevice calls all return the
        // cached device.
        return  getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_PAPERBACK_2018 ||
                getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_PAPERCLIP || getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_LENOVO
                || getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_LENOVOM9 || getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_LENOVOK9;
    }
    /*
     * For the NOOK EPD devices
     */
    public static boolean isHardwareEpd(){
        // EpdUtils is asked first and short-circuits; the type bit of the device id is only
        // consulted when it says no.
        return  EpdUtils.isEpdHardware() || ((getCurrentDevice().getNookDeviceId() & DeviceUtils.NOOK_DEVICE_TYPE_EPD) != 0);
    }

    /*
     * For the NOOK EPD device: Piper only
     */
    public static boolean isHardwarePiper(){
        return getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_PIPER;
    }
    public static boolean isHardwareGentoo(){
        return getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_GENTOO;
    }
    public static boolean isHardwareAdelie(){
        return getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_ADELIE;
    }
    public static boolean isHardwareEmperor(){
        return getCurrentDevice().getNookDeviceId() == NOOK_DEVICE_ID_EMPEROR;
    }
    public static boolean isHardwareSolutionAwB300(){
        // Solution Awaken B300 devices: Adelie, Gentoo and Emperor
        return isHardwareAdelie() || isHardwareGentoo() || isHardwareEmperor();
    }

    /**
     * Bit test on NOOK_DEVICE_TYPE_LCD, so every LCD id matches, whatever its year.
     */
    public static boolean isHardwareLCD() {return  (getCurrentDevice().getNookDeviceId() & DeviceUtils.NOOK_DEVICE_TYPE_LCD) != 0;}

    /**
     * Up to 0x30 the year field counts years after 2013 in steps of 0x10; from
     * NOOK_DEVICE_YEAR_2018 on, each field value gives the year its constant names. Example: NOOK_DEVICE_ID_PAPERBACK,
     * 0x00400031, masks to 0x030 = 48, and 48 / 16 = 3, giving 2016. NOOK_DEVICE_ID_AVATAR_7,
     * 0x00100011, masks to 0x010 and gives 2014. An id with no year field gives 2013.
     */
    public static int getNookDeviceYear() {
        int yearField = getCurrentDevice().getNookDeviceId() & NOOK_DEVICE_YEAR;
        // The later year fields need explicit cases because the formula in the default branch
        // would give 0x40 / 16 = 4 and so 2017 for NOOK_DEVICE_YEAR_2018.
        switch (yearField) {
            case NOOK_DEVICE_YEAR_2018: return 2018;
            case NOOK_DEVICE_YEAR_2021: return 2021;
            case NOOK_DEVICE_YEAR_2024: return 2024;
            case NOOK_DEVICE_YEAR_2026: return 2026;
            default: return (2013 + (yearField / 16));
        }
    }

    /**
     * Of the LCD ids, NOOK_DEVICE_ID_PAPERBACK, NOOK_DEVICE_ID_PAPERBACK_2018 and
     * NOOK_DEVICE_ID_PAPERCLIP pass this check, while the three LENOVO ids, with year fields 0x50
     * to 0x70, do not.
     */
    public static boolean isHardwareLCD2018OrBefore() {return isHardwareLCD() && getNookDeviceYear() <= 2018;}

    public static boolean isHardwareLcd2018() {return isHardwareLCD() && getNookDeviceYear() == 2018;}

    public static String getProductDeviceId(Context context) {
        // Delegates to the current device; of these two methods only the source-id form hands the
        // context on.
        return getCurrentDevice().getProductDeviceId();
    }

    public static String getProductSourceId(Context context) {
        return getCurrentDevice().getProductSourceId(context);
    }

    public static boolean isNexus4() {
        return LGE_NEXUS_4.equals(Build.MODEL);
    }

    /**
     * To determine whether it is on epd tablet or not.
     *
     * @return true if it is running on epd tablet mode.
     */
    public static boolean isEpdTablet() {
        // Returns the flag computed once at class load, so it does not follow later configuration
        // changes.
        return sIsEpdTablet;
    }

    /**
     * To determine whether it is quill device or not, by its device id.
     */
    public static boolean isHardwareQuill() {
        int currentDeviceIdl = getCurrentDevice().getNookDeviceId();
        // Both the base and the 32G Quill id count, because each has its own model number.
        return currentDeviceIdl == NOOK_DEVICE_ID_QUILL || currentDeviceIdl == NOOK_DEVICE_ID_QUILL_32G;
    }
    /**
     * To determine whether it is quick start guide supported or not.
     */
    public static boolean isQuickStartGuideAvailable() {
        // Hidden on the three SolutionAwB300 models and on the model matched by isHardwareLenovo;
        // the user guide below is hidden only on the latter.
        return !isHardwareSolutionAwB300() && !isHardwareLenovo();
    }

    public static boolean isUserGuideAvailable() {
        return !isHardwareLenovo();
    }


    /**
     * To determine whether it is a tablet or not.
     *
     * @return true if it is running on tablet mode.
     */
    public static boolean isTablet() {
        return sIsTablet;
    }

    /**
     * To determine whether it is a phone or not.
     *
     * @return true if it is running on phone mode.
     */
    public static boolean isPhone() {
        return !sIsTablet;
    }

    /**
     * Whether it runs in phone mode; the context form that the reader and web screens call.
     */
    public static boolean isPhone(Context context) {
        // The context is not consulted; the answer is the same class-load flag that isPhone()
        // returns.
        return isPhone();
    }

    /**
     * To determine whether it is cellular connected or not.
     *
     * @return true if it is cellular connected mode.
     */
    public static boolean isCellularConnected(Context context) {
        // feature 45 gates cellular support
        if (!NookApplication.hasFeature(45)) {
            return false;
        }

        boolean isCellularConnected = false;
        // getNetworkInfo for TYPE_MOBILE gives null when the device has no mobile network, which
        // is handled as not connected.
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (networkInfo != null && networkInfo.isConnected()) {
            isCellularConnected = true;
        }
        return isCellularConnected;
    }

    /**
     * To determine whether the cellular is supported by device
     *
     * @return true if the device supports cellular network
     */
    public static boolean isCellularSupportedDevice(Context context) {
        // feature 45 gates cellular support
        if (!NookApplication.hasFeature(45)) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        // The telephony system feature is the quick answer; only when it is absent does the method
        // fall back to asking whether any mobile NetworkInfo exists.
        boolean isSystemCellularCapable = pm
                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        if (isSystemCellularCapable) {
            return true;
        }

        // Although system feature is not supported, we check whether network information is available
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (conn.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null);
    }

    /**
     * To suppor the EPub 3 standard or not.
     *
     * @return true if it supports all EPub 3 formats.
     */
    public static boolean supportEPub3(Context context) {
        // Read from a boolean resource, so the value can differ per resource qualifier of the
        // context's configuration.
        return context.getResources().getBoolean(R.bool.support_epub3);
    }

    /**
     * To support the portrait mode only or not.
     *
     * @return true if it supports portrait mode only.
     */
    public static boolean isPortraitOnly(Context context) {
        return context.getResources().getBoolean(R.bool.support_portrait_only);
    }

    public static boolean isAvailableStorageNotEnough() {
        // getAvailableStorageDataDirectory returns -1 when StatFs fails, which is below the
        // minimum, so a failed read counts as not enough storage.
        return DeviceUtils.getAvailableStorageDataDirectory() < STORAGE_MINIMUM_BYTES_DATA_DIRECTORY;
    }

    public static boolean isOrientationLandscape(Context context) {
        // A null context gives false here; isOrientationPortrait below has no such check and needs
        // a non-null context.
        return context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isOrientationPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static void saveAndroidIdToDb(Context context, String androidIdStr) {
        // Stored through AccountHelper under a fixed settings key, which is a separate store from
        // the default shared preference that getAndroidID reads.
        AccountHelper.saveSetting(context, "com.bn.device.system.android_id", androidIdStr);
    }

    public static void saveUuidToDb(Context context, String uuidStr) {
        AccountHelper.saveSetting(context, "com.bn.device.system.uuid", uuidStr);
    }

    public static String loadAndroidIdFromDb(Context context) {
        String androidId = AccountHelper.getAndroidId(context);

        // A null or empty id is turned into the placeholder "Not Set", so callers always get a
        // displayable string.
        return TextUtils.isEmpty(androidId) ? "Not Set" : androidId;
    }

    public static String loadUuidFromDb(Context context) {
        String uuidStr = AccountHelper.getUuid(context);

        return TextUtils.isEmpty(uuidStr) ? "Not Set" : uuidStr;
    }

    public static String getUUIDSerial(Context context) {
        // Reads the default shared preferences under UUID_SERIAL; a missing key gives "Not Set".
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DeviceUtils.UUID_SERIAL, "Not Set");
    }

    public static String getAndroidID(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DeviceUtils.ANDROID_ID, "Not Set");
    }

    public static ScreenOrientation getOrientation() {
        // Uses the application context's default display, so the result is the display rotation
        // rather than anything specific to one activity's window.
        int rotation = ((WindowManager) NookApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return ScreenOrientation.PORTRAIT;
            case Surface.ROTATION_90:
                return ScreenOrientation.LANDSCAPE;
            case Surface.ROTATION_180:
                return ScreenOrientation.REVERSED_PORTRAIT;
            case Surface.ROTATION_270:
                return ScreenOrientation.REVERSED_LANDSCAPE;
            // Any rotation value outside the four Surface constants is reported as portrait.
            default:
                return ScreenOrientation.PORTRAIT;
        }
    }

    public static boolean isInSSplitWindow(@Nullable Context context){
        // Only contexts that implement MultiWindowHost can be in this mode; a split window needs
        // both the multi-window and the scale-window flag.
        if(!(context instanceof MultiWindowHost)){
            return false;
        }

        MultiWindowHost host = (MultiWindowHost) context;
        return host.isMultiWindow() && host.isScaleWindow();
    }

    public static boolean isInSMultiWindow(@Nullable Context context){
        if(!(context instanceof MultiWindowHost)){
            return false;
        }

        MultiWindowHost host = (MultiWindowHost) context;
        return host.isMultiWindow();
    }

    public static boolean isInAndroidMultiWindow(@Nullable Context context) {
        // Only a direct Activity is checked; a ContextWrapper around an activity gives false,
        // since no unwrapping is done here (getActivity below does that).
        if (context instanceof Activity) {
            Activity act = (Activity) context;
            return act.isInMultiWindowMode();
        } else {
            return false;
        }
    }

    public static boolean isInMultiWindow(@Nullable Context context) {
        if (EpdUtils.isEpd()) {
            // multi window is not supported for EPD devices
            return false;
        }
        // Either the framework multi-window state or the MultiWindowHost state is enough.
        return isInAndroidMultiWindow(context) || isInSMultiWindow(context);
    }

    public static boolean isBottom(Activity activity, boolean isInMultiWindow){
        // A window whose top edge is below 0 on screen is treated as the lower window; isTop
        // requires the top edge at exactly 0. Outside multi-window both return false without
        // measuring.
        return isInMultiWindow && DeviceUtils.getWinStartY(activity) > 0;
    }

    public static boolean isTop(Activity activity, boolean isInMultiWindow){
        return isInMultiWindow && DeviceUtils.getWinStartY(activity) == 0;
    }

    public static boolean isPortraitBottomInMutiWindow(Activity activity, boolean isInMultiWindow){
        // These checks combine the window position with the display rotation from getOrientation,
        // so the same lower window is told apart in ROTATION_0 and ROTATION_180.
        return isBottom(activity, isInMultiWindow) && DeviceUtils.getOrientation() == ScreenOrientation.PORTRAIT;
    }

    public static boolean isPortraitTopInMutiWindow(Activity activity, boolean isInMultiWindow){
        return isTop(activity, isInMultiWindow) && DeviceUtils.getOrientation() == ScreenOrientation.PORTRAIT;
    }

    public static boolean isReversedPortraitBottomInMutiWindow(Activity activity, boolean isInMultiWindow){
        return isBottom(activity, isInMultiWindow) && DeviceUtils.getOrientation() == ScreenOrientation.REVERSED_PORTRAIT;
    }

    public static boolean isReversedPortraitTopInMutiWindow(Activity activity, boolean isInMultiWindow){
        return isTop(activity, isInMultiWindow) && DeviceUtils.getOrientation() == ScreenOrientation.REVERSED_PORTRAIT;
    }

    public static boolean isLandscapeNotInMultiWindow(Activity activity){
        // Uses the configuration's orientation, not the display rotation, so both landscape
        // rotations count.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                !DeviceUtils.isInMultiWindow(activity);
    }

    public static boolean isLandscapeRightInMutiWindow(Activity activity, boolean isInMultiWindow){
        // The right window in ROTATION_90 is recognised by a left edge greater than 0; the
        // reversed-landscape check below wants the left edge at exactly 0.
        return isInMultiWindow && DeviceUtils.getWinStartX(activity) > 0 && DeviceUtils.getOrientation() == ScreenOrientation.LANDSCAPE;
    }

    public static boolean isReversedLandscapeLeftInMutiWindow(Activity activity, boolean isInMultiWindow){
        return isInMultiWindow && DeviceUtils.getWinStartX(activity) == 0 && DeviceUtils.getOrientation() == ScreenOrientation.REVERSED_LANDSCAPE;
    }

    public static boolean isLandscapeInMutiWindow(boolean isInMultiWindow){
        return isInMultiWindow && (DeviceUtils.getOrientation() == ScreenOrientation.LANDSCAPE ||
                DeviceUtils.getOrientation() == ScreenOrientation.REVERSED_LANDSCAPE);
    }

    private static int getShortSideInSMultiWindowMode(Context context){
        // Passing false returns pixel sizes; a null from either call, meaning the context is not a
        // host activity or is not in multi-window, becomes 0, e.g. width 900 and height null give
        // a short side of 0.
        Integer width = DeviceUtils.getMultiWindowWidth(context, false);
        Integer height = DeviceUtils.getMultiWindowHeight(context, false);

        if(width == null){
            width = 0;
        }

        if(height == null){
            height = 0;
        }

        return Math.min(width, height);
    }

    public static boolean isPhoneSizeOfSMultiWindow(Context context, int thresholdSizeLimitInDp){
        // The comparison is strict on both sides: with a threshold of 600 and a short side of
        // exactly 600, neither this check nor isTabletSizeOfSMultiWindow is true.
        return DeviceUtils.isInSSplitWindow(context) && getShortSideInSMultiWindowMode(context) < thresholdSizeLimitInDp;
    }

    public static boolean isLandscapePhoneSizeOfSMultiWindow(Context context, int thresholdSizeLimitInDp){
        // A square window is not narrower than it is tall, so it counts as landscape here.
        return !DeviceUtils.isWidthSmallerThanHeightInSMultiWindow(context) && DeviceUtils.isPhoneSizeOfSMultiWindow(context, thresholdSizeLimitInDp);
    }

    public static boolean isPortraitPhoneSizeOfSMultiWindow(Context context, int thresholdSizeLimitInDp){
        return DeviceUtils.isWidthSmallerThanHeightInSMultiWindow(context) && DeviceUtils.isPhoneSizeOfSMultiWindow(context, thresholdSizeLimitInDp);
    }

    public static boolean isTabletSizeOfSMultiWindow(Context context, int thresholdSizeLimitInDp){
        return DeviceUtils.isInSSplitWindow(context) && getShortSideInSMultiWindowMode(context) > thresholdSizeLimitInDp;
    }

    public static boolean isWidthSmallerThanHeightInSMultiWindow(Context context){
        Integer height = DeviceUtils.getMultiWindowHeight(context, false);
        Integer width = DeviceUtils.getMultiWindowWidth(context, false);

        // False outside MultiWindowHost multi-window, and also when either size is null, so the
        // Integer comparison never unboxes null.
        return DeviceUtils.isInSMultiWindow(context) && height != null && width != null && width < height;
    }

    public static int getNavigationBarHeight(Activity activity) {
        int height = 0;
        Resources resources = activity.getResources();
        // Looks up the framework dimension by name; getIdentifier returns 0 when it is absent,
        // leaving the height at 0. The value is the configured bar height, not proof that a bar is
        // shown.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            height = resources.getDimensionPixelSize(id);
        }

        return height;
    }

    public static int getWidth(Activity activity){
        if (activity != null){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getMetrics reports the area available to the app, excluding system decorations; a
            // null activity gives 0.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.widthPixels;
        }else{
            return 0;
        }
    }

    public static int getHeight(Activity activity){
        if (activity != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            return displayMetrics.heightPixels;
        }else{
            return 0;
        }
    }

    /**
     * Chromebook detection uses the ARC device management system feature.
     */
    public static boolean onChromebook(Context context){
        String FEATURE_DPC_DETECTION = "org.chromium.arc.device_management";
        return context.getPackageManager().hasSystemFeature(FEATURE_DPC_DETECTION);
    }

    public static boolean isPurchaseEnableViaWeb(){
        // Purchase via web means the stored type equals 2; when the key has never been written, or
        // has been removed, AccountHelper's default is compared instead.
        return PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getInt(DeviceUtils.PURCHASE_ALLOW_TYPE,
                        AccountHelper.getDefaultPurchaseAllowType(NookApplication.getContext()))
                == 2;
    }

    public static boolean purchaseDisabled(){
        // Purchases count as disabled when the stored or default type equals 0.
        return PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getInt(DeviceUtils.PURCHASE_ALLOW_TYPE,
                        AccountHelper.getDefaultPurchaseAllowType(NookApplication.getContext()))
                == 0;
    }

    public static int getPurchaseAllowType() {
        return PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getInt(DeviceUtils.PURCHASE_ALLOW_TYPE, AccountHelper.getDefaultPurchaseAllowType(NookApplication.getContext()));
    }

    public static void setPurchaseAllowType(Context context, int purchaseAllowType){
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefEditor.putInt(DeviceUtils.PURCHASE_ALLOW_TYPE, purchaseAllowType);
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        prefEditor.apply();
    }
    public static void removePurchaseAllowTypePrefKey(Context context){
        // After removal, the getters above fall back to AccountHelper's default again.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(DeviceUtils.PURCHASE_ALLOW_TYPE)
                .apply();
    }
    /**
     * To get the NOOK orientation and screen size, Portrait Touch/Landscape Touch and FullScreen/SplitView/SlideOver
     * @param context
     * @param orientation
     * @return String[0] = orientation with suffix i.e. "LS " or "PT " (for Landscape/Potrait), String[1] = screenStatus with suffix
     *          ie. "50%", "FS" etc.; null if there is no window manager.
     */
    public static String[] getOrientationAndScreenSize(Context context, int orientation) {
        // Passing -1 for both sizes tells the longer overload to measure the view from the
        // display's metrics.
        return getOrientationAndScreenSize(context, orientation, -1, -1);
    }

    public static String[] getOrientationAndScreenSize(Context context, int orientation, int view_width, int view_height) {
        Context actContext = context;
        WindowManager manager = (WindowManager) actContext.getSystemService(Context.WINDOW_SERVICE);
        if (manager != null) {
            String objNameOrientation;
            String objNameScreenSize;
            String[] screenFormat = new String[2];
            Display display = manager.getDefaultDisplay();
            DisplayMetrics dmReal = new DisplayMetrics();
            // getRealMetrics covers the whole display, including system bars, which the
            // comparisons below treat as full screen.
            display.getRealMetrics(dmReal);
            int realWidth = dmReal.widthPixels;
            int realHeight = dmReal.heightPixels;

            // Measurement only happens when both sizes are negative; if just one is negative it is
            // used as given.
            if (view_width < 0 && view_height < 0) {
                DisplayMetrics dmFake = new DisplayMetrics();
                display.getMetrics(dmFake);
                view_width = dmFake.widthPixels;
                view_height = dmFake.heightPixels;
            }

            // Both sides within 200 pixels of the real size count as full screen, and only then
            // does the orientation argument decide the prefix: a real 1080 x 2400 display with a
            // 1080 x 2250 view gives differences of 0 and 150, hence "FS".
            if (realHeight - view_height < 200 && realWidth - view_width < 200) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        objNameOrientation = "PT ";
                    } else {
                        objNameOrientation = "LS ";
                    }

                objNameScreenSize = "FS";
            } else if (realHeight - view_height < 200){
                objNameOrientation = "LS ";
                objNameScreenSize = getAppWindowPercent(realWidth, view_width);
            } else {
                // Otherwise the height is the reduced side, and the result is "PT " with a height
                // percentage.
                objNameOrientation = "PT ";
                objNameScreenSize = getAppWindowPercent(realHeight, view_height);
            }
            screenFormat[0] = objNameOrientation;
            screenFormat[1] = objNameScreenSize;

            Log.d(TAG, " Orientation And Screen Size Dimension = " + screenFormat[0] + screenFormat[1]);
            return screenFormat;
        }
        return null;
    }

    /**
     * Evaluate the percent window size of our app.
     * @param full The size of full screen.
     * @param part The size of our app.
     * @return the size percent of app.
     */
    private static String getAppWindowPercent(int full, int part) {
        // Integer division truncates, e.g. part 799 of full 2400 gives 79900 / 2400 = 33, hence
        // "<33%"; a full size of 0 throws ArithmeticException.
        int percent=part*100 / full;

        // The buckets are: up to 33 is "<33%", 34 to 45 "<50%", 46 to 50 "50%", 51 to 65 ">50%",
        // 66 to 89 ">66%", and 90 or more "FS".
        if (percent <= 33)
            return  "<33%";
        if (percent <= 45)
            return  "<50%";
        if (percent > 45 && percent <=  50)
            return "50%";
        if (percent < 66)
            return ">50%";
        if (percent < 90)
            return ">66%";

        return "FS";
    }

    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getSize excludes system bars while getRealSize below includes them, which is what
        // hasNavBar compares.
        display.getSize(size);
        return size;
    }

    public static Point getRealScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);

        return realSize;
    }

    // Full Screen Size with Dp Taking Navigation bar into consideration
    public static Point getRealScreenSize( Activity activity, boolean dp) {
        DisplayMetrics metrics = new DisplayMetrics();

        // With a null activity the metrics stay at their zero defaults; the dp branch then
        // computes 0f / 0f, which is NaN and casts to 0, so the result is (0, 0).
        if(activity != null) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }

        if (dp) {
        // The casts truncate, e.g. 1080 pixels at density 2.625 gives 411.43 and so 411 dp.
        int realWidthDp = (int)(metrics.widthPixels/metrics.density);
        int realHeightDp = (int)(metrics.heightPixels/metrics.density);
        return new Point(realWidthDp, realHeightDp);
        } else {
            return new Point(metrics.widthPixels, metrics.heightPixels);
        }
    }

    public static boolean hasNavBar(Context context) {
        Point usableSize = getAppUsableScreenSize(context);
        Point realSize = getRealScreenSize(context);
        // Either axis being shorter than the real display is enough, so a bar on the side in
        // landscape is detected as well as one at the bottom.
        return usableSize.x < realSize.x
                || usableSize.y < realSize.y;

    }

    public static boolean isHeightBelow980HdpiDevice() {
        DisplayMetrics dm = NookApplication.getContext().getResources().getDisplayMetrics();
        // Reads the application resources' metrics; DENSITY_HIGH is 240 dpi, and heights up to 900
        // pixels pass.
        return dm.densityDpi == DisplayMetrics.DENSITY_HIGH && dm.heightPixels <= HDPI_DEVICE_HEIGHT_LIMIT;
    }

    public static String getDeviceString() {
        // "android" unless EpdUtils reports EPD; an EPD device reports "quill" only when its id is
        // also one of the two Quill ids.
        String device = ANDROID_DEVICE;
        if (EpdUtils.isEpd()) {
            device = EPD_DEVICE;
            if (isHardwareQuill())
                device = QUILL_DEVICE;
        }

        return device;
    }

    public static boolean isThisTheMainProcess(Context ctx){
        String mainProcessName = getNameOfThisProcess(ctx);
        // A null context leaves pkgName empty; getNameOfThisProcess then fails inside its try and
        // also returns "", so the two compare equal and the method returns true.
        String pkgName = ctx == null ? "" : ctx.getPackageName();
        Log.d(TAG, "isThisTheMainProcess pkgName = " + pkgName + ", processName = " + mainProcessName);
        return pkgName.equals(mainProcessName);
    }

    public static String getNameOfThisProcess(Context ctx){
        String processName = "";
        try{
            ActivityManager activityManager = (ActivityManager) ctx
                    .getSystemService(Context.ACTIVITY_SERVICE);

            int myPid = android.os.Process.myPid();
            // The running process list can be null, which emptyIfNull turns into an empty list;
            // the loop keeps the last entry whose pid matches, and any exception leaves the name
            // as "".
            List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager
                    .getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo :
                    emptyIfNull(processInfos))
            {
                if (processInfo.pid == myPid)
                {
                    processName = processInfo.processName;
                }
            }
        }catch(Exception ex){
            Log.e(TAG, "Exception getting name of the process " + ex);
        }

        return processName;
    }

    public static List<ActivityManager.RunningAppProcessInfo> emptyIfNull
            (List<ActivityManager.RunningAppProcessInfo> b) {
        // The empty list returned for null is immutable, so callers must only read it.
        return b == null ? Collections.<ActivityManager.RunningAppProcessInfo>emptyList() : b;
    }

    public static Point getScreenSize(Activity activity)
    {
        return getScreenSize(activity.getWindowManager());
    }

    public static Point getScreenSize(WindowManager manager)
    {
        DisplayMetrics dm = new DisplayMetrics();
        // getMetrics gives the app-usable size, not the real display size.
        manager.getDefaultDisplay().getMetrics(dm);
        return new Point(dm.widthPixels, dm.heightPixels);
    }


    /**
     * getRealSize became available in API level 17, which is what the annotation declares.
     */
    @TargetApi(17)
    public static boolean isDeviceHd(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();
        wm.getDefaultDisplay().getRealSize(realSize);

        // Taking min and max makes the HD test independent of the current rotation.
        int displayWidth = Math.min(realSize.x, realSize.y);
        int displayHeight = Math.max(realSize.x, realSize.y);

        return displayWidth >= SCREEN_SIZE_HD_WIDTH && displayHeight >= SCREEN_SIZE_HD_HEIGHT;
    }

    public static int getScreenHeight(Activity activity) {
        return getScreenSize(activity).y;
    }

    public static int getScreenWidth(Activity activity) {
        return getScreenSize(activity).x;
    }

    public static boolean isDebugBuild(Context context) {
        // Tests the FLAG_DEBUGGABLE bit that the build sets in the application info.
        return (0 != (context.getApplicationContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    /**
     * Get disk usable space with the provided disk path.
     * @param diskPath the location of disk.
     * @return return the usable space with bytes, or -1 if it cannot be read.
     */
    public static long getAvailableSpace(String diskPath) {
        try {
            // StatFs throws on a path it cannot read; the catch turns that into -1. The product of
            // block size and free blocks is in bytes, e.g. 4096 x 250,000 = 1,024,000,000.
            StatFs stat = new StatFs(diskPath);
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return blockSize * availableBlocks;
        } catch (Exception ignored) {
            return -1;
        }
    }

    public static long getAvailableStorageDataDirectory(){
        String path = Environment.getDataDirectory().getPath();
        return getAvailableSpace(path);
    }

    /**
     * Get disk size with the provided disk path.
     * @param diskPath the location of disk.
     * @return return the disk size with bytes, or -1 if it cannot be read.
     */
    public static long getMaxSpace(String diskPath) {
        try {
            StatFs stat = new StatFs(diskPath);
            long blockSize = stat.getBlockSizeLong();
            // Same calculation as getAvailableSpace, but with the total block count, so it yields
            // the size of the file system.
            long availableBlocks = stat.getBlockCountLong();
            return blockSize * availableBlocks;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * To format the bytes size to human readable format.
     * @param sizeBytes the size with bytes
     * @return the formated size string
     */
    public static String formatSize(long sizeBytes) {
        // Formatting goes through the platform Formatter with the application context, so the
        // units and separators follow its locale.
        return Formatter.formatFileSize(NookApplication.getContext(), sizeBytes);
    }

    /**
     * To get the available space on NOOK external memory.
     * @return the formated size string
     */
    public static String getAvailableExternalMemorySize() {
        String path = EPD_USB_STORAGE_PATH;
        long availableSpace = getAvailableSpace(path);
        return formatSize(availableSpace);
    }

    /**
     * To get the available space on NOOK internal memory.
     * @return the formated size string
     */
    public static String getAvailableNookMemorySize() {
        String path = Environment.getDataDirectory().getAbsolutePath();
        long availableSpace = getAvailableSpace(path);
        // The reserved sparse size is taken off the free space of the data directory before
        // formatting.
        return formatSize(availableSpace - getReservedSparseSize());
    }

    /**
     * To get the reserved sparse size.
     * @return a long value of reserved sparse size.
     */
    public static long getReservedSparseSize() {
        long reservedSparseSize = 0;
        try {
            // Reserved size is the USB storage's total size minus the bn.usb_storage_size
            // property, e.g. 8,000,000,000 minus 6,000,000,000 gives 2,000,000,000; if parsing
            // throws, the failure is logged and 0 is returned.
            String bnUsbStorageSize = SystemPropertyReader.get("bn.usb_storage_size", "0");
            reservedSparseSize = getMaxSpace(EPD_USB_STORAGE_PATH) - Long.parseLong(bnUsbStorageSize);
        } catch (Exception ex) {
            Log.e(TAG, "getReservedSparseSize failed: " + ex);
        }
        return reservedSparseSize;
    }

    /**
     * To get NOOK internal storage size.
     * @return the formated size string.
     */
    public static String getTotalNookMemorySize() {
        String path = Environment.getDataDirectory().getAbsolutePath();
        // The internal total is the data file system's size minus the USB storage's size.
        long totalNook = getMaxSpace(path) - getMaxSpace(EPD_USB_STORAGE_PATH);
        return formatSize(totalNook);
    }

    /**
     * To get the total NOOK external memory size.
     * @return the formated size string.
     */
    public static String getTotalExternalMemorySize() {
        String extTotal = formatSize(getMaxSpace(EPD_USB_STORAGE_PATH));
        return extTotal;
    }

    /**
     * To get the available space on Android internal memory, less a 10 MB margin.
     * @param checkUMSReserved true, to consider UMS reserved space as well.
     * @return the formated size string.
     */
    public static String getAvailableInternalMemorySize(boolean checkUMSReserved) {
        String path = Environment.getDataDirectory().getAbsolutePath();
        long available = getAvailableSpace(path);
        long alloc = 0;
        if (checkUMSReserved) {
            // umsUsed is the space already taken on the USB storage and recorded is the persisted
            // block size. When umsUsed is at or below recorded, the unused part of the reservation
            // is added back: free 2,000,000,000, recorded 500,000,000 and used 200,000,000 give
            // 2,000,000,000 - 10,485,760 + 300,000,000 = 2,289,514,240.
            long umsUsed = getMaxSpace(EPD_USB_STORAGE_PATH) - getAvailableSpace(EPD_USB_STORAGE_PATH);
            long recorded = 0L;

            try {
                String umsBlockSize = SystemPropertyReader.get("persist.nook.ums_block_size", String.valueOf(0));
                recorded = Long.parseLong(umsBlockSize);
            } catch(Exception ex) {
            }
            Log.d("DeviceUtils", "getAvailableInternalMemorySize: umsUSed = "
                    + umsUsed + " / recorded blocked = " + recorded);
            if (umsUsed <= recorded) {
                alloc = available - 10485760L + recorded - umsUsed;
            }
            else {
                // When the used space already exceeds the recorded reservation, only the recorded
                // amount is added back.
                alloc = available - 10485760L + recorded;
            }
        } else {
            alloc = available - 10485760L;
        }
        return formatSize(alloc);
    }

    /**
     * To get the total internal memory size.
     * @return the formated size string.
     */
    public static String getTotalInternalMemorySize() {
        String path = Environment.getDataDirectory().getAbsolutePath();
        long totalSpace = getMaxSpace(path);
        return formatSize(totalSpace);
    }

    /**
     * To get current NOOK device type.
     * @return Current NOOK Device Type
     */
    public static AbstractDevice getCurrentDevice() {
        // Double-checked locking: the volatile field lets other threads see a fully built device
        // without taking the lock. Detection runs EpdDevice, then LcdDevice, then AvatarDevice,
        // and the first non-null result wins, so later detectors are never asked; GenericDevice
        // ensures the result is never null.
        if (sCurrentDevice == null) {
            synchronized (mLock) {
                if (sCurrentDevice == null) {
                    sCurrentDevice = EpdDevice.getDevice();
                    if (sCurrentDevice == null) {
                        sCurrentDevice = LcdDevice.getDevice();
                        if (sCurrentDevice == null) {
                            sCurrentDevice = AvatarDevice.getAvatarDevice();
                            if (sCurrentDevice == null) {
                                // If all else fails, fall back to an unknown device.
                                sCurrentDevice = new GenericDevice();
                            }
                        }
                    }
                }
            }
        }

        return sCurrentDevice;
    }

    /**
     * To get the composite version from the manifest, prefixed with "manifest: ".
     *
     * @param context
     * @param buildTag
     */
    public static String getBuildTagCompositeFromManifest(Context context, String buildTag) {
        return "manifest: " + getVersionCompositeFromManifest(context);
    }

    /**
     * Holds the device built by getCurrentDevice; it is set once, inside the lock, and never
     * cleared.
     */
    private static volatile AbstractDevice sCurrentDevice = null;

    public static String getModelName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Lock object used only by getCurrentDevice to guard the first build of the device.
     */
    private static final Object mLock = new Object();

    /**
     * To get the currently touch screen firmware version property.
     *
     * @return The firmware version as a string
     */
    public static String getTouchFirmwareVersion() {
        String value = "";
        FileInputStream fis;
        try {
            // Reads only the first line of the sysfs file; a missing file or an I/O error prints a
            // stack trace and returns "", and an empty file makes readLine return null.
            fis = new FileInputStream("/sys/class/input/input1/version");
            try (BufferedReader br = new BufferedReader(new InputStreamReader(fis))) {
                value = br.readLine();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Convert the bytes count to human-readable format ("#B" for bytes, or "#kB" for kilobytes,
     * etc).
     * @param bytes
     * @param si
     * @return
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        // si picks base 1000 with prefixes such as "k", otherwise base 1024 with "Ki"-style
        // prefixes. For example, 1536 bytes with si false gives exp 1 and 1536 / 1024 = 1.5, so
        // "1.5 KiB", while values below the base come out as a float, e.g. "512.0 B".
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return (float) bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static String convertingNumberCount(Number number) {
        char[] suffixes = {' ', 'K', 'M', 'B', 'T', 'P', 'E'};
        long value = number.longValue();
        // digits is the power of ten and base the group of three digits, e.g. 12,345 gives digits
        // 4 and base 1, and 12.345 formats with pattern "#" to "12K". Values below 1000, including
        // zero and negatives, whose log10 casts to a negative int or 0, go to the plain
        // DecimalFormat with grouping.
        int digits = (int) Math.floor(Math.log10(value));
        int base = digits / 3;
        if (digits >= 3 && base < 7) {
            return new DecimalFormat("#").format(value / Math.pow(10.0, base * 3)) + suffixes[base];
        }
        return new DecimalFormat().format(value);
    }

// =============================================================================================
// DEVICE_TYPE
// =============================================================================================
    /**
     * device type enum
     */
    public enum DeviceType {
        /**
         * Combines the tablet flag with the HD size test.
         */
        PHONE, PHONE_HD, TABLET, TABLET_HD;
    }

    /**
     * Gets the device type.
     * @return the device type
     */
    public static DeviceType getDeviceType(Context context) {
        // Tablet comes from the class-load flag and HD from the real display size, so the four
        // outcomes are independent.
        final boolean hd = isDeviceHd(context);
        DeviceType type = DeviceType.PHONE;
        if (sIsTablet) {
            if (hd) {
                type = DeviceType.TABLET_HD;
            }
            else {
                type = DeviceType.TABLET;
            }
        }
        else {
            if (hd) {
                type = DeviceType.PHONE_HD;
            }
            else {
                type = DeviceType.PHONE;
            }
        }

        Log.d(TAG, "getDeviceType: " + type + ", sIsTablet = " + sIsTablet);
        return type;
    }

    public static boolean isOtherBrightnessRangeDevices() {
        String model = Build.MODEL;
        int sdkInt = Build.VERSION.SDK_INT;
        Log.d(TAG, "getCurrentBrightnessValue MODEL = " + model + ", SDK_INT = " + sdkInt);
        // True only for a model string containing one fixed name on SDK level UPSIDE_DOWN_CAKE
        // (API 34).
        return model.contains("Pixel 6") && sdkInt == Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }

    public static String getCurrentLocaleAsString(Context ctx){
        return getCurrentLocale(ctx).toString();
    }

    public static Locale getCurrentLocale(Context ctx){
        //noinspection deprecation
        return ctx.getResources().getConfiguration().locale;
    }

    public static int getDarkModeSetting(){
        // -1 means the setting has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getInt("pref_key_dark_mode_setting", -1);
    }

    public static void setDarkModeSetting(int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("pref_key_dark_mode_setting",value);
        // commit writes synchronously, unlike the apply used for the purchase type, so this blocks
        // the calling thread until the write completes.
        editor.commit();
    }



    /**
     * To get the info of the country of residence.
     */
    public static String getCountryOfResidence(Context context) {
        // COR_US is returned when no country code has been stored.
        String country = SettingsHelper.getString(context, "countryCode", COR_US);
        return country;
    }

    /**
     * To determine whether the country of residence is US or not.
     */
    public static boolean isCountryOfResidenceUS(Context context) {
        String country = getCountryOfResidence(context);
        // The comparison with COR_US is case-sensitive.
        return country.equals(COR_US);
    }


    public static String getDateStringOrNull(long timestamp) {
        // A timestamp of 0 gives null. When the default locale's country is GB, a fixed
        // day-month-year, 24-hour pattern is used; otherwise the default locale's date-time
        // format.
        if (timestamp == 0) {
            return null;
        } else {
            if (COR_GB.equalsIgnoreCase(LocalizationUtils.getDefaultLocale().getCountry())) {
                return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(timestamp));
            } else {
                return DateFormat.getDateTimeInstance().format(new Date(timestamp));
            }
        }
    }

    public static String getLastSyncUpgradeDateStringOrNull(long timestamp) {
        if (timestamp == 0) {
            return null;
        } else {
            if (COR_GB.equalsIgnoreCase(LocalizationUtils.getDefaultLocale().getCountry())) {
                return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(timestamp));
            } else {
                return DateFormat.getDateTimeInstance().format(new Date(timestamp));
            }
        }
    }



    /**
     * To get the human readable storage size from bytes.
     * @param bytes long type bytes
     * @return string of human readable storage size.
     */
    public static String convertByteToMB(long bytes) {
        // Divides by 1,048,576, rounds to one decimal and then prints two decimals, e.g. 1,572,864
        // bytes gives 1.5 and "1.50MB".
        float sub = bytes / (1024f * 1024f);
        float sub1 = (Math.round(sub*10))/10f;
        return String.format("%.2f" + "MB", sub1);
    }

    public static boolean isVersion5OrAbove(Context context) {
        // A missing history gives false, and any entry of at least VERSION_CODE_501 gives true.
        // Entries are parsed as ints, so a non-numeric entry would throw NumberFormatException;
        // updateDataAfterAppUpgrade stores manifest version codes here.
        Set<String> versions = DeviceUtils.getAppVersionHistory(context);
        if (versions != null) {
            for (String v : versions) {
                if (Integer.parseInt(v) >= VERSION_CODE_501) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Check if the device is JAY new emmc or not.
     * @return true if the device is JAY and new emmc, and false if it is not.
     */
    public static boolean isHardwareJayNewEmmc() {
        // Hardware that is not Jay short-circuits before the sysfs file is read; otherwise the
        // eMMC name must equal a fixed string.
        return isHardwareJay() && "DG4008".equals(readEmmcName());
    }

    /**
     * Read name from emmc.
     * @return a string of name, return empty string if failed to read it.
     */
    private static String readEmmcName() {
        String returnValue = "";

        try {
            // Any IOException is logged and "" is returned, which never matches the name compared
            // above.
            returnValue = IOUtils.readFile("/sys/class/mmc_host/mmc0/mmc0:0001/name");
        } catch (IOException e) {
            Log.e(TAG, "readEmmcName: " + e);
        }

        return returnValue;
    }

    /** The serial number that the device registers with the cloud. */
    public static String getSerialNumber(Context context) {
        return AccountHelper.getSerialNumber(context);
    }

    public static String figureRawFingerprint(final Context context) {
        // Cuts off the 13 characters of SERIAL_PREFIX when present; a serial without the prefix
        // comes back unchanged.
        String retval = AccountHelper.getSerialNumber(context);
        if (retval.startsWith("Android-NOOK-")) {
            // The raw fingerprint doesn't come with the prefix "Android-NOOK-".
            retval = retval.substring(13);
        }
        return retval;
    }

    public static boolean checkSDCardStatus() {
        String state = Environment.getExternalStorageState();
        boolean result = true;

        // Only MEDIA_MOUNTED counts as available; every other state, read-only and unmounted
        // alike, gives false.
        switch (state) {
            case Environment.MEDIA_MOUNTED:
                result = true;
                break;
            default:
                Log.d(TAG, "SD card is ready only.");
                result = false;
                break;
        }

        return result;
    }


    public static boolean isLowOnSpace() {
        // The threshold 10485760 is 10 x 1024 x 1024 bytes.
        return isSpaceLowerThreshold(10485760L);
    }

    public static boolean isSpaceLowerThreshold(long thresholdByte) {
        File fileDir = null;
        // Measures the usable space of the cache directory; with no application context the result
        // is false, so a missing context never reports low space. The comparison is strict.
        if (NookApplication.getContext() == null) {
            fileDir = null;
        } else {
            fileDir = NookApplication.getMainContext().getCacheDir();
        }

        return fileDir != null && fileDir.getUsableSpace() < thresholdByte;
    }

    public static Activity getActivity(Context context)
    {
        // Walks the ContextWrapper chain through getBaseContext until it reaches an Activity; a
        // null context, or a non-wrapper context that is not an activity, gives null.
        if (context instanceof Activity) return (Activity) context;
        if (context instanceof ContextWrapper)
            return getActivity(((ContextWrapper) context).getBaseContext());
        return null;
    }

    public static int getWinStartX(Activity activity){
        // On API 30 and later the bounds of the current window metrics come from the application
        // context's WindowManager; earlier versions read the decor view's position on screen,
        // which needs the activity's window to be attached.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = ((WindowManager) NookApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics();
            Rect rect = metrics.getBounds();
            return rect.left;
        }

        View v = activity.getWindow().getDecorView().getRootView();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location[0];
    }

    public static int getWinStartY(Activity activity){
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowMetrics metrics = ((WindowManager) NookApplication.getContext().getSystemService(Context.WINDOW_SERVICE)).getCurrentWindowMetrics();
            Rect rect = metrics.getBounds();
            return rect.top;
        }

        View v = activity.getWindow().getDecorView().getRootView();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location[1];
    }

    public static Integer getMultiWindowWidth(Context context, boolean dp){
        // Returns a size only for an Activity that also implements MultiWindowHost. In host
        // multi-window it uses the display metrics when the window is not scaled and the host
        // rectangle when it is; in framework multi-window it uses the resources' metrics;
        // otherwise it returns null. The dp results truncate.
        if (!(context instanceof MultiWindowHost)){
            return null;
        }

        if (!(context instanceof Activity)){
            return null;
        }

        MultiWindowHost multiWindowHost = (MultiWindowHost) context;

        if(multiWindowHost.isMultiWindow()) {
            // S Multi-Window mode.
            if(!multiWindowHost.isScaleWindow()){
                // Full-size window: use the display metrics.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                if(dp) {
                    return (int) (displayMetrics.widthPixels / (displayMetrics.density));
                } else{
                    return displayMetrics.widthPixels;
                }
            } else {
                // Other S Multi-Window is not full screen mode.
                if(dp){
                    return (int) (multiWindowHost.getRectInfo().width() / context.getResources().getDisplayMetrics().density);
                } else {
                    return multiWindowHost.getRectInfo().width();
                }
            }
        } else if (DeviceUtils.isInAndroidMultiWindow(context)) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            if(dp) {
                return (int) (displayMetrics.widthPixels / (displayMetrics.density));
            } else{
                return displayMetrics.widthPixels;
            }
        } else{
            return null;
        }
    }

    public static Integer getMultiWindowHeight(Context context, boolean dp){
        // Mirrors getMultiWindowWidth with heights, and has the same null cases.
        if (!(context instanceof MultiWindowHost)){
            return null;
        }

        if (!(context instanceof Activity)){
            return null;
        }

        MultiWindowHost multiWindowHost = (MultiWindowHost) context;

        if(multiWindowHost.isMultiWindow()){
            // S Multi-Window mode.
            if(!multiWindowHost.isScaleWindow()){
                // Full-size window: use the display metrics.
                DisplayMetrics displayMetrics = new DisplayMetrics();
                ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                if(dp) {
                    return (int) (displayMetrics.heightPixels / (displayMetrics.density));
                } else{
                    return displayMetrics.heightPixels;
                }

            } else{
                // Other S Multi-Window is not full screen mode.
                if(dp){
                    return (int) (multiWindowHost.getRectInfo().height()/context.getResources().getDisplayMetrics().density);
                } else {
                    return multiWindowHost.getRectInfo().height();
                }
            }
        } else if (DeviceUtils.isInAndroidMultiWindow(context)) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            if(dp) {
                return (int) (displayMetrics.heightPixels / (displayMetrics.density));
            } else{
                return displayMetrics.heightPixels;
            }
        } else{
            return null;
        }
    }

    public static boolean isDevicePortrait(Activity activity){
        // Compares real pixel sizes; a square display counts as not portrait.
        Point size = getRealScreenSize(activity, false);
        return size.y > size.x;
    }

    public static boolean isRogPhoneOne(){
        return ROG_PHONE_ONE.equals(Build.MODEL);
    }

    public static boolean isRogPhoneOneInMultiWindow(Activity activity){
        return DeviceUtils.isInAndroidMultiWindow(activity) && isRogPhoneOne();
    }

    public static boolean isDeviceLandscapeInAMultiWindow(Activity activity){
        // Compares the real width and height in pixels; only which side is larger matters.
        Point sizeInDp = getRealScreenSize(activity, false);
        return DeviceUtils.isInAndroidMultiWindow(activity) && sizeInDp.x > sizeInDp.y;
    }

    public static boolean isUmsChecking() {
        // Only the value 1 counts as checking; a non-numeric property makes parseLong throw.
        return 1 == Long.parseLong(SystemPropertyReader.get("persist.nook.ums_checking", String.valueOf(0)));
    }

    /**
     * To get the "vold.flash.size" system property.
     *
     * @return string of the flash storage size.
     */
    public static String getQuillSp_vold_flash_size() {
        return SystemPropertyReader.get("vold.flash.size", "DeviceUtils");
    }

    /**
     * Record the UMS blocked size if it grew, then clear UMS checking.
     */
    public static void updateEpdUsbStorage() {
        // used is the space currently taken on the USB storage, and recorded is the stored value
        // of persist.nook.ums_block_size.
        long used = getMaxSpace(EPD_USB_STORAGE_PATH) - getAvailableSpace(EPD_USB_STORAGE_PATH);
        long recorded = Long.parseLong(SystemPropertyReader.get("persist.nook.ums_block_size", String.valueOf(0)));

        try {
            // Calls the hidden SystemProperties.set through reflection; if that fails, the stack
            // trace is printed and neither property changes.
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");

            Method set = systemProperties.getMethod("set", String.class, String.class);

            // Write recorded size if necessary
            if (used > recorded) {
                // The stored block size only grows: it is rewritten only when the current usage
                // exceeds it.
                set.invoke(systemProperties, "persist.nook.ums_block_size", String.valueOf(used));
                android.util.Log.i(TAG, "------ Disable UMS Checking ------");
            }

            // Clear UMS Checking
            set.invoke(systemProperties, "persist.nook.ums_checking", String.valueOf(0));

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG, "updateEpdUsbStorage....used/max-used(o)/max-used(n) = "
                + used + "/" + recorded + "/" + Long.parseLong(SystemPropertyReader.get("persist.nook.ums_block_size", String.valueOf(0))));
    }

    public static Set<String> getAppVersionHistory(Context context) {
        // The set returned here is handed out directly, which is why updateAppVersionHistory
        // copies it before adding to it.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(DeviceUtils.APP_VERSION_HISTORY, null);
    }
    public static void updateAppVersionHistory(Context context, String versionCode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        Set<String> versions = DeviceUtils.getAppVersionHistory(context);
        if (versions == null) {
            versions = new HashSet<>();
        } else {
            // Copying gives the editor a new set object to store, and leaves the set handed out by
            // getStringSet unchanged.
            versions = new HashSet<>(versions);
        }
        // The set collapses duplicates, so running the same version twice leaves one entry.
        versions.add(versionCode);
        editor.putStringSet(APP_VERSION_HISTORY, versions);
        editor.commit();
    }

    public static void updateDataAfterAppUpgrade(Context context) {
        Log.d(TAG,"updateDataAfterAppUpgrade");
        // use this as currentTime
        long currentTime = System.currentTimeMillis();

        // keep a record of these version in shared preference.
        updateAppVersionHistory(context, String.valueOf(DeviceUtils.getVersionCodeFromManifest(context)));

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String sharedPreferencesName = UpgradePrefs.getPreferencesName(context);
            // On every call the upgrade flag is set to 1 and the migration state and progress are
            // reset to 0.
            UpgradePrefs.setUpgradeFlag(context, sharedPreferencesName, 1);
            UpgradePrefs.setMigrationState(context, sharedPreferencesName, 0);
            UpgradePrefs.setMigrationProgress(context, sharedPreferencesName, 0);
            // NOOK_APP_PREF keeps the current and previous version codes.
            SharedPreferences sp = context.getSharedPreferences("NOOK_APP_PREF", Context.MODE_PRIVATE);
            int currentVersionCode = sp.getInt("current_version", 0);
            int previousVersionCode = sp.getInt("previous_version", 0);
            Log.d(TAG,"updateAppVersionCode PackageInfo: " + versionCode + ", xml previous: " + previousVersionCode + ", current: " + currentVersionCode);
            SharedPreferences.Editor editor = sp.edit();

            // Only a newer installed code changes anything. With a stored current of 2600, a
            // previous of 2500 and an installed 2700, the user-profile sync is included (2600 <=
            // VERSION_CODE_652), current becomes 2700 and previous becomes 2600. On a first run
            // both stored values are 0, so previous stays 0.
            if (versionCode > currentVersionCode) {
                boolean initialSyncReqd = isVersion652orBelow(currentVersionCode);
                sendUpgradeSyncAllCategories(context, currentTime, initialSyncReqd);

                // save vale only if versionCode is greater than currentCode else leave unaffected
                editor.putInt("current_version", versionCode);
                // only save the previous version code if current code is greater than previous code
                if (currentVersionCode > previousVersionCode) {
                    editor.putInt("previous_version", currentVersionCode);
                }
            }

            // The editor is committed even when no value was put.
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Exception while parsing package info", e);
        }

        // Without provisioning, the method returns before the daily sync, the worker scheduling
        // and the authentication start.
        if(!ConfigFlags.isDeviceProvisioned(context)) {
            Log.d(TAG,"Not Provisioned due to Sign in. Don't execute ");
            return;
        }

        long lastRequest = SettingsHelper.getLong(context, "upgradeSyncLastRequestedTime", 0L);

        Log.d(TAG, " currentTime = " + currentTime + ", lastRequest = " + lastRequest + ", version = " + Build.VERSION.RELEASE);

        // no upgrade sync for EPD devices; otherwise at most once a day
        if (!EpdUtils.isEpd()) {
            // A request is sent when none was recorded or when at least one day has passed. If the
            // version branch above has just sent one, it stored currentTime, the difference is 0,
            // and no second sync is sent.
            if(lastRequest == 0 || currentTime - lastRequest >= TimeUnit.DAYS.toMillis(1)) {
                sendUpgradeSyncAllCategories(context, currentTime);
            }
        }

        // Scheduling follows the sync requests: the next auto sync after one day, the remote
        // configuration worker after one day, and the category worker daily with a 30-second
        // value.
        AutoSyncWorker.enqueueNextSync(context, TimeUnit.DAYS.toMillis(1));

        //remote configuration worker
        RemoteConfigurationShopController.RemoteConfigurationWorker.scheduleDelayed(context, TimeUnit.DAYS.toMillis(1));

        //Get Category Worker
        GetAllCategoryRequestExecutor.GetAllCategoryWorker.scheduleDaily(context, TimeUnit.SECONDS.toMillis(30));

        CloudHandler.startAuthentication(context);
    }

    private static void sendUpgradeSyncAllCategories(Context context, long currentTime) {
        sendUpgradeSyncAllCategories(context, currentTime, false);
    }

    private static void sendUpgradeSyncAllCategories(Context context, long currentTime, boolean includeUserProfileForInitialSync) {
        // Checked again here because the version branch of updateDataAfterAppUpgrade calls this
        // before that method's own provisioning check.
        if(!ConfigFlags.isDeviceProvisioned(context)) {
            Log.d(TAG,"Not provisioned due to sign in");
            return;
        }

        // Mark that an upgrade sync is required
        SettingsHelper.putInt(context, "upgradeSyncRequired", 0x01);
        SettingsHelper.putLong(context, "upgradeSyncLastRequestedTime", currentTime);
        Log.d(TAG, "onReceive: Trigger SYNC_ALL_CATEGORIES");
        // If no history entry reaches VERSION_CODE_501, a single requestSync with -1 is made;
        // otherwise an optional user-profile sync is followed by a request for all categories.
        if (!isVersion5OrAbove(context)) {
            // if the version is still below 5, still need to use RP sync process for now
            Log.d(TAG, "Still on version older than 5.0, RP sync required");
            CloudHandler.requestSync(context, -1);
        } else {
            if (includeUserProfileForInitialSync) {
                Log.d(TAG, "Sync Userprofile with Initial Sync");
                CloudHandler.requestSync(context, SyncCategoryType.USERPROFILES_VALUE);
            }
            CloudHandler.requestSyncAllCategories(context, -1);
        }
    }

    public static boolean isVersion652orBelow(int versionCode) {
        // The bound is inclusive, and a code of 0, as stored before any upgrade has been recorded,
        // also counts.
        return versionCode <= VERSION_CODE_652;
    }

    public static String getTwoDigitSoftwareVersionFromManifest(Context context) {
        // Keeps the text before the second dot, e.g. "6.8.6" gives "6.8"; a name with fewer than
        // two dots, such as "7.1", falls back to DEFAULT_TWO_DIGIT_SOFTWARE_VERSION. The result is
        // cached for the process.
        if (cache__two_digit_software_version == null) {
            String vName = getVersionNameFromManifest(context);
            int index = vName.indexOf('.');
            if (index != -1) {    // if at least one '.' is found
                index = vName.indexOf('.', index + 1);
                if (index != -1) {      // if at least two '.' is found
                    cache__two_digit_software_version = vName.substring(0, index);
                }
            }

            if (cache__two_digit_software_version == null) {
                cache__two_digit_software_version = DEFAULT_TWO_DIGIT_SOFTWARE_VERSION;
            }
        }

        return cache__two_digit_software_version;
    }

    public static String getThreeDigitSoftwareVersionFromManifest(Context context) {
        if (cache__three_digit_software_version == null) {
            String vName = getVersionNameFromManifest(context);
            int index = vName.indexOf('.');
            if (index != -1) {    // if at least one '.' is found
                index = vName.indexOf('.', index + 1);
                if (index != -1) {      // if at least two '.' is found
                    index = vName.indexOf('.', index + 1);
                    if (index != -1) {      // if at least three '.' is found
                        cache__three_digit_software_version = vName.substring(0, index);
                    }
                }

            }
            if (cache__three_digit_software_version == null) {
                cache__three_digit_software_version = DEFAULT_THREE_DIGIT_SOFTWARE_VERSION;
            }
        }

        return cache__three_digit_software_version;
    }
    /**
     * Returns 0 when the package cannot be found.
     */
    public static int getVersionCodeFromManifest(Context context) {
        int retVal = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            retVal = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Composite of version code, version name and two digit version from the manifest.
     *
     * @param context
     * @return
     */

    public static String getVersionCompositeFromManifest(Context context) {
        String retVal = String.format(
                "%s - %s (%s)",
                getVersionCodeFromManifest(context),
                getVersionNameFromManifest(context),
                getTwoDigitSoftwareVersionFromManifest(context));

        return retVal;
    }

    public static String getVersionNameFromManifest(Context context) {
        String retVal = getVersionNameFromManifest(context, context.getPackageName());

        // special case for dev and master version.
        if (retVal.contains("master") || retVal.contains("dev")) {
            retVal = DEFAULT_THREE_DIGIT_SOFTWARE_VERSION;
        }

        return retVal;
    }
    public static String getVersionNameFromManifest(Context context, String desiredPackage) {
        // "Unknown" is returned when the package is not installed.
        String retVal = "Unknown";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    desiredPackage, 0);
            retVal = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public static URL buildRemoteDocumentManifestUrl(Context context) {
        // The base comes from the BNDOCS_URL preference, or a built-in default, and is followed by
        // the two-digit version and "/manifest.json", e.g. the base, then "6.8/manifest.json".
        return UrlFactory.createUrl(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("BNDOCS_URL", "https://www.ereader.example/services/cms/doc/modern/android/")
                + getTwoDigitSoftwareVersionFromManifest(context) + "/manifest.json");
    }

    public static URL buildRemoteFeatureUrl(Context context) {
        // Unlike the document manifest, this base is fixed and cannot be overridden by a
        // preference.
        return UrlFactory.createUrl("https://www.ereader.example/services/cms/doc/modern/android/"
                + getTwoDigitSoftwareVersionFromManifest(context) + "/remote_configuration.json");
    }

    public static URL buildRemoteEpdLoginContentUrl(String fileName) {
        // Path is environment, then device string, then "artifacts", then the file name; the forms
        // without a Context read the environment through NookApplication.getContext().
        String device = EpdUtils.isEpd() ? EPD_DEVICE : ANDROID_DEVICE;
        return UrlFactory.createUrl("https://docs.ereader.example/cloud/NATIVE/epd-login/"
                + (!ServerSettings.getEnvironment(NookApplication.getContext()).equals(STAGING_ENV) ? PRODUCTION_ENV : STAGING_ENV)
                + "/" + device + "/artifacts/" + fileName);
    }

    public static URL buildRemoteEpdLoginManifestUrl(Context context) {
        String device = EpdUtils.isEpd() ? EPD_DEVICE : ANDROID_DEVICE;
        return UrlFactory.createUrl("https://docs.ereader.example/cloud/NATIVE/epd-login/"
                + (!ServerSettings.getEnvironment(context).equals(STAGING_ENV) ? PRODUCTION_ENV : STAGING_ENV)
                + "/" + device + "/artifacts/manifest.json");
    }

    public static URL buildRemoteShopContentUrl(String fileName) {
        String device = EpdUtils.isEpd() ? EPD_DEVICE : ANDROID_DEVICE;
        return UrlFactory.createUrl("https://docs.ereader.example/cloud/NATIVE/shop/"
                + (!ServerSettings.getEnvironment(NookApplication.getContext()).equals(STAGING_ENV) ? PRODUCTION_ENV : STAGING_ENV)
                + "/" + device + "/artifacts/" + fileName);
    }

    public static URL buildRemoteShopManifestUrl(Context context) {
        String device = EpdUtils.isEpd() ? EPD_DEVICE : ANDROID_DEVICE;
        return UrlFactory.createUrl("https://docs.ereader.example/cloud/NATIVE/shop/"
                + (!ServerSettings.getEnvironment(context).equals(STAGING_ENV) ? PRODUCTION_ENV : STAGING_ENV)
                + "/" + device + "/artifacts/manifest.json");
    }

    /**
     * The URL of the cloud service that requests go to: the BNCLOUD_URL setting, or the production
     * service when it is not set.
     */
    public static String getCloudServiceUrl(Context context) {
        // The built-in default is used whenever BNCLOUD_URL is unset.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("BNCLOUD_URL", "https://cloud.vendor.example/bncloud/serviceD?version=1");
    }

    public static URL buildRemoteProductDeviceIdUrl(Context context) {
        // A QA server named "csqa2" selects the first QA host, any other QA server the second, and
        // a non-QA setting the production host; the query carries the current device's model and
        // the three-digit version.
        String host = ServerSettings.isQaServer(context)
                ? TextUtils.equals(ServerSettings.getQaServerName(context), "csqa2") ? "https://csqa2.bookseller.example/"
                : "https://csqa.bookseller.example/" : "https://cs.bookseller.example/";
        String appVersion = getThreeDigitSoftwareVersionFromManifest(context);
        return UrlFactory.createUrl(host + "bncloud/api/internal/assemble/v1/config?modelId=" + getCurrentDevice().getNookModel()
                + "&appVersion=" + appVersion);
    }

    /**
     * To get the Readium2 version.
     * @return the string of readium version.
     */
    public static String getReadium2Version() {
        return READIUM2_VERSION;
    }

    public static String getAndroidVersionString() {
        return Build.VERSION.RELEASE + ", " + Build.VERSION.SDK_INT;
    }

    public static boolean getAndroidSp_ro_config_low_ram() {
        // Caches the raw property once; only the exact string "true" counts as low-RAM.
        if (cache__low_ram == null) {
            cache__low_ram = SystemPropertyReader.get("ro.config.low_ram", TAG);
        }
        return cache__low_ram != null && cache__low_ram.equals("true");
    }

    public static String getAndroidSp_ro_csc_sales_code() {
        return SystemPropertyReader.get("ro.csc.sales_code", TAG);
    }

    public static String getAndroidSp_ro_product_countrycode() {
        return SystemPropertyReader.get("ro.product.countrycode", TAG);
    }

    public static String getAndroidSp_ro_product_device() {
        return Build.DEVICE;
    }

    public static String getAndroidSp_ro_product_model() {
        return Build.MODEL;
    }

    public static String getAndroidSp_ro_product_name() {
        return Build.PRODUCT;
    }

    public static String getShopVersion() {
        return PreferenceManager.getDefaultSharedPreferences(NookApplication.getContext())
                .getString("shop_version", "N/A");
    }

    public static String getTimeZoneAsUtcOffset() {
        return "UTC" + new SimpleDateFormat("Z").format(Calendar.getInstance(Locale.getDefault()).getTime());
    }

    public static boolean isGooglePlayServicesPresent(Context context) {
        // An availability code of 0 is ConnectionResult.SUCCESS.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0;
    }

    /**
     * To determine the current audio output: Android Auto, Chromecast, Bluetooth, audio jack or internal speaker.
     */
    public static String checkListeningDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The UI mode is checked first: car mode also records the output in the analytics data
        // before returning, while television mode returns without recording. A missing
        // AudioManager gives "None".
        if (uiModeManager != null) {
            int modeType = uiModeManager.getCurrentModeType();
            Log.d(TAG, "UiModeManager current mode type : " + modeType);
            if (modeType == Configuration.UI_MODE_TYPE_CAR) {
                AnalyticsManager.getInstance().audioConsumedData.mOutputDevice = "ANDROID_AUTO";
                return "ANDROID_AUTO";
            }
            if (modeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                return "CHROMECAST";
            }
        }
        if (audioManager == null) {
            return "None";
        }

        List<String> outputs = new ArrayList<>();
        // Only wired, Bluetooth SCO and A2DP outputs are collected; every other output type is
        // ignored.
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            Log.d(TAG, "AudioDeviceInfo type : " + info.getType());
            int type = info.getType();
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                outputs.add("AUDIO JACK");
            } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                outputs.add("HEADPHONE (BT)");
            } else if (type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                outputs.add("SPEAKER (BT)");
            }
        }

        // Priority is Bluetooth SCO, then A2DP, then wired; with none of them the answer is "None"
        // on EPD and the internal speaker elsewhere.
        if (outputs.contains("HEADPHONE (BT)")) {
            return "HEADPHONE (BT)";
        }
        if (outputs.contains("SPEAKER (BT)")) {
            return "SPEAKER (BT)";
        }
        if (outputs.contains("AUDIO JACK")) {
            return "AUDIO JACK";
        }
        return EpdUtils.isEpd() ? "None" : "SPEAKER (INTERNAL)";
    }

    public static boolean onMainThread() {
        // A thread without a Looper has a null myLooper, so it counts as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void throwIfNotMainThread() {
        if (!onMainThread()) {
            // The unchecked RuntimeException stops the caller at once, before it can touch UI
            // state from the wrong thread.
            throw new RuntimeException("this method can only be invoked on the main thread");
        }
    }

    public static void throwIfNotWorkerThread() {
        // The mirror check: it throws when called on the main thread.
        if (onMainThread()) {
            throw new RuntimeException("this method can only be invoked on a worker thread");
        }
    }

}
