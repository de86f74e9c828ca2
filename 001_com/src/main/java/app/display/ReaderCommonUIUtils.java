/*
 * Keeps the reader's display state in static fields and offers helpers that read it.
 * updateScreenMetrics fills the width, height, dpi and real-size fields, and the margin, width and
 * fling helpers later read them; until it has run they hold defaults. Index-keyed tables turn
 * settings indexes into font names, point sizes, alignments and widths. A shared Handler runs a
 * two-stage screen-off timer: keepScreenOn arms it, configureScreenOff supplies the delay and
 * listener, and cancelScreenOff disarms it. Other helpers build migration error dialogs, underline
 * search matches and record a per-book flag through a content provider.
 */
package app.display;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.DisplayCutout;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.CustomDialogFragment;
import com.lorvoro.lib.epdcommon.EpdUtils;
import android.app.AlertDialog;
import com.lorvoro.view.SafeToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.util.SystemBarUtils;

import com.lorvoro.app.lib.R;

import reader.state.FontFamilyItem;

import app.provider.FontContract;

import com.lorvoro.styleutils.NookStyle;

import navigation.PageNavigator;

public abstract class ReaderCommonUIUtils
{
  /**
   * Vertical dots per inch from the last metrics update. isVerticalFling turns 3 mm into pixels
   * with it, so while it is still 0 the threshold is 0.
   */
  private static float screenYdpi;
  /**
   * Holds the width and height passed to updateScreenMetrics, not the display metrics. getMargins
   * and the real-size getters read it.
   */
  private static Point realScreenSize;
  /**
   * Height in pixels from the DisplayMetrics chosen by updateScreenMetrics.
   */
  private static int screenHeight;
  /**
   * Width left after getAdjustedWidth removes the cutout and system bar in landscape.
   * getContentWidth, getScreenWidth and getDisplayWidth all return it.
   */
  private static int contentWidth;
  /**
   * Told when the second stage of the screen-off timer fires. It is set by configureScreenOff and
   * cleared by clearScreenOffListener.
   */
  private static ScreenOffListener screenOffListener;
  /**
   * The window whose keep-screen-on flag the timer clears. keepScreenOn stores it and
   * cancelScreenOff sets it back to null.
   */
  private static Window window;
  /**
   * Milliseconds between clearing the keep-on flag and notifying the listener.
   */
  private static int timeoutAdjustment;
  private static int screenDensityDpi;

  /**
   * Family names for the font setting, in order. The last six entries of fontAliasMap map onto six
   * of these names.
   */
  public static final String[] fontFamilies = {
          "Roboto",
          "Baskervville",
          "Merriweather",
          "Gelasio",
          "Lato",
          "Jost",
          "Original Fonts",
          "OpenDyslexic"
  };

  public static final Set fontAliases = new HashSet(Arrays.asList(
          "Ascender Sans",
          "Baskerville",
          "Malabar",
          "Georgia",
          "Joanna Sans",
          "Mundo Sans"
  ));

  /**
   * Replaces each alias with a name from fontFamilies, e.g. "Georgia" becomes "Gelasio". Its keys
   * are the same six names as fontAliases.
   */
  public static final Map fontAliasMap = new HashMap()
  {{
    put("Ascender Sans", "Roboto");
    put("Baskerville", "Baskervville");
    put("Malabar", "Merriweather");
    put("Georgia", "Gelasio");
    put("Joanna Sans", "Lato");
    put("Mundo Sans", "Jost");
  }};


  /**
   * Maps alignment indexes 1 to 3 to alignment words. Index 2 gives an empty string, and any other
   * index gives null.
   */
  public static final Map textAlignments = new HashMap()
  {{
    put(1, "left");
    put(2, "");
    put(3, "justify");
  }};

  /**
   * Maps width indexes 1 to 3 to width values. Index 1 gives 130, the same value
   * getDefaultMarginWidth returns.
   */
  public static final Map textWidths = new HashMap()
  {{
    put(1, 130);
    put(2, 160);
    put(3, 200);
  }};

  /**
   * Maps each of 1, 2 and 3 to itself. getMappedIndex unboxes the result, so any other index gets
   * null and the cast throws NullPointerException.
   */
  public static final Map indexMap = new HashMap()
  {{
    put(1, 1);
    put(2, 2);
    put(3, 3);
  }};

  /**
   * Maps font ids to family names, using the same ids as the FontFamilyItem entries in systemFonts
   * and allFonts. Id 0x05 has no entry.
   */
  public static final Map fontNamesById= new HashMap()
  {{
    put(0x01,"Crimson Text");
    put(0x02,"Gentium Book");
    put(0x03,"Gelasio");
    put(0x04,"Roboto");
    put(0x07,"Jost");
    put(0x08,"Baskervville");
    put(0x09,"Merriweather");
    put(0x06,"Lato");
    put(0x0B,"OpenDyslexic");
    put(0x0A,"Original Fonts");
  }};

  /**
   * Maps size indexes 1 to 14 to point sizes. getFontSize and getDefaultFontSize read it by index,
   * and findFontSizeIndex searches it in reverse.
   */
  public static final Map fontSizes = new HashMap()
  {{
    put(1,7.0);
    put(2,8.0);
    put(3,9.0);
    put(4,11.0);
    put(5,13.0);
    put(6,15.0);
    put(7,17.0);
    put(8,19.0);
    put(9,21.0);
    put(10,24.0);
    put(11,28.0);
    put(12,32.0);
    put(13,40.0);
    put(14,49.0);
  }};

  /**
   * Lists families sorted by name, each with its id and font file. REFLOWABLE_SETTINGS and
   * FIXED_LAYOUT_SETTINGS both refer to this same list object, so a change to it shows in both.
   */
  public static final List systemFonts = new ArrayList()
  {{
    add(new FontFamilyItem(0x08, "Baskervville","system/fonts/Baskervville-Regular.ttf"));
    add(new FontFamilyItem(0x01, "Crimson Text","/system/fonts/CrimsonText-Regular.ttf"));
    add(new FontFamilyItem(0x03, "Gelasio","/system/fonts/Gelasio-Regular.ttf"));
    add(new FontFamilyItem(0x02, "Gentium Book", "/system/fonts/GentiumBookPlus-Regular.ttf"));
    add(new FontFamilyItem(0x07, "Jost","system/fonts/Jost-Regular.ttf"));
    add(new FontFamilyItem(0x06, "Lato","/system/fonts/Lato-Regular.ttf"));
    add(new FontFamilyItem(0x09, "Merriweather","/system/fonts/Merriweather-Regular.ttf"));
    add(new FontFamilyItem(0x0B, "OpenDyslexic","/system/fonts/OpenDyslexic-Regular.otf"));
    add(new FontFamilyItem(0x04, "Roboto","/system/fonts/Roboto-Regular.ttf"));
  }};

  /** The font families that the text settings of a reflowable book offer (no custom fonts). */
  public static final List<FontFamilyItem> REFLOWABLE_SETTINGS = (List<FontFamilyItem>) systemFonts;
  /** The font families that the text settings of a fixed-layout book offer. */
  public static final List<FontFamilyItem> FIXED_LAYOUT_SETTINGS = (List<FontFamilyItem>) systemFonts;

  /**
   * Flipped by toggleTunedFonts. While it is true, getFontDisplayName appends " Tuned".
   */
  private static boolean fontsTuned = false;

  /**
   * Has the same entries as systemFonts, plus "Original Fonts" (0x0A) at the front, whose path is
   * the Gelasio file.
   */
  public static final List allFonts = new ArrayList()
  {{
    add(new FontFamilyItem(0x0A, "Original Fonts","/system/fonts/Gelasio-Regular.ttf"));
    add(new FontFamilyItem(0x08, "Baskervville","system/fonts/Baskervville-Regular.ttf"));
    add(new FontFamilyItem(0x01, "Crimson Text","/system/fonts/CrimsonText-Regular.ttf"));
    add(new FontFamilyItem(0x03, "Gelasio","/system/fonts/Gelasio-Regular.ttf"));
    add(new FontFamilyItem(0x02, "Gentium Book", "/system/fonts/GentiumBookPlus-Regular.ttf"));
    add(new FontFamilyItem(0x07, "Jost","system/fonts/Jost-Regular.ttf"));
    add(new FontFamilyItem(0x06, "Lato","/system/fonts/Lato-Regular.ttf"));
    add(new FontFamilyItem(0x09, "Merriweather","/system/fonts/Merriweather-Regular.ttf"));
    add(new FontFamilyItem(0x0B, "OpenDyslexic","/system/fonts/OpenDyslexic-Regular.otf"));
    add(new FontFamilyItem(0x04, "Roboto","/system/fonts/Roboto-Regular.ttf"));
  }};

  /**
   * The height given to the last updateScreenMetrics call, or 0 before any call.
   */
  private static int readerContentHeight = 0;

  /**
   * These log paths are set once under the app's files directory by initConstants, and only while
   * they are still null, so a value set earlier by a caller is kept.
   */
  public static String mediaHistoryLogPath = null;
  public static String imageHistoryLogPath = null;
  public static String epibLaunchLogPath = null;
  /**
   * The cutout inset chosen by updateCutoutHeight for the current rotation. hasCutout treats 0 as
   * no cutout.
   */
  private static int cutoutHeight = 0;

  /**
   * Looks the id up in fontNamesById, e.g. 0x06 gives "Lato", or "Lato Tuned" after
   * toggleTunedFonts has enabled tuning.
   */
  public static String getFontDisplayName(int index) {
    String fontName = (String)ReaderCommonUIUtils.fontNamesById.get(index);

    if(fontsTuned) {
      fontName += " Tuned";
    }

    return fontName;
  }

  /**
   * Scans fontSizes for an exact double match. The values are unique, so the HashMap's order does
   * not matter: 13.0 returns 5, and 12.0 matches nothing and returns -1.
   */
  public static int findFontSizeIndex(double size) {
    for (Map.Entry entry : (Set<Map.Entry>) ReaderCommonUIUtils.fontSizes.entrySet()) {
      if((double)entry.getValue() == size) {
        return (int)entry.getKey();
      }
    }
    return -1;
  }

  /**
   * An index outside 1 to 14 makes get return null, and unboxing that null throws
   * NullPointerException.
   */
  public static double getFontSize(int index) {
    return (double)ReaderCommonUIUtils.fontSizes.get(index);
  }

  public static String getTextAlignment(int index) {
    return (String)ReaderCommonUIUtils.textAlignments.get(index);
  }

  public static int getTextWidth(int index) {
    return (int)ReaderCommonUIUtils.textWidths.get(index);
  }

  public static int getMappedIndex(int index) {
    return (int)ReaderCommonUIUtils.indexMap.get(index);
  }

  /**
   * This 1 is also what getDisplayMode reports.
   */
  public static int getDefaultPageMode() {
    return 1;
  }

  /**
   * new Handler() binds to the Looper of the thread that first initializes this class, so that
   * thread must have a Looper. Both screen-off runnables run on it.
   */
  private static Handler handler = new Handler();
  /**
   * First stage, posted by keepScreenOn: if a listener is set, it schedules the notify runnable
   * after timeoutAdjustment. It then clears the keep-on flag so the system's own timeout can
   * apply.
   */
  private static Runnable screenOffRunnable = new Runnable() {
    @Override
    public void run() {
      if (DebugFlags.DEBUG) {
        Log.d("ReaderCommonUIUtils", "ScreenOffRunnable: Clear flag FLAG_KEEP_SCREEN_ON...");
      }

      if (getScreenOffListener() != null) {
        getHandler().postDelayed(getNotifyRunnable(), ReaderCommonUIUtils.getTimeoutAdjustment());
      }

      if (getWindow() != null) {
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    }
  };

  /**
   * Second stage: checks for the listener again, since clearScreenOffListener may have run during
   * the delay.
   */
  private static Runnable notifyListenerRunnable = new Runnable() {
    @Override
    public void run() {
      if (getScreenOffListener() != null) {
        getScreenOffListener().onTimeout();
      }
    }
  };

  public static int getRealScreenHeight()
  {
    return realScreenSize.y;
  }

  public static int getRealScreenWidth() {
    return realScreenSize.x;
  }

  /**
   * Returns a Surface.ROTATION_* constant from the default display, which updateCutoutHeight and
   * getAdjustedWidth compare against.
   */
  public static int getRotation() {
    WindowManager windowManager = (WindowManager) NookApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
    int rotationDegree = windowManager.getDefaultDisplay().getRotation();

    Log.d("ReaderCommonUIUtils", "rotationDegree = " + rotationDegree);

    return rotationDegree;
  }

  public static int getScreenHeight() {
    return screenHeight;
  }
  public static int getContentWidth() {
    return contentWidth;
  }

  /** The width that the reader lays a page out in. */
  public static int getScreenWidth() {
    return contentWidth;
  }

  public static int getDisplayWidth() {
    return contentWidth;
  }

  /** The page mode of the display: one page or two side by side. */
  public static int getDisplayMode() {
    return getDefaultPageMode();
  }

  /**
   * Delegates to updateScreenMetrics. width and height become the real screen size and the reader
   * content height.
   */
  public static void setScreenSize(Activity activity, int width, int height) {
    updateScreenMetrics(activity, width, height);
  }

  /**
   * Matches nine family names without regard to case. Any other name, including "Original Fonts"
   * or an alias such as "Georgia", gets Typeface.DEFAULT. The names are distinct, so at most one
   * branch assigns.
   */
  public static Typeface getTypeface(String name) {

    Typeface tf = Typeface.DEFAULT;

    if(name.equalsIgnoreCase("Jost")) {
      tf= loadTypeface("Jost");
    }
    if(name.equalsIgnoreCase("Baskervville")) {
      tf= loadTypeface("Baskervville");
    }
    if(name.equalsIgnoreCase("Gelasio")) {
      tf= loadTypeface("Gelasio");
    }
    if(name.equalsIgnoreCase("Roboto")) {
      tf= loadTypeface("Roboto");
    }
    if(name.equalsIgnoreCase("Merriweather")) {
      tf= loadTypeface("Merriweather");
    }
    if(name.equalsIgnoreCase("Lato")) {
      tf= loadTypeface("Lato");
    }
    if(name.equalsIgnoreCase("OpenDyslexic")) {
      tf= loadTypeface("OpenDyslexic");
    }
    if(name.equalsIgnoreCase("Crimson Text")) {
      tf= loadTypeface("Crimson Text");
    }
    if(name.equalsIgnoreCase("Gentium Book")) {
      tf= loadTypeface("Gentium Book");
    }

    return tf;
  }

  /**
   * In multi-window mode, the size is rebuilt from the configuration's dp width and height scaled
   * by densityDpi/160, e.g. 400 dp at 320 dpi gives 800 px. Otherwise the default display's
   * metrics are used.
   */
  public static synchronized void updateScreenMetrics(Activity activity, int width, int height)
  {
    boolean inAndroidMultiWindowMode = DeviceUtils.isInAndroidMultiWindow(activity);

    DisplayMetrics dm;
    if(inAndroidMultiWindowMode){
      dm = new DisplayMetrics();
      // Copies the resource metrics so the density and dpi fields stay, while the pixel size is
      // overwritten below.
      dm.setTo(activity.getResources().getDisplayMetrics());
      int widthDp = activity.getResources().getConfiguration().screenWidthDp;
      int heightDp = activity.getResources().getConfiguration().screenHeightDp;
      float scale = activity.getResources().getDisplayMetrics().densityDpi/160f;

      dm.widthPixels = Math.round(widthDp * scale);
      dm.heightPixels = Math.round(heightDp * scale);

    }else{
      dm = new DisplayMetrics();
      activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    }
    initConstants(activity, dm, inAndroidMultiWindowMode, width, height);

  }

  /**
   * contentWidth is computed through getAdjustedWidth, which reads cutoutHeight, so
   * updateCutoutHeight must run before this for a landscape cutout to be subtracted.
   */
  private static synchronized void initConstants(@Nullable Activity activity, @NonNull DisplayMetrics dm, boolean inAndroidMultiWindowMode, int width, int height)
  {
    contentWidth = getAdjustedWidth(activity, dm.widthPixels);
    screenHeight = dm.heightPixels;
    screenYdpi = dm.ydpi;
    screenDensityDpi = dm.densityDpi;

    if(activity != null) {
      realScreenSize = new Point(width, height);
    }

    readerContentHeight = height;

    Log.d("ReaderCommonUIUtils", "initReaderCommonUIConstants: inMultiWindowMode? " + inAndroidMultiWindowMode + ", sRealScreenSize.y = " + realScreenSize.y +
            ", sReaderContentHeight = " + readerContentHeight);

    if (mediaHistoryLogPath == null) {
      mediaHistoryLogPath = NookApplication.getContext().getFilesDir().getAbsolutePath() + "/media_open_history.log";
    }

    if (imageHistoryLogPath == null) {
      imageHistoryLogPath = NookApplication.getContext().getFilesDir().getAbsolutePath() + "/image_open_history.log";
    }

    if (epibLaunchLogPath == null) {
      epibLaunchLogPath = NookApplication.getContext().getFilesDir().getAbsolutePath() + "/epib_launch.log";
    }
  }

  /**
   * Needs both events to be present. The touch must start within 3 mm of the top edge, move at
   * least 3 mm down and pass isSwipeWithinAngle. At 300 ydpi, 3 mm is about 35.4 px: y1=20, y2=100
   * qualifies, while y1=50 does not.
   */
  public static boolean isVerticalFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    double threeMillimeters = screenYdpi * (3 / 25.4D);

    if ((e1 != null) && (e2 != null)) {
      float x1 = e1.getX();
      float x2 = e2.getX();
      float y1 = e1.getY();
      float y2 = e2.getY();
      boolean startedInPerimeter = false;
      boolean verticalFling;
      if ((y1 <= threeMillimeters) && (y2 - y1 >= threeMillimeters)) {
        startedInPerimeter = true;
      }
      verticalFling = isSwipeWithinAngle(x1, x2, y1, y2, velocityY);

      if (DebugFlags.DEBUG) {
        Log.v("ReaderCommonUIUtils", "on fling: 3mm = " + threeMillimeters + " vertical swipe = " + verticalFling + " in box = " + startedInPerimeter + ", y1 = " + y1 + " y2 = " + y2);
      }

      return (startedInPerimeter) && (verticalFling);
    }

    return false;
  }

  /**
   * Measures the angle from vertical as atan(dx/dy): dx=30, dy=60 gives 26.6° and passes, while
   * dx=80, dy=60 gives 53.1° and fails. When dy is 0 the ratio is infinite or NaN, so the check
   * fails. |velocityY| must also exceed 1.
   */
  public static boolean isSwipeWithinAngle(float x1, float x2, float y1, float y2, float velocityY)
  {
    double swipeAngle = Math.toDegrees(Math.atan((x2 - x1) / (y2 - y1)));

    if (DebugFlags.DEBUG) {
      Log.v("ReaderCommonUIUtils", "swipe angle=" + swipeAngle);
    }

    return (swipeAngle >= -45.0D) && (swipeAngle <= 45.0D) && (Math.abs(velocityY) > 1.0F);
  }

  /**
   * The single OK button has no listener, so it only dismisses the dialog. Back also cancels it.
   */
  private static Dialog createInfoDialog(Context context, String title, String message, CustomDialogFragment f) {
    String buttonText = context.getResources().getString(R.string.ok);
    return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(buttonText, null).setCancelable(true).create();
  }

  /**
   * The reader activity is a PageNavigator. Other contexts do nothing.
   */
  private static void finishContext(Context context, DialogInterface d, int w) {
    if ((context instanceof PageNavigator)) {
      ((PageNavigator)context).onMigrationConfirmed();
    }
  }
  /**
   * Yes runs finishContext. No and Back only dismiss the dialog.
   */
  private static Dialog createYesNoDialog(final Context context, String title, String message, CustomDialogFragment f) {
    String btnPositiveText = context.getResources().getString(R.string.yes);
    DialogInterface.OnClickListener positive = (d, w) -> finishContext(context, d, w);
    String btnNegativeText = context.getResources().getString(R.string.no);
    return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(btnPositiveText, positive).setNegativeButton(btnNegativeText, null).setCancelable(true).create();
  }

  private static Dialog createWarningDialog(Context context, String title, String message, CustomDialogFragment f) {
    String buttonText = context.getResources().getString(R.string.ok);
    return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(buttonText, null).setCancelable(true).create();
  }

  public static void clearScreenOffListener() {
    screenOffListener = null;
  }

  /**
   * Removes both runnables first so only one timer chain is pending, then re-arms it for 300000 ms
   * (5 minutes). On EPD devices the flag is not added, but the window is still stored and the
   * timer still runs.
   */
  public static void keepScreenOn(Window window)
  {
    handler.removeCallbacks(screenOffRunnable);
    handler.removeCallbacks(notifyListenerRunnable);
    if(!EpdUtils.isEpdDevice()) {
      window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    ReaderCommonUIUtils.window = window;

    handler.postDelayed(screenOffRunnable, 300000L);
  }

  /**
   * Picks one safe inset per rotation: top at 0, left at 90, right at 270 and bottom at 180.
   * getAdjustedWidth then uses it.
   */
  public static void updateCutoutHeight(Window window) {
    Rect cutoutInsets = getDisplayCutoutInsets(window);
    int rotationDegree = getRotation();

    switch (rotationDegree) {
      case Surface.ROTATION_0:
        cutoutHeight = cutoutInsets.top;
        break;
      case Surface.ROTATION_90:
        cutoutHeight = cutoutInsets.left;
        break;
      case Surface.ROTATION_270:
        cutoutHeight = cutoutInsets.right;
        break;
      case Surface.ROTATION_180:
        cutoutHeight = cutoutInsets.bottom;
        break;
      default:
        cutoutHeight = 0;
        break;
    }

    Log.d("ReaderCommonUIUtils", "setCutoutHeight = " + cutoutHeight);
  }

  /**
   * Changes curly single quotes to ASCII apostrophes in both strings, so the returned text and its
   * span offsets are for the normalized text. Matches ignore case, e.g. "Don’t don't" with key
   * "don't" marks offsets 0 and 6. An empty key returns the text with no spans.
   */
  public static SpannableStringBuilder highlightText(String text, String searchKey, int color) {
    String text_ = text.replace("\u2019", "'").replace("\u2018", "'");
    String searchKey_ = searchKey.replace("\u2019", "'").replace("\u2018", "'");
    SpannableStringBuilder sb = new SpannableStringBuilder(text_);

    if (TextUtils.isEmpty(searchKey_)) {
      return sb;
    } else {
      int start;
      int pos = 0;
      String remaining = text_;
      // Loops while the text after the last match still holds the key. pos and remaining both move
      // past each match, so matches never overlap: "aaa" with key "aa" marks only 0 to 2.
      while (remaining.toLowerCase().contains(searchKey_.toLowerCase())) {
        start = text_.toLowerCase().indexOf(searchKey_.toLowerCase(), pos);
        if (start >= 0) {
          // This ClickableSpan does nothing on click and only draws the match in the given color,
          // underlined.
          sb.setSpan(new ClickableSpan() {
            public void onClick(@NonNull View widget) {
            }

            public void updateDrawState(TextPaint ds) {
              ds.setColor(color);
              ds.setUnderlineText(true);
            }
          }, start, start + searchKey_.length(), 18);
          pos = start + searchKey_.length();
          remaining = text_.substring(start + searchKey_.length());
        }
      }

      return sb;
    }
  }

  /**
   * A 60000 ms timeout gives 55000, so the listener hears about it 55 s after the flag clears,
   * which is 5 min 55 s after keepScreenOn.
   */
  public static void configureScreenOff(int screenOffTimeout, ScreenOffListener listener) {
    timeoutAdjustment = screenOffTimeout - 5000;
    screenOffListener = listener;
  }

  /**
   * context must be a FragmentActivity for the cast. The ean is formatted into the message.
   */
  public static void showBookmarkMigrationError(Context context, String ean) {
    String title = context.getResources().getString(R.string.title_bookmark_migration_failed);
    String message = context.getResources().getString(R.string.msg_bookmark_from_different_format, ean);

    CustomDialogFragment.showFunctionDialog(((FragmentActivity) context).getSupportFragmentManager(), null, (f) -> {
      return createInfoDialog(context, title, message, f);
    });
  }

  /**
   * isSdr selects the bookmark strings rather than the annotation strings. Yes reaches
   * finishContext.
   */
  public static void showHigherVersionError(Context context, String ean, boolean isSdr) {
    String title, message;

    if(isSdr){
      title = context.getResources().getString(R.string.title_bookmark_migration_failed);
      message = context.getResources().getString(R.string.msg_bookmark_from_higher_version, ean);
    }else{
      title = context.getResources().getString(R.string.title_annotation_migration_failed);
      message = context.getResources().getString(R.string.msg_annotation_from_higher_version, ean);
    }


    CustomDialogFragment.showFunctionDialog(((FragmentActivity) context).getSupportFragmentManager(), null, (f) -> {
      return createYesNoDialog(context, title, message, f);
    });
  }

  static int getTimeoutAdjustment() {
    return timeoutAdjustment;
  }

  /**
   * Uses the same strings as showHigherVersionError, but offers only an OK button.
   */
  public static void showLowerVersionError(Context context, String ean, boolean isSdr) {
    String title, message;

    if(isSdr){
      title = context.getResources().getString(R.string.title_bookmark_migration_failed);
      message = context.getResources().getString(R.string.msg_bookmark_from_lower_version, ean);
    }else{
      title = context.getResources().getString(R.string.title_annotation_migration_failed);
      message = context.getResources().getString(R.string.msg_annotation_from_lower_version, ean);
    }

    CustomDialogFragment.showFunctionDialog(((FragmentActivity) context).getSupportFragmentManager(), null, (f) -> {
      return createWarningDialog(context, title, message, f);
    });
  }

  static ScreenOffListener getScreenOffListener() {
    return screenOffListener;
  }

  /**
   * Shows a short toast. Only font names looked up after this call change.
   */
  public static void toggleTunedFonts() {
    fontsTuned = !fontsTuned;

    SafeToast.makeText(NookApplication.getContext(), "Tuned Fonts " + (fontsTuned ? "enabled" : "disabled"), 0).show();
  }

  static Runnable getNotifyRunnable() {
    return notifyListenerRunnable;
  }

  /**
   * Upserts one row per ean: it updates when the query finds any row and inserts when the cursor
   * is null or empty. Either way the stored orflag becomes orFlag.
   */
  public static void recordBookFlag(Context context, String ean, int orFlag){
    ContentValues values = new ContentValues();
    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor = contentResolver.query(FontContract.fontClientUri, (String[])null, "ean=?", new String[]{ean}, (String)null);
    values.put("ean", ean);
    values.put("orflag", orFlag);
    if (cursor != null && cursor.getCount()!=0) {
      context.getContentResolver().update(FontContract.fontClientUri, values, "ean=?", new String[]{ean});
    } else {
      context.getContentResolver().insert(FontContract.fontClientUri, values);
    }
    if (cursor != null) {
      cursor.close();
    }
  }

  static Handler getHandler() {
    return handler;
  }

  /**
   * Moves the boolean from the old spaced key to "hot_spots_mode_pref_key", defaulting to true. If
   * the old key is absent nothing changes, so a second run does nothing.
   */
  public static void migrateHotSpotPref(SharedPreferences prefs){
    String key = "Enable HotSpots (e.g. In Catalogs)";
    if(prefs.contains(key)){
      boolean current = prefs.getBoolean(key, true);
      prefs.edit().remove(key).apply();
      prefs.edit().putBoolean("hot_spots_mode_pref_key", current).apply();
    }
  }

  static Window getWindow() {
    return window;
  }

  /**
   * Removes both pending runnables. true leaves the keep-on flag set, but the window is forgotten
   * either way.
   */
  public static void cancelScreenOff(boolean isKeepScreenOnEnabled) {
    handler.removeCallbacks(screenOffRunnable);
    handler.removeCallbacks(notifyListenerRunnable);
    if(window != null) {
      if(!isKeepScreenOnEnabled) {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      window = null;
    }
  }

  /**
   * Only with a cutout outside multi-window mode, and only in landscape, e.g. width 1920 with
   * cutout 80 and system bar 48 gives 1792. Portrait returns the width as given.
   */
  public static int getAdjustedWidth(Context context, int screenWidth) {
    if(!hasCutout(context)) {
      return screenWidth;
    }

    int rotationDegree = getRotation();

    // In landscape the cutout and the system bar take width away from the content
    if(rotationDegree == Surface.ROTATION_90 || rotationDegree == Surface.ROTATION_270) {
      int systemBarHeight = SystemBarUtils.getSystemBarHeight(context);
      return screenWidth - getCutoutHeight() - systemBarHeight;
    }
    return screenWidth;
  }

  /**
   * "#RRGGBB" becomes "0xRRGGBB", a bare six-character "FF0000" becomes "0xFF0000", and any other
   * input comes back unchanged.
   */
  public static String toHexColor(String c) {
    if (c.startsWith("#")) {
      return c.replace("#", "0x");
    } else if (c.length() == 6) {
      return "0x" + c;
    } else {
      return c;
    }
  }

  private static Typeface loadTypeface(String typefaceName) {
    return NookStyle.createTypeface(typefaceName, 0);
  }

  /**
   * Returns the top, side and bottom fractions from dimension resources. Size 1 and 2 have their
   * own set, and any other size uses set 3.
   */
  public static float[] getMarginValues(int size) {

    TypedValue topTV = new TypedValue();
    TypedValue sideTV = new TypedValue();
    TypedValue bottomTV = new TypedValue();
    if(size == 1) {
      NookApplication.getContext().getResources().getValue(R.dimen.margin_size_1_top, topTV, true);
      NookApplication.getContext().getResources().getValue(R.dimen.margin_size_1_left_right, sideTV, true);
      NookApplication.getContext().getResources().getValue(R.dimen.margin_size_1_bottom, bottomTV, true);
    }else{
      if(size == 2) {
        NookApplication.getContext().getResources().getValue(R.dimen.margin_size_2_top, topTV, true);
        NookApplication.getContext().getResources().getValue(R.dimen.margin_size_2_left_right, sideTV, true);
        NookApplication.getContext().getResources().getValue(R.dimen.margin_size_2_bottom, bottomTV, true);
      }else{
        NookApplication.getContext().getResources().getValue(R.dimen.margin_size_3_top, topTV, true);
        NookApplication.getContext().getResources().getValue(R.dimen.margin_size_3_left_right, sideTV, true);
        NookApplication.getContext().getResources().getValue(R.dimen.margin_size_3_bottom, bottomTV, true);
      }
    }
    return new float[]{topTV.getFloat(),sideTV.getFloat(),bottomTV.getFloat()};
  }

  /**
   * Swaps width and height so margins come out the same in either orientation. Index 0 is height
   * times the top fraction, 1 and 3 are width times the side fraction, and 2 is height times the
   * bottom fraction, e.g. 1200x1600 with side 0.05 gives 60 px.
   */
  public static float[] getMargins(int size) {
    int screenWidth = getRealScreenWidth();
    int screenHeight = getRealScreenHeight();

    float[] margins = new float[4];

    margins[0] = 0;
    margins[1] = 0;
    margins[2] = 0;
    margins[3] = 0;

    if (screenWidth > screenHeight) {
      int tmp = screenWidth;
      screenWidth = screenHeight;
      screenHeight = tmp;
    }

    if (DebugFlags.DEBUG) {
      Log.d("ReaderCommonUIUtils", "getMargins: " + screenWidth + "x" + screenHeight);
    }

    float[] vals = getMarginValues(size);

    margins[0] = screenHeight * vals[0];
    margins[3] = screenWidth * vals[1];
    margins[1] = vals[1] * screenWidth;
    margins[2] = vals[2] * screenHeight;

    if (DebugFlags.DEBUG) {
      String marginString = "";

      for (int i = 0; i < 4; ++i) {
        marginString += margins[i] + " ";
      }
      Log.d("ReaderCommonUIUtils", "getMargins: " + marginString);
    }

    return margins;
  }

  /**
   * Returns false in multi-window mode even when a cutout height is recorded.
   */
  private static boolean hasCutout(Context context) {
    return getCutoutHeight() != 0 && !DeviceUtils.isInMultiWindow(context);
  }

  public static int getReaderContentHeight() {
    return readerContentHeight;
  }

  public static int getCutoutHeight() {
    return cutoutHeight;
  }

  /**
   * Converts px to dp and truncates, e.g. 96 px at density 3.0 gives 32.
   */
  public static int getCutoutHeightDp() {
    DisplayMetrics displayMetrics = NookApplication.getContext().getResources().getDisplayMetrics();
    return (int) (cutoutHeight / displayMetrics.density);
  }

  public static String getDefaultFontFamily() {
    return NookApplication.getContext().getString(R.string.default_font_family);
  }

  /**
   * The resource index must lie between 1 and 14, or unboxing the null lookup throws
   * NullPointerException.
   */
  public static double getDefaultFontSize(Context context) {
    int fontSizeIndex = context.getResources().getInteger(R.integer.default_font_size_index);
    if (DebugFlags.DEBUG) {
      Log.d("ReaderCommonUIUtils", "getDefaultFontSize: " + fontSizeIndex);
    }

    return (double)fontSizes.get(fontSizeIndex);
  }

  public static int getDefaultFontSizeIndexForDrp(Context context) {
    int defaultFontSizeIndex = context.getResources().getInteger(R.integer.default_font_size_index_for_drp);
    Log.d("ReaderCommonUIUtils", "getDefaultFontSizeIndexForDrp: " + defaultFontSizeIndex);
    return defaultFontSizeIndex;
  }

  public static String getDefaultFontStyle() {
    return "Regular";
  }
  public static String getDefaultFontVariant() {
    return "";
  }
  
  public static int getDefaultMarginWidth(Context context) {
    return 130;
  }

  public static int getDefaultMarginStyle() {
    return 2;
  }

  /**
   * Returns an all-zero Rect when there is no cutout. It does the same when the insets cannot be
   * read, e.g. a detached decor view returns null insets, and the exception is caught and logged.
   */
  public static Rect getDisplayCutoutInsets(Window window) {
    DisplayCutout displayCutout = null;
    Rect cutoutInsets = new Rect(0, 0, 0, 0);
    try {
      View decorView = window.getDecorView();
      WindowInsets insets = decorView.getRootWindowInsets();
      displayCutout = insets.getDisplayCutout();
    } catch (Exception e) {
      Log.w("ReaderCommonUIUtils", "getDisplayCutout: " + e);
    }

    if (displayCutout != null) {
      if (DebugFlags.DEBUG) {
        Log.d("ReaderCommonUIUtils", "getDisplayCutout: safeInsetTop = " + displayCutout.getSafeInsetTop());
        Log.d("ReaderCommonUIUtils", "getDisplayCutout: safeInsetBottom = " + displayCutout.getSafeInsetBottom());
        Log.d("ReaderCommonUIUtils", "getDisplayCutout: safeInsetLeft = " + displayCutout.getSafeInsetLeft());
        Log.d("ReaderCommonUIUtils", "getDisplayCutout: safeInsetRight = " + displayCutout.getSafeInsetRight());
      }

      cutoutInsets.top = displayCutout.getSafeInsetTop();
      cutoutInsets.bottom = displayCutout.getSafeInsetBottom();
      cutoutInsets.left = displayCutout.getSafeInsetLeft();
      cutoutInsets.right = displayCutout.getSafeInsetRight();
    } else if (DebugFlags.DEBUG) {
      Log.d("ReaderCommonUIUtils", "getDisplayCutout: null DisplayCutout");
    }

    return cutoutInsets;
  }

  public static int getScreenDensityDpi()
  {
    return screenDensityDpi;
  }

  /**
   * onTimeout runs on the Handler's thread, timeoutAdjustment ms after the keep-on flag is
   * cleared.
   */
  public static abstract interface ScreenOffListener {
    public abstract void onTimeout();
  }
}
