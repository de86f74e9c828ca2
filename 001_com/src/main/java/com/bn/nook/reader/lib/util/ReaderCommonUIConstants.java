/*
 * Process-wide singleton that holds the reader's display settings. One part is a set of static
 * tables keyed by small integer preference ids for themes, fonts, line spacing and margins. The
 * other part is device values that initReaderCommonUIConstants captures from the current activity:
 * display metrics, thumbnail size, content height, note icon offset and the page curl dimension.
 * The constructor runs that initialiser, so getInstance must first be called while
 * ReaderApplication can supply an activity. Margin and content width getters combine the tables
 * with a screen size that getSizeFromDisplay picks per Android version and status bar state.
 */
package com.bn.nook.reader.lib.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;

import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.model.TypefaceInfo;
import com.bn.nook.reader.lib.model.UserPreferences;
import com.lorvoro.styleutils.NookStyle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderCommonUIConstants {
    private static final String TAG = ReaderCommonUIConstants.class
            .getSimpleName();

    //Dimension used by the page curl animation.
    private static int HI_RES;

    private static ReaderCommonUIConstants sReaderCommonUIConstants;

    /**
     * Each array holds three fractions of a screen side. In getMargins, entry 0 and entry 2 scale
     * the long side, and entry 1 scales the short side for both side margins.
     */
    public static final float MARGIN_SIZE1[] = { 0.10830f, 0.06650f, 0.07083f };
    public static final float MARGIN_SIZE2[] = { 0.10830f, 0.13300f, 0.07083f };
    public static final float MARGIN_SIZE3[] = { 0.10830f, 0.16622f, 0.08333f };

    /**
     * Theme ids 1 to 6 are the common key set of this map and the five resource maps below, so a
     * theme id valid here resolves in all of them.
     */
    public static final Map<Integer, String> BGCOLOR_MAP = new HashMap<Integer, String>() {
        {
            put(1, "Normal");
            put(6, "Night");
            put(5, "Gray");
            put(2, "Butter");
            put(3, "Sepia");
            put(4, "LightGray");
        }
    };

    /**
     * Values are colour resource ids, which getBackgroundColorRGB resolves to a colour and
     * getThemeColor returns unresolved.
     */
    public static final Map<Integer, Integer> THEME_BG_COLOR_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, R.color.background_theme_normal);
            put(6, R.color.background_theme_night);
            put(5, R.color.background_theme_gray);
            put(2, R.color.background_theme_butter);
            put(3, R.color.background_theme_sephia);
            put(4, R.color.background_theme_light_gray);
        }
    };
    
    public static final Map<Integer, Integer> THEME_TX_COLOR_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, R.color.text_theme_normal);
            put(6, R.color.text_theme_night);
            put(5, R.color.text_theme_gray);
            put(2, R.color.text_theme_butter);
            put(3, R.color.text_theme_sephia);
            put(4, R.color.text_theme_light_gray);
        }
    };

    public static final Map<Integer, Integer> OVERLAY_COLOR_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, R.color.overlay_background_normal);
            put(6, R.color.overlay_background_night);
            put(5, R.color.overlay_background_gray);
            put(2, R.color.overlay_background_butter);
            put(3, R.color.overlay_background_sepia);
            put(4, R.color.overlay_background_light_gray);
        }
    };

    public static final Map<Integer, Integer> THEME_SEEKBAR_THUMB_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, R.drawable.bn_scrubber_control);
            put(6, R.drawable.bn_scrubber_control_dark);
            put(5, R.drawable.bn_scrubber_control_gray);
            put(2, R.drawable.bn_scrubber_control_butter);
            put(3, R.drawable.bn_scrubber_control_sepia);
            put(4,
                    R.drawable.bn_scrubber_control_lightgray);
        }
    };

    public static final Map<Integer, Integer> THEME_SEEKBAR_PROGRESS_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, R.drawable.bn_scrubber_progress);
            put(6, R.drawable.bn_scrubber_progress_dark);
            put(5, R.drawable.bn_scrubber_progress_gray);
            put(2, R.drawable.bn_scrubber_progress_butter);
            put(3, R.drawable.bn_scrubber_progress_sepia);
            put(4,
                    R.drawable.bn_scrubber_progress_lightgray);
        }
    };

    /**
     * Keys are the line-spacing ids. getDefaultLineSpacing returns the value 145 from this map,
     * not its key 2.
     */
    public static final Map<Integer, Integer> LINE_HEIGHT_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, 113); // Tight
            put(2, 145); // Medium
            put(3, 170); // Loose
        }
    };

    /**
     * Maps each margin id to itself, so getMarginSize(2) returns 2.
     */
    public static final Map<Integer, Integer> MARGIN_SIZE_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, 1); // Compressed
            put(2, 2); // Padded
            put(3, 3); // Expanded
        }
    };

    /**
     * Keys are the font ids also used in TYPEFACE_LIST, and every name here matches a branch in
     * getTypeface.
     */
    public static final Map<Integer, String> FONTFAMILY_MAP = new HashMap<Integer, String>() {
        {
            put(3, "Georgia");
            put(4, "Ascender Sans");
            put(7, "Mundo Sans");
            put(8, "Baskerville");
            put(9, "Malabar");
            put(6, "Joanna Sans");
        }
    };

    /**
     * Keys 1 to 10 are size indices and values are point sizes. Each value is unique, which lets
     * getFontIndexFromSize reverse the mapping.
     */
    public static final Map<Integer, Double> FONTSIZE_MAP = new HashMap<Integer, Double>() {
        {
            put(1, 7.);
            put(2, 8.);
            put(3, 9.);
            put(4, 10.);
            put(5, 11.);
            put(6, 12.);
            put(7, 13.);
            put(8, 17.);
            put(9, 32.);
            put(10, 49.);
        }
    };

    /**
     * Each entry pairs a font id from FONTFAMILY_MAP with its display name and a font file path.
     */
    public static final List<TypefaceInfo> TYPEFACE_LIST = new ArrayList<TypefaceInfo>() {
        {
            add(new TypefaceInfo(7,
                    "Mundo Sans",
                    "system/fonts/MundoSans-Regular.ttf"));
            add(new TypefaceInfo(8,
                    "Baskerville",
                    "system/fonts/Baskerville-Regular.ttf"));
            add(new TypefaceInfo(3,
                    "Georgia",
                    "/system/fonts/Georgia-Regular.ttf"));
            add(new TypefaceInfo(4,
                    "Ascender Sans",
                    "/system/fonts/AscenderSans-Regular.ttf"));
            add(new TypefaceInfo(9,
                    "Malabar",
                    "/system/fonts/Malabar-Regular.ttf"));
            add(new TypefaceInfo(6,
                    "Joanna Sans",
                    "/system/fonts/JoannaSans-Regular.ttf"));
        }
    };

    /**
     * The metrics and the display are captured once in initReaderCommonUIConstants and are not
     * refreshed by the getters.
     */
    private DisplayMetrics mDisplayMetrics;
    private Display mDisplay;

    //Keeps track of the Tune font feature
    private static boolean sFontTuned = false;
    /**
     * Set to the real screen height at init. getReaderContentHeight takes the status bar height
     * off this value when Helper reports the bar shown.
     */
    private static int sReaderContentHeight = 0;
    /**
     * These three defaults hold only until initialisation overwrites them with dimension
     * resources.
     */
    private static int THUMBNAIL_HEIGHT = 273;
    private static int THUMBNAIL_WIDTH = 192;
    private static int NOTE_ICON_MAX_Y_OFFSET = 0;
    /**
     * The log paths are filled only while still null, so a later re-initialisation keeps the first
     * values.
     */
    public static String MEDIA_LAUNCH_LOG_FILE_PATH = null;
    public static String IMAGE_LAUNCH_LOG_FILE_PATH = null;
    public static String EPIB_LAUNCH_LOG_FILE_PATH = null;

    //Toggle sFontTuned and display toast based on new status
    public static void toggleFontTuned() {
        // The flag is static and shared by the whole process. getFontFamily reads it and then
        // appends " Tuned" to every family name.
        sFontTuned = !sFontTuned;
        Toast toast = Toast.makeText(ReaderApplication.getActivity(),
                "Tuned Fonts " + (sFontTuned ? "enabled" : "disabled"),
                Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * The first call builds the instance, and that build reads the current activity through
     * initReaderCommonUIConstants.
     */
    public static ReaderCommonUIConstants getInstance() {
        if (sReaderCommonUIConstants == null) {
            sReaderCommonUIConstants = new ReaderCommonUIConstants();
        }
        return sReaderCommonUIConstants;
    }

    private ReaderCommonUIConstants() {
        initReaderCommonUIConstants();
    }

    /**
     * The id is a theme key. An id missing from THEME_BG_COLOR_MAP makes get return null, and
     * unboxing that to an int resource id throws NullPointerException.
     */
    public int getBackgroundColorRGB(int id) {

        return ReaderApplication.getAndroidActivity().getResources()
                .getColor(THEME_BG_COLOR_MAP.get(id));

    }
    
    public String getDefaultFontFamily() {
        return "Georgia";
    }

    /**
     * The integer resource is a size index rather than a size. For example, an index of 4 returns
     * 10.0 from FONTSIZE_MAP.
     */
    public double getDefaultFontSize(final Context context) {
        int defaultTextSize = context.getResources().getInteger(
                        R.integer.default_font_size_index);
        return FONTSIZE_MAP.get(defaultTextSize);
    }
    
    public int getDefaultLineSpacing() {
        return 145;
    }

    public int getDefaultMarginSize() {
        return 2;
    }

    public int getDefaultTheme() {
        return 1;
    }

    public DisplayMetrics getDeviceMetrics() {

        return mDisplayMetrics;
    }

    /**
     * For example, id 3 gives "Georgia", or "Georgia Tuned" when tuning is on. An id missing from
     * the map gives null, or "null Tuned" when tuning is on.
     */
    public String getFontFamily(int id) {
        String fontFamily = FONTFAMILY_MAP.get(id);
        if ( sFontTuned ) {
            fontFamily = fontFamily + " Tuned";
        }
        return fontFamily;
    }

    public double getFontSize(int id) {

        return FONTSIZE_MAP.get(id);
    }

    /**
     * getValue returns a Double that is unboxed and compared exactly. This works because the
     * stored sizes are whole numbers. For example, 17.0 returns 8, and 14.0 matches nothing and
     * returns -1. Iteration order does not matter because the values are unique.
     */
    public int getFontIndexFromSize(double fontSize) {
        for (Map.Entry<Integer, Double> entry : FONTSIZE_MAP.entrySet()) {
            if (entry.getValue() == fontSize) {
                return entry.getKey();
            }
        }
        // No matching size
        return -1;  
    }

    /**
     * Subtracts the two side margins, indices 1 and 3, after truncating their sum. For margin id 2
     * on a 600×1024 portrait screen, each margin is 600 × 0.133 = 79.8. The sum 159.6 truncates to
     * 159, so the result is 441. In landscape, the margins still come from the short side while
     * the subtraction uses the real width.
     */
    public int getContentDisplayWidth() {

        float[] margin = getMargins(UserPreferences.getInstance()
                .getMarginSize());
        return getRealScreenWidth() - (int)(margin[1] + margin[3]);
    }

    /**
     * Stays at its earlier value, 0 before any load, when curl animation was not allowed at
     * initialisation.
     */
    public int getHI_RES() {
        return HI_RES;
    }

    public int getLineSpacing(int id) {

        return LINE_HEIGHT_MAP.get(id);
    }

    /**
     * Returns four margins in pixels. Indices 0 and 2 scale the long side, and indices 1 and 3
     * both scale the short side by the same factor, so the two side margins are equal.
     */
    public float[] getMargins(int id) {

        int width = getRealScreenWidth();
        int height = getRealScreenHeight();

        float margin[] = { 0.0f, 0.0f, 0.0f, 0.0f };

        // If in landscape, swap height and width
        if (width > height) {
            int dim = width;
            width = height;
            height = dim;
        }

        // For id 1 on a 600×1024 screen, the margins are 1024 × 0.1083 ≈ 110.9, then 600 × 0.0665
        // ≈ 39.9, then 1024 × 0.07083 ≈ 72.5, then 39.9 again.
        if (id == 1) {
            margin[0] = height * MARGIN_SIZE1[0];
            margin[1] = width * MARGIN_SIZE1[1];
            margin[2] = height * MARGIN_SIZE1[2];
            margin[3] = width * MARGIN_SIZE1[1];
        } else if (id == 2) {
            margin[0] = height * MARGIN_SIZE2[0];
            margin[1] = width * MARGIN_SIZE2[1];
            margin[2] = height * MARGIN_SIZE2[2];
            margin[3] = width * MARGIN_SIZE2[1];
        } else {
            margin[0] = height * MARGIN_SIZE3[0];
            margin[1] = width * MARGIN_SIZE3[1];
            margin[2] = height * MARGIN_SIZE3[2];
            margin[3] = width * MARGIN_SIZE3[1];
        }

        return margin;
    }

    public int getMarginSize(int id) {

        return MARGIN_SIZE_MAP.get(id);
    }

    public int getDPI() {

        // Comes from the metrics captured at init, so it reflects the display at that moment.
        return mDisplayMetrics.densityDpi;
    }

    public int getNoteIconLocationMaxYOffset() {

        return NOTE_ICON_MAX_Y_OFFSET;
    }

    public int getPeriodicalDefaultMarginSize() {
        return 1;
    }

    public int getReaderContentHeight() {
        // For example, with a captured height of 1024 and a 25 px status bar, this returns 999
        // while the bar is shown and 1024 while it is hidden.
        return Helper.getInstance().isStatusBarShown() ? 
                sReaderContentHeight - getStatusBarHeight() 
                : sReaderContentHeight;
    }

    /**
     * Recomputes the size on each call, so the result follows the current status bar state on
     * Android 4.4 and later.
     */
    public int getRealScreenHeight() {
        Point size = getSizeFromDisplay(mDisplay);
        return size.y;
    }

    public int getRealScreenWidth() {
        Point size = getSizeFromDisplay(mDisplay);
        return size.x;
    }

    /**
     * Reads the metrics snapshot from init, which is not updated by rotation unless init runs
     * again.
     */
    public int getScreenHeight() {

        return mDisplayMetrics.heightPixels;
    }

    public int getScreenWidth() {

        return mDisplayMetrics.widthPixels;
    }
    
    /**
     * Asks the platform for its own status_bar_height dimension, and getIdentifier returns 0 when
     * that dimension is absent. The app's own dimension is used when the lookup fails or yields a
     * non-positive size.
     */
    public int getStatusBarHeight() {
        Activity activity = ReaderApplication.getAndroidActivity();
        int statusHeight = 0;
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resId > 0) {
            statusHeight = activity.getResources().getDimensionPixelSize(resId);
        }
        if (statusHeight <= 0) {
            statusHeight = activity.getResources().getDimensionPixelSize(
                    R.dimen.status_bar_height);
        }
        return statusHeight;
    }

    public int getThemeColor(int id) {

        // Returns the colour resource id, not a resolved colour as getBackgroundColorRGB does.
        return THEME_BG_COLOR_MAP.get(id);
    }
    
    public int getThumbnailHeight() {
        return THUMBNAIL_HEIGHT;
    }
    
    public int getThumbnailWidth() {
        return THUMBNAIL_WIDTH;
    }

    public int getTitleFontColor(int id) {

        return ReaderApplication.getAndroidActivity().getResources()
                .getColor(THEME_TX_COLOR_MAP.get(id));

    }

    private Typeface createTypeface(String family) {
        return NookStyle.createTypeface(family, Typeface.NORMAL);    
    }
    
    /**
     * Matching ignores case but passes the canonical spelling, so "georgia" creates "Georgia". A
     * name that matches no branch keeps Typeface.DEFAULT.
     */
    public Typeface getTypeface(String fontStyle) {

        Typeface face = Typeface.DEFAULT;

        if (fontStyle.equalsIgnoreCase("Century School Book")) {
            face = createTypeface("Century School Book");
        }
        if (fontStyle.equalsIgnoreCase("Dutch")) {
            face = createTypeface("Dutch");
        }
        if (fontStyle.equalsIgnoreCase("Trebuchet MS")) {
            face = createTypeface("Trebuchet MS");
        }
        if (fontStyle.equalsIgnoreCase("Mundo Sans")) {
            face = createTypeface("Mundo Sans");
        }
        if (fontStyle.equalsIgnoreCase("Baskerville")) {
            face = createTypeface("Baskerville");
        }
        if (fontStyle.equalsIgnoreCase("Georgia")) {
            face = createTypeface("Georgia");
        }
        if (fontStyle.equalsIgnoreCase("Ascender Sans")) {
            face = createTypeface("Ascender Sans");
        }
        if (fontStyle.equalsIgnoreCase("Malabar")) {
            face = createTypeface("Malabar");
        }
        if (fontStyle.equalsIgnoreCase("Joanna Sans")) {
            face = createTypeface("Joanna Sans");
        }

        return face;
    }
    
    /**
     * Resolves actionBarSize from the activity's theme. The value is 0 if the theme does not
     * define it, and the TypedArray is recycled after the single read.
     */
    public int getActionBarHeight() {
        Activity activity = ReaderApplication.getAndroidActivity();
        int[] attribute = new int[] { android.R.attr.actionBarSize };
        TypedArray array = activity.getTheme()
                .obtainStyledAttributes(attribute);
        int mActionBarSize = (int) array.getDimension(0, 0);
        array.recycle();
        return mActionBarSize;
    }

    /**
     * Looks up getRawHeight and getRawWidth on Display by reflection. Any failure, whether the
     * method is missing or the call is refused, returns null instead of a point.
     */
    private Point getRealSize(Display display) {
        Point outPoint = new Point();
        try {
            Method mGetRawH = Display.class.getMethod("getRawHeight");
            Method mGetRawW = Display.class.getMethod("getRawWidth");
            outPoint.x = (Integer) mGetRawW.invoke(display);
            outPoint.y = (Integer) mGetRawH.invoke(display);
        } catch (Throwable t) {
            outPoint = null;
        }
        return outPoint;
    }
    
    /**
     * Picks the size source by Android version. On 4.4 and later it uses the init metrics while
     * the status bar is shown and the display's real metrics while it is hidden. On 4.1 to 4.3 it
     * uses the init metrics, on 4.0 the reflective raw size, which may be null, on 3.2
     * Display.getSize, and on older versions the width and height getters.
     */
    private Point getSizeFromDisplay(Display display) {
        Point outPoint = new Point();
        if (Build.VERSION.SDK_INT >= 19) {
            // android 4.4 and up
            if (Helper.getInstance().isStatusBarShown()) {
                outPoint.x = getScreenWidth();
                outPoint.y = getScreenHeight();
            } else {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getRealMetrics(metrics);
                outPoint.x = metrics.widthPixels;
                outPoint.y = metrics.heightPixels;
            }
        } else if (Build.VERSION.SDK_INT >= 16) {
            // android 4.1 to 4.3
            outPoint.x = getScreenWidth();
            outPoint.y = getScreenHeight();
        } else if (Build.VERSION.SDK_INT >= 14) {
            // android 4.0
            outPoint = getRealSize(display);
        } else if (Build.VERSION.SDK_INT >= 13) {
            // android 3.2
            display.getSize(outPoint);
        } else {
            // Up to android 3.1
            outPoint.x = display.getWidth();
            outPoint.y = display.getHeight();
        }

        return outPoint;
    }

    /**
     * Order matters here. The metrics and the display must be set before getRealScreenHeight is
     * called below, because getSizeFromDisplay reads both.
     */
    public synchronized void initReaderCommonUIConstants() {
        ReaderActivity rdlb = ReaderApplication.getActivity();
        Activity activity = ReaderApplication.getAndroidActivity();
        // When no reader activity is available, curl is treated as allowed so that HI_RES still
        // gets loaded.
        boolean isCurlAnimationAllowed = (rdlb == null) ? true : rdlb.isCurlAnimationEnabled();
        mDisplayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay()
                .getMetrics(mDisplayMetrics);
        mDisplay = activity.getWindowManager().getDefaultDisplay();

        THUMBNAIL_HEIGHT = activity.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_height);
        THUMBNAIL_WIDTH = activity.getResources().getDimensionPixelSize(
                R.dimen.thumbnail_width);
        // Captured once, so the content height reflects the orientation and status bar state at
        // the time of this call.
        sReaderContentHeight = getRealScreenHeight();

        if (MEDIA_LAUNCH_LOG_FILE_PATH == null) {
            MEDIA_LAUNCH_LOG_FILE_PATH = ReaderApplication.getContext()
                    .getFilesDir().getAbsolutePath()
                    + "/media_open_history.log";
        }

        if (IMAGE_LAUNCH_LOG_FILE_PATH == null) {
            IMAGE_LAUNCH_LOG_FILE_PATH = ReaderApplication.getContext()
                    .getFilesDir().getAbsolutePath()
                    + "/image_open_history.log";
        }

        if (EPIB_LAUNCH_LOG_FILE_PATH == null) {
            EPIB_LAUNCH_LOG_FILE_PATH = ReaderApplication.getContext()
                    .getFilesDir().getAbsolutePath()
                    + "/epib_launch.log";
        }

        // Skipped when curl is disabled, which leaves HI_RES at its previous value.
        if (isCurlAnimationAllowed) {
            //HI_RES is only needed for curl effect on Page Turn animation.
            HI_RES = activity.getResources().getDimensionPixelSize(
                    R.dimen.hi_res);
        }

        NOTE_ICON_MAX_Y_OFFSET = activity.getResources().getDimensionPixelSize(
                R.dimen.note_icon_max_y_offset);
    }
}
