/*
 * Holds the reader's static lookup tables that turn numeric setting indexes (theme, font family,
 * font size, line height, margin, justification) into names, sizes and color resources, plus
 * cached display measurements and helpers built on them. initReaderCommonUIConstants must run
 * first from an Activity: it fills the screen-size and dpi statics that getMargins,
 * getReaderContentHeight, isDownwardSwipe and the size getters read, and it sets the launch-log
 * file paths. A keep-screen-on timer shares one static Handler, window and optional callback:
 * resetScreenTimer arms it, its runnable clears the flag and may schedule the callback, and
 * cleanScreenTimer cancels it. The cutout helpers store one inset, chosen by display rotation, for
 * later reads.
 */
package com.bn.nook.reader.lib.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.model.TypefaceInfo;
import com.lorvoro.lib.nookinterfaces.FontPreferenceProviderAPI;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.viewutils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReaderCommonUIUtils {
    private static final String TAG = ReaderCommonUIUtils.class.getSimpleName();

    /**
     * Theme ids 1 to 7 as names; THEME_BG_COLOR_MAP and THEME_TX_COLOR_MAP use the same keys, so a
     * theme id found here also resolves in both color maps.
     */
    public static final Map<Integer, String> BGCOLOR_MAP = new HashMap<Integer, String>() {
        {
            put(1, "Normal");
            put(6, "Night");
            put(5, "Gray");
            put(2, "Butter");
            put(3, "Sepia");
            put(4, "LightGray");
            put(7, "Manhattan");
        }
    };

    /**
     * Maps a theme id to a color resource id, not a color value; getBackgroundColorRGB resolves
     * it, while getThemeColor returns the id itself.
     */
    public static final Map<Integer, Integer> THEME_BG_COLOR_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, R.color.background_theme_normal);
            put(6, R.color.background_theme_night);
            put(5, R.color.background_theme_gray);
            put(2, R.color.background_theme_butter);
            put(3, R.color.background_theme_sephia);
            put(4, R.color.background_theme_light_gray);
            put(7, R.color.background_theme_manhattan);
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
            put(7, R.color.text_theme_manhattan);
        }
    };

    private static final Map<Integer, Integer> THEME_OVERLAY_BG_COLOR_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, R.color.overlay_background_normal);
            put(6, R.color.overlay_background_night);
            put(5, R.color.overlay_background_gray);
            put(2, R.color.overlay_background_butter);
            put(3, R.color.overlay_background_sepia);
            put(4, R.color.overlay_background_light_gray);
        }
    };

    /**
     * Justification index to the string handed back by getJustification; index 2 holds the same
     * value that getDefaultJustification returns.
     */
    public static final Map<Integer, String> JUSTIFICATION_MAP = new HashMap<Integer, String>() {
        {
            put(1, "left");
            put(2, "");
            put(3, "justify");
        }
    };

    /**
     * Line height values.
     */
    public static final Map<Integer, Integer> LINE_HEIGHT_MAP = new HashMap<Integer, Integer>() {
        {
            // Index 1 holds 130, the same value getDefaultLineSpacing returns.
            put(1, 130);
            put(2, 160);
            put(3, 200);
        }
    };

    /**
     * Each margin index maps to itself; getMarginSizesFromResources takes the same 1 to 3 indexes.
     */
    public static final Map<Integer, Integer> MARGIN_SIZE_MAP = new HashMap<Integer, Integer>() {
        {
            put(1, 1);
            put(2, 2);
            put(3, 3);
        }
    };

	/**
	 * Font family index to the family name used by getFontFamily; the keys match the ids in the
	 * TypefaceInfo lists, with index 10 appearing only in TYPEFACE_LIST_CUSTOM_FONT.
	 */
	public static final Map<Integer, String> FONTFAMILY_MAP = new HashMap<Integer, String>() {
		{
			put(3, "Georgia");
			put(4, "Ascender Sans");
			put(7, "Mundo Sans");
			put(8, "Baskerville");
			put(9, "Malabar");
			put(6, "Joanna Sans");
			put(11, "OpenDyslexic");
			put(10, "");
		}
	};

    /**
     * Font size values by index.
     */
	public static final Map<Integer, Double> FONTSIZE_MAP = new HashMap<Integer, Double>() {
		{
			// getFontIndexFromSize reverses this lookup, which works because no two indexes share
			// a size.
			put(1, 7.0);
			put(2, 8.0);
			put(3, 9.0);
			put(4, 10.0);
			put(5, 11.0);
			put(6, 12.0);
			put(7, 13.0);
			put(8, 17.0);
			put(9, 32.0);
			put(10, 49.0);
		}
	};

	/**
	 * Selectable typefaces whose ids are keys of FONTFAMILY_MAP; the custom-font list below is
	 * this same set with an id-10 entry placed first.
	 */
	public static final List<TypefaceInfo> TYPEFACE_LIST = new ArrayList<TypefaceInfo>() {
		{
			add(new TypefaceInfo(7, "Mundo Sans",
					"system/fonts/MundoSans-Regular.ttf"));
			add(new TypefaceInfo(8, "Baskerville",
					"system/fonts/Baskerville-Regular.ttf"));
			add(new TypefaceInfo(3, "Georgia", "/system/fonts/Georgia-Regular.ttf"));
			add(new TypefaceInfo(4, "Ascender Sans",
					"/system/fonts/AscenderSans-Regular.ttf"));
			add(new TypefaceInfo(9, "Malabar", "/system/fonts/Malabar-Regular.ttf"));
			add(new TypefaceInfo(6, "Joanna Sans",
					"/system/fonts/JoannaSans-Regular.ttf"));
			add(new TypefaceInfo(11, "OpenDyslexic",
					"/system/fonts/OpenDyslexic-Regular.ttf"));
		}
	};

	public static final List<TypefaceInfo> TYPEFACE_LIST_CUSTOM_FONT = new ArrayList<TypefaceInfo>() {
		{
			add(new TypefaceInfo(10, "Original Fonts",
					"/system/fonts/Georgia-Regular.ttf"));
			add(new TypefaceInfo(7, "Mundo Sans",
					"system/fonts/MundoSans-Regular.ttf"));
			add(new TypefaceInfo(8, "Baskerville",
					"system/fonts/Baskerville-Regular.ttf"));
			add(new TypefaceInfo(3, "Georgia", "/system/fonts/Georgia-Regular.ttf"));
			add(new TypefaceInfo(4, "Ascender Sans",
					"/system/fonts/AscenderSans-Regular.ttf"));
			add(new TypefaceInfo(9, "Malabar", "/system/fonts/Malabar-Regular.ttf"));
			add(new TypefaceInfo(6, "Joanna Sans",
					"/system/fonts/JoannaSans-Regular.ttf"));
			add(new TypefaceInfo(11, "OpenDyslexic",
					"/system/fonts/OpenDyslexic-Regular.ttf"));
		}
	};

	/**
	 * Display values cached by initReaderCommonUIConstants; until it runs sRealScreenSize is null
	 * and the numbers are 0, so getRealScreenWidth and getRealScreenHeight throw
	 * NullPointerException if called first.
	 */
	private static Point sRealScreenSize;
	private static int sScreenWidth;
	private static int sScreenHeight;
	private static int sDpi;
	private static float sScreenYDpi;
	/**
	 * Starts as the real screen height; getReaderContentHeight subtracts the status bar on each
	 * read rather than storing the reduced value.
	 */
	private static int sReaderContentHeight = 0;
    /**
     * Process-wide switch read by getFontFamily and flipped by toggleFontTuned.
     */
    private static boolean sFontTuned = false;

    /**
     * Flips the tuned-font switch and reports the new state in a short toast; only later
     * getFontFamily calls see the change.
     */
    public static void toggleFontTuned() {
        sFontTuned = !sFontTuned;
        Toast.makeText(
                ReaderApplication.getContext(),
                "Tuned Fonts " + ((sFontTuned) ? "enabled" : "disabled"),
                Toast.LENGTH_SHORT).show();
    }

    public static String getDefaultJustification() {
        return "";
    }

    /**
     * Reads the default index from an integer resource and looks it up in FONTSIZE_MAP; the
     * resource must hold a key from 1 to 10, since a missing key yields null and unboxing it to
     * double throws NullPointerException.
     */
    public static double getDefaultFontSize(Context context) {
        int index = context.getResources().getInteger(R.integer.default_font_size_index);
        if (Constants.DBG) {
            Log.d(TAG, "getDefaultFontSize: " + index);
        }
        return FONTSIZE_MAP.get(index);
    }

    public static int getDefaultLineSpacing(Context context) {
        return 130;
    }

	public static String getDefaultFontWeight() {
		return "Regular";
	}

	public static int getDefaultTheme() {
		return 1;
	}

	/**
	 * Looks up the theme's color resource and resolves it to a color int through the application
	 * context; theme must be a key from 1 to 7.
	 */
	public static int getBackgroundColorRGB(int theme) {
		return ReaderApplication.getContext().getResources().getColor(THEME_BG_COLOR_MAP.get(theme));
	}

	public static String getDefaultFontFamily() {
		return NookApplication.getContext().getString(R.string.default_font_family);
	}

	public static int getDefaultMarginSize() {
		return 2;
	}

	public static int getPeriodicalDefaultMarginSize() {
		return 1;
	}

	// Tuned fonts are told apart from the original ones by a " Tuned"
	// suffix on the family name.
	public static String getFontFamily(int family) {
		// With tuning on, index 3 gives "Georgia Tuned", otherwise "Georgia"; family must be a key
		// of FONTFAMILY_MAP.
		if (sFontTuned == true) {
			return FONTFAMILY_MAP.get(family) + " Tuned";
		} else {
			return FONTFAMILY_MAP.get(family);
		}
	}

	public static double getFontSize(int size) {
		return FONTSIZE_MAP.get(size);
	}

	/**
	 * Linear scan comparing doubles with ==, so only exact table values match: 12.0 gives 6, while
	 * 12.5 gives -1.
	 */
	public static int getFontIndexFromSize(double size) {
		for (Map.Entry<Integer, Double> entry : FONTSIZE_MAP.entrySet()) {
			if (entry.getValue() == size) {
				return entry.getKey();
			}
		}
		return -1;
	}

    public static int getLineSpacing(int spacing) {
        return LINE_HEIGHT_MAP.get(spacing);
    }

	/**
	 * Picks the resource triple for margin index 1 or 2 and falls back to index 3's for any other
	 * value; returns {top, left/right, bottom} read with getFloat, so each dimen must be stored as
	 * a float value.
	 */
	public static float[] getMarginSizesFromResources(int size) {
		TypedValue topVal = new TypedValue();
		TypedValue leftVal = new TypedValue();
		TypedValue bottomVal = new TypedValue();

		if (size == 1) {
			ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_1_top, topVal, true);
			ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_1_left_right, leftVal, true);
			ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_1_bottom, bottomVal, true);
		} else if (size == 2) {
			ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_2_top, topVal, true);
			ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_2_left_right, leftVal, true);
			ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_2_bottom, bottomVal, true);
		} else {
			ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_3_top, topVal, true);
			ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_3_left_right, leftVal, true);
			ReaderApplication.getContext().getResources().getValue(R.dimen.margin_size_3_bottom, bottomVal, true);
		}

		float[] values = new float[] { topVal.getFloat(), leftVal.getFloat(), bottomVal.getFloat() };
		return values;
	}

	/**
	 * Returns pixel margins ordered {top, right, bottom, left}, computed from the real screen size
	 * so they do not change with orientation.
	 */
	public static float[] getMargins(int size) {
		int screen_height = getRealScreenWidth();
		int screen_width = getRealScreenHeight();

		float[] margins = { 0.0f, 0.0f, 0.0f, 0.0f };

		// The two assignments above cross the getters, and this swap then makes screen_width the
		// longer side and screen_height the shorter: 1080x1920 and 1920x1080 both end with
		// screen_width 1920 and screen_height 1080.
		if (screen_height > screen_width) {
			int tmp = screen_width;
			screen_width = screen_height;
			screen_height = tmp;
		}
        if (Constants.DBG) {
            Log.d(TAG, "getMargins: " + screen_height + "x" + screen_width);
        }

		// The top and bottom fractions scale the long side, and the single left/right fraction
		// scales the short side for both horizontal margins; a top fraction of 0.05 on a 1920 long
		// side gives 96 px.
		float[] marginPercents = getMarginSizesFromResources(size);

		// top
		margins[0] = screen_width * marginPercents[0];
		// right
		margins[1] = screen_height * marginPercents[1];
		// bottom
		margins[2] = screen_width * marginPercents[2];
		// left
		margins[3] = screen_height * marginPercents[1];

        if (Constants.DBG) {
            String margin = "";
            for (int i = 0; i < margins.length; i++) {
                margin += margins[i] + " ";
            }
            Log.d(TAG, "getMargins: " + margin);
        }
        return margins;
	}

    public static int getMarginSize(int margins) {
        return MARGIN_SIZE_MAP.get(margins);
    }

    public static String getJustification(int justification) {
        return JUSTIFICATION_MAP.get(justification);
    }

    /**
     * Reads the multi-process default preferences on every call; with pref_show_statusbar on, the
     * status bar height is taken off the cached height, so 1920 minus 72 gives 1848.
     */
    public static int getReaderContentHeight() {
        Context ctx = ReaderApplication.getContext();
        String prefName = ctx.getPackageName() + "_preferences";
        SharedPreferences preferences = ctx.getSharedPreferences(prefName,
                Context.MODE_MULTI_PROCESS);
        boolean statusBarModeOn = preferences.getBoolean(
                "pref_show_statusbar", false);

        if (statusBarModeOn) {
            return sReaderContentHeight - ViewUtils.getStatusBarHeight(ReaderApplication.getContext());
        } else {
            return sReaderContentHeight;
        }
    }

	public static int getRealScreenHeight() {
		return sRealScreenSize.y;
	}

	public static int getRealScreenWidth() {
		return sRealScreenSize.x;
	}

    public static int getScreenHeight() {
		return sScreenHeight;
	}

    public static int getScreenWidth() {
		return sScreenWidth;
	}

    public static int getDpi() {
		return sDpi;
	}

    /**
     * Returns the color resource id, not a resolved color; getBackgroundColorRGB gives the color
     * value.
     */
    public static int getThemeColor(int theme) {
        return THEME_BG_COLOR_MAP.get(theme);
    }

	/**
	 * Resolves the theme's text color resource to a color int; theme must be a key of
	 * THEME_TX_COLOR_MAP.
	 */
	public static int getTitleFontColor(int theme) {
		return ReaderApplication.getContext().getResources().getColor(THEME_TX_COLOR_MAP.get(theme));
	}

	private static Typeface createTypeface(String fontName) {
		return NookStyle.createTypeface(fontName, /*style*/ 0);
	}

	/**
	 * Matches case-insensitively against ten known names and passes each on in its canonical
	 * spelling, so "georgia" builds "Georgia"; unmatched names keep Typeface.DEFAULT, and fontName
	 * must not be null.
	 */
	public static Typeface getTypeface(String fontName) {
		Typeface ret = Typeface.DEFAULT;
		if (fontName.equalsIgnoreCase("Century School Book")) {
			ret = createTypeface("Century School Book");
		}
		if (fontName.equalsIgnoreCase("Dutch")) {
			ret = createTypeface("Dutch");
		}
		if (fontName.equalsIgnoreCase("Trebuchet MS")) {
			ret = createTypeface("Trebuchet MS");
		}
		if (fontName.equalsIgnoreCase("Mundo Sans")) {
			ret = createTypeface("Mundo Sans");
		}
		if (fontName.equalsIgnoreCase("Baskerville")) {
			ret = createTypeface("Baskerville");
		}
		if (fontName.equalsIgnoreCase("Georgia")) {
			ret = createTypeface("Georgia");
		}
		if (fontName.equalsIgnoreCase("Ascender Sans")) {
			ret = createTypeface("Ascender Sans");
		}
		if (fontName.equalsIgnoreCase("Malabar")) {
			ret = createTypeface("Malabar");
		}
		if (fontName.equalsIgnoreCase("Joanna Sans")) {
			ret = createTypeface("Joanna Sans");
		}
		if (fontName.equalsIgnoreCase("OpenDyslexic")) {
			ret = createTypeface("OpenDyslexic");
		}
		return ret;
    }

    /**
     * With pref_show_statusbar on, returns the cached application-area size from getMetrics
     * instead of the full real size, so it depends on sScreenWidth and sScreenHeight being set
     * beforehand.
     */
    private static Point getSizeFromDisplay(final Display display) {
        Point sizePoint = new Point();

        Context ctx = ReaderApplication.getContext();
        String prefName = ctx.getPackageName() + "_preferences";
        SharedPreferences preferences = ctx.getSharedPreferences(prefName,
                Context.MODE_MULTI_PROCESS);
        boolean statusBarModeOn = preferences.getBoolean(
                "pref_show_statusbar", false);
        if (statusBarModeOn) {
            sizePoint.x = getScreenWidth();
            sizePoint.y = getScreenHeight();
        } else {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getRealMetrics(displayMetrics);
            sizePoint.x = displayMetrics.widthPixels;
            sizePoint.y = displayMetrics.heightPixels;
        }

        return sizePoint;
    }

    /**
     * Initialize constants for Reader Common UI stuff.
     * @param activity
     */
	public static synchronized void initReaderCommonUIConstants(final Activity activity) {
		// Order matters here: the getMetrics values must be stored before getSizeFromDisplay reads
		// them, and the real size must be stored before sReaderContentHeight copies its height;
		// synchronized keeps two callers' writes from interleaving.
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = activity.getWindowManager().getDefaultDisplay();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        sScreenWidth = metrics.widthPixels;
        sScreenHeight = metrics.heightPixels;
        sScreenYDpi = metrics.ydpi;
        sDpi = metrics.densityDpi;

        sRealScreenSize = getSizeFromDisplay(display);
        sReaderContentHeight = getRealScreenHeight();

        // The log paths under the app's files directory are set only while null, so later calls
        // keep whatever values the public fields already hold.
        if (sMediaLaunchLogFilePath == null) {
            sMediaLaunchLogFilePath = ReaderApplication.getContext().getFilesDir().getAbsolutePath()
                + "/media_open_history.log";
        }
        if (sImageLaunchLogFilePath == null) {
            sImageLaunchLogFilePath = ReaderApplication.getContext().getFilesDir().getAbsolutePath()
                + "/image_open_history.log";
        }
        if (sEPibLaunchLogFilePath == null) {
            sEPibLaunchLogFilePath = ReaderApplication.getContext().getFilesDir().getAbsolutePath()
                + "/epib_launch.log";
        }
    }

	/**
	 * Curly single quotes in both strings become ASCII apostrophes first, so a query typed with
	 * either form matches; the returned builder holds the normalized text, not the original.
	 */
	public static SpannableStringBuilder setHighlightUnderlineKeyword(String orignalText, String query, final int color) {
		orignalText = orignalText.replace("\u2019", "'").replace("\u2018", "'");
		query = query.replace("\u2019", "'").replace("\u2018", "'");
		SpannableStringBuilder text = new SpannableStringBuilder(orignalText);

		// set the clickable span to make the text that we are looking for to appear in underline with the desired color
		ClickableSpan cs = new ClickableSpan() {

			@Override
			public void onClick(View widget) {

			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setColor(color);
				ds.setUnderlineText(true);
			}
		};

		// see if the text contains the keyword(case doesn't matter) and its index
		int index = orignalText.toLowerCase().indexOf(query.toLowerCase());

		// if the text contains the keyword then set the clickable span to make 
		// the appearance of the keyword to appear in underline with your desired color.
		if (index >= 0) {
			// Only the first case-insensitive occurrence is spanned, and with no match the text is
			// returned unstyled; the empty onClick means the span only changes how the text is
			// drawn.
			text.setSpan(cs, index, index + query.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		return text;
	}

	/**
	 * The angle from vertical is atan(dx/dy) in degrees, and a value within ±45 means the move is
	 * at least as tall as it is wide: dx 30 and dy 100 give about 16.7. With dy 0 the division
	 * gives infinity (±90, rejected), or NaN when dx is also 0, which fails every comparison; the
	 * magnitude of velocityY must also exceed 1.
	 */
	public static boolean isVerticalSwipe(final float x1, final float x2, final float y1, final float y2, final float velocityY) {
		double degree = Math.toDegrees(Math.atan((x2 - x1) / (y2 - y1)));

		if (Constants.DBG) {
			Log.v(TAG, "swipe angle=" + degree);
		}

		return ((degree >= -45 && degree <= 45) && Math.abs(velocityY) > 1.0f);
	}

	/**
	 * A downward swipe must start within 3 mm of the top edge and travel at least 3 mm down while
	 * also passing isVerticalSwipe; 0.11811023622047245 is 3 mm in inches, so at a vertical dpi of
	 * 320 the threshold is about 37.8 px, and null events return false.
	 */
	public static boolean isDownwardSwipe(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		// Calculate 3mm to a px value
		final double threeMillimInPx = sScreenYDpi * 0.11811023622047245;

		if ((e1 != null) && (e2 != null)) {
			// We only care about within-page vertical touchDown/touchUp events
			final float x1 = e1.getX();
			final float x2 = e2.getX();
			final float y1 = e1.getY();
			final float y2 = e2.getY();

			boolean fling = (y1 <= threeMillimInPx) && ((y2 - y1) >= threeMillimInPx);
			boolean vswipe = isVerticalSwipe(x1, x2, y1, y2, velocityY);

			if (Constants.DBG) {
				Log.v(TAG, "on fling: 3mm = " + threeMillimInPx + " vertical swipe = " + vswipe + " in box = " + fling
						+ ", y1 = " + y1 + " y2 = " + y2);
			}

			if (fling && vswipe) {
				return true;
			}
		}
		return false;
	}

    /**
     * Delay for the upload runnable, set by setUploadLRPCallback; 0 until then.
     */
    private static int mScreenTimer = 0;
    /**
     * One shared handler carries both runnables, so removeCallbacks in resetScreenTimer and
     * cleanScreenTimer cancels whichever is pending.
     */
    private static Handler sScreenOffHandler = new Handler();
    /**
     * Window whose keep-screen-on flag is managed; replaced by each resetScreenTimer call and set
     * back to null by cleanScreenTimer.
     */
    private static Window sWindow;
    /**
     * Runs after five idle minutes: it schedules the upload runnable mScreenTimer ms later if a
     * callback is registered, then clears the keep-screen-on flag so the system's own screen
     * timeout can begin.
     */
    private static Runnable sScreenOffRunnable = new Runnable() {
        @Override
        public void run() {
            if (Constants.DBG) {
                Log.d(TAG, "ScreenOffRunnable: Clear flag FLAG_KEEP_SCREEN_ON...");
            }
            if (mUploadLRPCallback != null) {
                sScreenOffHandler.postDelayed(mUploadLRPRunnable, mScreenTimer);
            }
            if (sWindow != null) {
                sWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    };

    /**
     * Rechecks the callback when it runs, so calling removeUploadLRPCallback after the post turns
     * this into a no-op.
     */
    private static Runnable mUploadLRPRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUploadLRPCallback != null) {
                mUploadLRPCallback.uploadLRPBeforeScreenOff();
            }
        }
    };

	/**
	 * Suppose every operation will trigger an interaction.
	 * If there's no interaction after a particular amount of time, the FLAG_KEEP_SCREEN_ON in current window will be removed.
	 * @param window
	 */
	public static void resetScreenTimer(Window window) {
		// Removing both runnables first makes repeated calls restart the five-minute countdown
		// instead of stacking, and it cancels an upload still pending from the previous idle
		// period.
		sScreenOffHandler.removeCallbacks(sScreenOffRunnable);
        sScreenOffHandler.removeCallbacks(mUploadLRPRunnable);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The window is kept so the runnable or cleanScreenTimer can clear its flag later; 300000
		// ms is the five minutes before the flag is dropped.
		sWindow = window;
        // Schedule the screen off to 5 min in future
		sScreenOffHandler.postDelayed(sScreenOffRunnable, 300000);
	}

	/**
	 * Clean and stop the screen timer and handler
	 */
	public static void cleanScreenTimer() {
		// Cancels both pending runnables and, if a window was armed, drops its flag and forgets
		// it; when no window is armed it does nothing more.
		sScreenOffHandler.removeCallbacks(sScreenOffRunnable);
        sScreenOffHandler.removeCallbacks(mUploadLRPRunnable);
        if (sWindow != null) {
			sWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			sWindow = null;
		}
	}

    /**
     * Implemented by the caller that needs an upload before the screen turns off; it is invoked
     * from the shared handler's thread.
     */
    public interface UploadLRPCallback {
        void uploadLRPBeforeScreenOff();
    }

    private static UploadLRPCallback mUploadLRPCallback;

    /**
     * Stores the callback and a delay 5000 ms shorter than the given timeout, so 30000 gives 25000
     * and the upload runs about five seconds before the system timeout that starts once the flag
     * clears; a timeout under 5000 gives a negative delay, which Handler treats as zero.
     */
    public static void setUploadLRPCallback(int screenOffTimeout, UploadLRPCallback callback) {
        // Schedule upload LRP 5s in advance
        mScreenTimer = screenOffTimeout - 5000;
        mUploadLRPCallback = callback;
    }

    /**
     * Later runs of the upload runnable see null and skip the call; a post already pending is not
     * removed here.
     */
    public static void removeUploadLRPCallback() {
        mUploadLRPCallback = null;
    }

    // move hot spots for 'interactive catalog entries' from private settings to
    // shared settings.
    public static void upgradeHotspotPref(final SharedPreferences preferences) {
        // Migrates only when the old key exists, so repeat calls do nothing; the old key is
        // removed and its value is copied to hot_spots_mode_pref_key, each in its own apply.
        if (preferences.contains("Enable HotSpots (e.g. In Catalogs)")) {
            final boolean hotspotToggle = preferences.getBoolean("Enable HotSpots (e.g. In Catalogs)", true);
            preferences.edit().remove("Enable HotSpots (e.g. In Catalogs)").apply();
            preferences.edit().putBoolean("hot_spots_mode_pref_key", hotspotToggle).apply();
        }
    }

    /**
     * Upserts the orflag value for one ean in the font preference provider: a query by ean decides
     * between an insert, when no row exists or the cursor is null, and an update otherwise, and
     * the cursor is closed afterwards either way.
     */
    public static void updateOriginalFont(Context context, String barcode, int flag) {
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        cursor = context.getContentResolver().query(
                FontPreferenceProviderAPI.CONTENT_URI_CLIENT, null,
                "ean=?", new String[] { barcode }, null);

        values.put("ean", barcode);
        values.put("orflag", flag);
        if (cursor == null || cursor.getCount() == 0) {
            context.getContentResolver().insert(
                    FontPreferenceProviderAPI.CONTENT_URI_CLIENT, values);
        } else {
            context.getContentResolver().update(
                    FontPreferenceProviderAPI.CONTENT_URI_CLIENT, values,
                    "ean=?", new String[] { barcode });

        }
        if (cursor != null)
            cursor.close();
    }

    /**
     * Converts strings to the "0x" form: "#FF8800" becomes "0xFF8800", a bare six-character
     * "FF8800" gets the prefix, and anything else is returned unchanged; replace affects every
     * "#", and preColor must not be null.
     */
    public static String convertColorString(String preColor) {
        if (preColor.startsWith("#")) {
            preColor = preColor.replace("#", "0x");
       } else if (preColor.length() == 6) {
            preColor = "0x" + preColor;
        }
        return preColor;
    }

/**
 * Returns the cutout's inset on each edge; below API 28, when the insets cannot be read
 * (getRootWindowInsets is null before the view is attached, and the resulting exception is
 * caught), or when there is no cutout, all four stay 0.
 */
public static Rect getDisplayCutout(final Window window) {
    Rect result = new Rect(0, 0, 0, 0);
    if (Build.VERSION.SDK_INT >= 28) {
        DisplayCutout cutout = null;
        try {
            cutout = window.getDecorView().getRootWindowInsets().getDisplayCutout();
        } catch (Exception e) {
            Log.w(TAG, "getDisplayCutout: " + e);
        }

        if (cutout != null) {
            if (Constants.DBG) {
                Log.d(TAG, "getDisplayCutout: safeInsetTop = " + cutout.getSafeInsetTop());
                Log.d(TAG, "getDisplayCutout: safeInsetBottom = " + cutout.getSafeInsetBottom());
                Log.d(TAG, "getDisplayCutout: safeInsetLeft = " + cutout.getSafeInsetLeft());
                Log.d(TAG, "getDisplayCutout: safeInsetRight = " + cutout.getSafeInsetRight());
            }
            result.top = cutout.getSafeInsetTop();
            result.bottom = cutout.getSafeInsetBottom();
            result.left = cutout.getSafeInsetLeft();
            result.right = cutout.getSafeInsetRight();
        } else {
            if (Constants.DBG) {
                Log.d(TAG, "getDisplayCutout: null DisplayCutout");
            }
        }
    }
    return result;
}

/**
 * Returns the Surface.ROTATION_* constant from Display.getRotation, a value from 0 to 3 rather
 * than an angle; it is logged on every call.
 */
public static int getRotationDegree() {
    int rotationDegree = ((WindowManager)NookApplication.getContext().
    getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    Log.d(TAG, "rotationDegree = " + rotationDegree);
    return rotationDegree;
}

private static int sCutoutHeight = 0;
/**
 * Stores the inset on the edge matching the current rotation: ROTATION_0 takes top, 90 left, 180
 * bottom and 270 right, so at ROTATION_90 a left inset of 96 stores 96; a nonzero result needs the
 * window's insets to exist already.
 */
public static void setCutoutHeight(Window window) {
    Rect rect = getDisplayCutout(window);
    int degree = getRotationDegree();
    switch (degree) {
        case Surface.ROTATION_0:
            sCutoutHeight = rect.top;
            break;
        case Surface.ROTATION_90:
            sCutoutHeight = rect.left;
            break;
        case Surface.ROTATION_180:
            sCutoutHeight = rect.bottom;
            break;
        case Surface.ROTATION_270:
            sCutoutHeight = rect.right;
            break;
        default:
            sCutoutHeight = 0;
            break;
    }
    Log.d(TAG, "setCutoutHeight = " + sCutoutHeight);
}

public static int getCutoutHeight() {
    return sCutoutHeight;
}

/**
 * Converts the stored pixel height to dp by dividing by density and truncating: 96 px at density
 * 2.75 gives 34.9, returned as 34.
 */
public static int getCutoutHeightDip() {
    float density =  NookApplication.getContext().getResources().getDisplayMetrics().density;
    return (int)(sCutoutHeight / density);
}

/**
 * Filled with files-directory paths by initReaderCommonUIConstants on its first call and null
 * before that.
 */
public static String sMediaLaunchLogFilePath = null;
public static String sImageLaunchLogFilePath = null;
public static String sEPibLaunchLogFilePath = null;
}
