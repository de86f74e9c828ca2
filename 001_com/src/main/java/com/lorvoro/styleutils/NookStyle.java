/*
 * Styles the app's UI through a LayoutInflater factory, action bar and toolbar helpers, and a
 * typeface loader. The factory may substitute Epd view classes in appliance mode, and it applies
 * the custom nookfont attribute to every inflated TextView. Every font request goes through
 * createTypeface. A family alias maps to a base asset name, then to a styled path under "fonts/".
 * The asset is loaded from the partner context or the application context and cached by path.
 * apply must run before the activity inflates its layout, because views inflated earlier never
 * pass through the factory.
 */
package com.lorvoro.styleutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CrashTracker;
import com.lorvoro.encore.D;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdGridView;
import com.lorvoro.lib.epdcommon.view.EpdListView;

import java.io.IOException;
import java.util.HashMap;

public class NookStyle {
    private static final String TAG = "NookStyle";
    /**
     * Accepted font family aliases, matched exactly and case-sensitively. Each index pairs with
     * the same index in sFontAssets, so both arrays must keep the same length and order. For
     * example "mundo_sans" sits at index 20, where sFontAssets holds "MundoSans".
     */
    private static String sFontFamilies[] = {
            "AscenderSans",
            "Ascender Sans",
            "ascender_sans",
            "ascendersans",
            "ascender sans",
            "JoannaSans",
            "Joanna Sans",
            "joannasans",
            "joanna_sans",
            "joanna sans",
            "Baskerville",
            "baskerville",
            "Georgia",
            "georgia",
            "Malabar",
            "malabar",
            "LimeRock",
            "limerock",
            "MundoSans",
            "mundosans",
            "mundo_sans",
            "Mundo Sans",
            "MundoSansLight",
            "mundosanslight",
            "mundo_sans_light",
            "MundoSansBook",
            "mundosansbook",
            "mundo_sans_book",
            "GillSansMTProBook",
            "gillsansmtprobook",
            "gill_sans_mt_pro_book",
            "GillSansMTProLight",
            "gillsansmtprolight",
            "gill_sans_mt_pro_light",
            "lato",
            "Lato",
            "lato_medium",
            "LatoMedium",
            "lato_semibold",
            "LatoSemibold",
            "lato_black",
            "LatoBlack",
            "lato_heavy",
            "LatoHeavy",
            "OpenDyslexic",
            "Open Dyslexic",
            "opendyslexic",
            "open dyslexic",
    };

    /**
     * Base asset names for the aliases above. A name without ".ttf" gets a style suffix in
     * getFontAsset. The LimeRock entries already end in ".ttf", so they load that one file
     * whatever style is asked for.
     */
    private static String sFontAssets[] = {
            "AscenderSans",
            "AscenderSans",
            "AscenderSans",
            "AscenderSans",
            "AscenderSans",
            "JoannaSans",
            "JoannaSans",
            "JoannaSans",
            "JoannaSans",
            "JoannaSans",
            "Baskerville",
            "Baskerville",
            "Georgia",
            "Georgia",
            "Malabar",
            "Malabar",
            "LimeRock-Regular.ttf",
            "LimeRock-Regular.ttf",
            "MundoSans",
            "MundoSans",
            "MundoSans",
            "MundoSans",
            "MundoSansLight",
            "MundoSansLight",
            "MundoSansLight",
            "MundoSansBook",
            "MundoSansBook",
            "MundoSansBook",
            "GillSansMTProBook",
            "GillSansMTProBook",
            "GillSansMTProBook",
            "GillSansMTProLight",
            "GillSansMTProLight",
            "GillSansMTProLight",
            "Lato",
            "Lato",
            "LatoMedium",
            "LatoMedium",
            "LatoSemibold",
            "LatoSemibold",
            "LatoBlack",
            "LatoBlack",
            "LatoHeavy",
            "LatoHeavy",
            "OpenDyslexic",
            "OpenDyslexic",
            "OpenDyslexic",
            "OpenDyslexic",
    };

    /**
     * The method has to be called before setContentView()
     */
    public static void apply(Activity activity) {
        // The factory is added only when none is set, because LayoutInflater.setFactory throws
        // once a factory has been installed. An existing factory is left in place, and the Nook
        // styling is then skipped.
        if (activity.getLayoutInflater().getFactory() == null) {
            activity.getLayoutInflater().setFactory(new NookStyleFactory(activity));
        }
        applyActionBar(activity);
    }

    /**
     * Returns the context's shared inflater, with the styling factory attached when it has none
     * yet, so layouts inflated through it get Epd views and nookfont handling.
     */
    public static LayoutInflater getLayoutInflater(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (inflater.getFactory() == null) {
            inflater.setFactory(new NookStyleFactory(context));
        }
        return inflater;
    }

    /**
     * Builds each view itself and returns null on any failure, which makes LayoutInflater fall
     * back to its own view creation for that tag.
     */
    public static class NookStyleFactory implements LayoutInflater.Factory {
        private LayoutInflater mInflater;

        public NookStyleFactory(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View onCreateView(String name, Context context, AttributeSet attrs) {
            try {
                View view = null;
                try {
                    // see is there a Epd component first on appliance
                    if (EpdUtils.isApplianceMode()) {
                        // In appliance mode "ListView" is first tried as
                        // "com.lorvoro.lib.epdcommon.view.EpdListView". Tags without an Epd
                        // counterpart fall through.
                        String epdName = "Epd" + name;
                        try {
                            view = mInflater.createView(epdName, "com.lorvoro.lib.epdcommon.view.", attrs);
                            if (view instanceof EpdListView) {
                                EpdListView listView = (EpdListView) view;
                                // Epd list and grid views take their no-scroll mode from the
                                // application's feature check.
                                listView.setNoScroll(NookApplication.hasFeature(29));
                            }
                            if (view instanceof EpdGridView) {
                                EpdGridView gridView = (EpdGridView) view;
                                gridView.setNoScroll(NookApplication.hasFeature(29));
                            }
                        } catch (ClassNotFoundException e) {
                            // A ClassNotFoundException thrown here escapes this inner catch and
                            // reaches the outer one, which retries with the android.widget prefix.
                            view = mInflater.createView(name, "", attrs);
                        }
                    } else {
                        view = mInflater.createView(name, "", attrs);
                    }
                } catch (ClassNotFoundException e) {
                    view = mInflater.createView(name, "android.widget.", attrs);
                }
                // The style bits come from the typeface the view already resolved from its XML
                // attributes, so bold or italic text keeps its weight when the nookfont family
                // replaces the face. A view with no typeface counts as NORMAL (0).
                if (view instanceof TextView) {
                    // apply style if there is any
                    TypedArray ta = context.getTheme()
                            .obtainStyledAttributes(attrs, R.styleable.TextView, 0, 0);
                    String fontFamily = null;
                    try {
                        fontFamily = ta.getString(R.styleable.TextView_nookfont);
                    } finally {
                        // The TypedArray is recycled in finally even if reading the attribute
                        // throws. The font step runs here too, and any exception it throws, such
                        // as IllegalArgumentException from createTypeface for an unknown family,
                        // reaches the outer catch, so the factory returns null for that view.
                        ta.recycle();
                        TextView textView = (TextView) view;
                        int textStyle = textView.getTypeface() == null ? 0 : textView
                                .getTypeface().getStyle();
                        if (!TextUtils.isEmpty(fontFamily)) {
                            Typeface typeface = NookStyle.createTypeface(fontFamily, textStyle);
                            textView.setTypeface(typeface, textStyle);
                        }
                    }
                } else if (view instanceof Spinner) {
                    view.setBackground(context.getResources().getDrawable(R.drawable.spinner_background));
                }
                return view;
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Applies padding for Up button when action bar is available
     */
    private static void applyPaddingForUpButton(Activity activity, int padding) {
        // The framework "up" view id is resolved by name at runtime. A null view is skipped. Only
        // left padding is set, and the other three sides are forced to zero.
        View view = activity.findViewById(activity.getResources().getIdentifier("up", "id", "android"));
        if (view != null) {
            view.setPadding(padding, 0, 0, 0);
        }
    }

    /**
     * Applies padding for text in action bar when action bar is available
     */
    private static void applyPaddingForActionBarText(Activity activity, int padding) {
        // AppCompat screens take the first TextView child of the library's action_bar Toolbar as
        // the title. Framework screens look up the system action_bar_title id by name. With no
        // title found, nothing is styled.
        TextView title = null;
        if (activity instanceof AppCompatActivity) {
            Toolbar toolbar = activity.findViewById(R.id.action_bar);
            if (toolbar != null) {
                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    if (toolbar.getChildAt(i) instanceof TextView) {
                        title = (TextView) toolbar.getChildAt(i);
                        break;
                    }
                }
            }
        } else {
            title = (TextView) activity.findViewById(
                    activity.getResources().getIdentifier("action_bar_title", "id", "android"));
        }
        if (title != null) {
            // The title is set to bold Mundo Sans and ellipsized in the middle. A failed font load
            // yields null, and setTypeface(null) leaves the default face.
            Typeface typeface = NookStyle.createTypeface("mundo_sans", Typeface.BOLD);
            title.setTypeface(typeface);
            title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            title.setPadding(padding, 0, 0, 0);
        }
    }

    /**
     * Title padding is always applied. The up button gets the Epd up padding, or an explicit 0
     * when up is false, so padding from an earlier call is cleared rather than kept.
     */
    public static void applyActionBarPaddingForEpd(Activity activity, boolean up) {
        int upPadding = (int) activity.getResources().getDimension(R.dimen.action_bar_up_padding);

        int titlePadding = (int) activity.getResources().getDimension(R.dimen.action_bar_text_padding);
        applyPaddingForActionBarText(activity, titlePadding);

        if (up) {
            applyPaddingForUpButton(activity, upPadding);
        } else {
            applyPaddingForUpButton(activity, 0);
        }
    }

    private static void applyActionBar(Activity activity) {
        try {
            if (activity instanceof AppCompatActivity) {
                // This return leaves the whole method, so the padding and status-bar steps below
                // run only for framework activities.
                return;
            }
            android.app.ActionBar bar = activity.getActionBar();
            if (bar != null) {
                bar.setDisplayShowTitleEnabled(true);
            }
        } catch (Exception e) {
            Log.d(TAG, "applyActionBar " + e.getMessage());
            e.printStackTrace();
        }
        int padding = (int) activity.getResources().getDimension(R.dimen.action_bar_padding);
        applyPaddingForActionBarText(activity, 0);
        applyPaddingForUpButton(activity, padding);

        // see if need status bar
        if (Build.VERSION.SDK_INT >= 21) {
            if (!(activity instanceof AppCompatActivity)) {
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(activity.getResources().getColor(R.color.status_bar_color));
            }
        }
    }

    /**
     * Same status-bar setup as applyActionBar, but with the secondary color and for any activity
     * type, including AppCompat ones.
     */
    public static void applySecondaryStyleStatusBar(Activity activity) {
        // see if need status bar
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.status_bar_secondary_color));
        }
    }


    /**
     * Needs a layout with R.id.toolbar. When the toolbar exists it must also hold
     * R.id.toolbar_title, or setTypeface throws NullPointerException. The toolbar becomes the
     * support action bar, and its current title is copied into the custom TextView. The built-in
     * title is then disabled so the text is not drawn twice.
     */
    public static void applyCenterActionBar(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
            activity.setSupportActionBar(toolbar);
            TextView title = toolbar.findViewById(R.id.toolbar_title);
            boolean isSystemContainActionBar = !EpdUtils.isApplianceMode();
            boolean shouldJoinActionBar = activity.findViewById(R.id.toolbar_logo) != null;
            // Semibold Lato is chosen only outside appliance mode on layouts with a toolbar_logo;
            // every other case gets regular Lato.
            Typeface typeface = NookStyle.createTypeface(
                    isSystemContainActionBar && shouldJoinActionBar ?
                            "lato_semibold" :
                            "lato",
                    Typeface.NORMAL);
            title.setTypeface(typeface);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setText(toolbar.getTitle());
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        }
    }

    /**
     * Switches the custom toolbar between its logo state and its back-arrow state. The title is
     * restyled only when the layout has both toolbar_logo and toolbar_title, while the support
     * action bar's up arrow is set whenever the action bar exists.
     */
    public static void setDisplayHomeAsUpEnabled(AppCompatActivity activity, boolean enabled) {
        ImageView logo = activity.findViewById(R.id.toolbar_logo);
        if (logo != null) {
            logo.setVisibility(enabled ? View.GONE : View.VISIBLE);
            TextView title = activity.findViewById(R.id.toolbar_title);
            if (title != null) {
                boolean isSystemContainActionBar = !EpdUtils.isApplianceMode();
                // With enabled false outside appliance mode the title uses lato_semibold; every
                // other combination uses lato.
                Typeface typeface = NookStyle.createTypeface(isSystemContainActionBar && !enabled ? "lato_semibold" : "lato", Typeface.NORMAL);
                title.setTypeface(typeface);
                title.setTextColor(activity.getResources().getColor(enabled ? R.color.nook_actionbar_title_with_back_key_color : R.color.nook_actionbar_title_color));
                // Appliance mode always uses capitals. Otherwise capitals appear only in the logo
                // state, for example enabled true off appliance mode gives mixed case.
                title.setAllCaps(EpdUtils.isApplianceMode() || !enabled);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(enabled ? R.dimen.nook_actionbar_title_with_back_key : R.dimen.nook_actionbar_title));
                if (EpdUtils.isApplianceMode()) {
                    title.setGravity(enabled ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM);
                    // In appliance mode the logo state gets the text padding on the left and
                    // bottom with bottom gravity. The back-arrow state gets zero padding and is
                    // centered vertically.
                    int titlePadding = enabled ?
                            0 :
                            activity.getResources().getDimensionPixelSize(R.dimen.nook_actionbar_text_padding);
                    title.setPadding(titlePadding, 0, 0, titlePadding);
                }
            }
        }

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            if (EpdUtils.isApplianceMode()) {
                // Only in appliance mode does the action bar background change, to the secondary
                // drawable while the up arrow is shown.
                actionBar.setBackgroundDrawable(activity.getResources().getDrawable(
                        enabled ?
                                R.drawable.bn_actionbar_bg_secondary :
                                R.drawable.bn_actionbar_bg));
            }
        }
    }

    /**
     * Same as setDisplayHomeAsUpEnabled, then overrides the title text size (in pixels).
     */
    public static void setDisplayHomeAsUpEnabledWithTextSize(AppCompatActivity activity, boolean enabled, int titleSize) {
        // The base call sets the title size from resources, so the override has to come after it
        // or that size would replace it.
        setDisplayHomeAsUpEnabled(activity, enabled);
        TextView title = activity.findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
        }
    }


    /**
     * Titles the action bar of a screen without a toolbar of its own.
     */
    public static void applyActionBarTitle(Activity activity, CharSequence title) {
        // Uses the framework action bar when there is one; otherwise it sets the activity title.
        if (activity.getActionBar() != null) {
            activity.getActionBar().setTitle(title);
        } else {
            activity.setTitle(title);
        }
    }

    /**
     * Changes only the custom toolbar_title view, and does nothing on layouts without it.
     */
    public static void setTitle(AppCompatActivity activity, CharSequence title) {
        TextView textView = activity.findViewById(R.id.toolbar_title);
        if (textView != null) {
            textView.setText(title);
        }
    }

    /**
     * Loaded typefaces keyed by their full asset path, for example "fonts/MundoSans-Bold.ttf",
     * shared by every caller. A failed load is never stored, so it is tried again on the next
     * request.
     */
    private static HashMap<String, Typeface> mCachedTypeface = new HashMap<String, Typeface>();

    /**
     * Maps an alias and a style to an asset path. For example ("mundo_sans", Typeface.BOLD) looks
     * up "MundoSans", appends "-Bold.ttf" and returns "fonts/MundoSans-Bold.ttf", while
     * ("limerock", Typeface.BOLD) returns "fonts/LimeRock-Regular.ttf". An empty name or an
     * unlisted alias throws IllegalArgumentException.
     */
    private static String getFontAsset(String fontFamily, int fontStyle) {
        if (TextUtils.isEmpty(fontFamily)) {
            throw new IllegalArgumentException("Null font family");
        }
        String requestedFamily = fontFamily;
        fontFamily = lookupFontFamily(fontFamily);
        if (TextUtils.isEmpty(fontFamily)) {
            throw new IllegalArgumentException("Cannot found font family " + requestedFamily);
        }
        if (!fontFamily.endsWith(".ttf")) { // the asset is not a real ttf, we need to figure out style ourselves
            if (fontStyle == Typeface.NORMAL) {
                fontFamily += "-Regular.ttf";
            } else if (fontStyle == Typeface.BOLD) {
                fontFamily += "-Bold.ttf";
            } else if (fontStyle == Typeface.BOLD_ITALIC) {
                fontFamily += "-BoldItalic.ttf";
            } else if (fontStyle == Typeface.ITALIC) {
                fontFamily += "-Italic.ttf";
            }
        }
        fontFamily = "fonts/" + fontFamily;
        return fontFamily;
    }

    /**
     * Linear exact search that returns the asset at the matching index, or "" when no alias
     * matches.
     */
    private static String lookupFontFamily(String fontFamily) {
        int i = 0;
        for (String name : sFontFamilies) {
            if (name.equals(fontFamily)) {
                return sFontAssets[i];
            }
            i++;
        }
        return "";
    }

    /**
     * Font file names listed from the partner context's "fonts" folder. The list is filled at most
     * once. It stays null while the listing fails or no partner context exists, so the listing is
     * tried again on later calls.
     */
    private static String[] sPartnerFonts = null;

    /**
     * In appliance mode the partner context is preferred, but only when the asset path contains
     * one of its listed file names. For example "fonts/Lato-Regular.ttf" contains
     * "Lato-Regular.ttf" and uses the partner context. Any asset with no match, or an empty list,
     * falls back to the application context.
     */
    public static Context getFontContext(String fontAsset) {
        Context context = null;
        if (EpdUtils.isApplianceMode()) {
            context = NookApplication.getPartnerContext();
            if (context != null && sPartnerFonts == null) {
                try {
                    sPartnerFonts = context.getAssets().list("fonts");
                } catch (IOException e) {
                    Log.d(TAG, "getFontContext", e);
                }
                if (D.D) {
                    if (sPartnerFonts != null) {
                        Log.d(TAG, "getFontContext: sPartnerFonts = " + sPartnerFonts);
                        for (int i = 0; i < sPartnerFonts.length; i++) {
                            Log.d(TAG, "getFontContext: sPartnerFonts[" + i + "] = " + sPartnerFonts[i]);
                        }
                    }
                }
            }
        }
        if (context == null) {
            context = NookApplication.getContext(); // default context.
        }
        if (sPartnerFonts != null) {
            boolean found = false;
            for (int i = 0; i < sPartnerFonts.length; i++) {
                if (fontAsset.contains(sPartnerFonts[i])) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                context = NookApplication.getContext(); // use default context instead of partner context if cannot find the font in partner
                Log.d(TAG, "getFontContext: Cannot find font " + fontAsset + " in partner");
            }
        }
        return context;
    }

    /**
     * Resolves the asset path first, so an empty or unknown family throws IllegalArgumentException
     * before any loading. On a cache miss it loads from the chosen context. A RuntimeException
     * from Typeface.createFromAsset is logged, recorded as a crash breadcrumb and turned into a
     * null return, so callers must allow null. The cache key ignores the context, so a face loaded
     * once is reused whichever context would be chosen later.
     */
    public static Typeface createTypeface(String fontFamily, int fontStyle) {
        String fontAsset = getFontAsset(fontFamily, fontStyle);
        Typeface typeface = mCachedTypeface.get(fontAsset);
        if (typeface == null) {
            Context context = getFontContext(fontAsset);
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontAsset);
            } catch (RuntimeException e) {
                String msg = "createTypeface: " + fontFamily + " (" + fontAsset + ") with style-" + fontStyle + " failed. " + e.getMessage();
                Log.e(TAG, msg);
                CrashTracker.leaveBreadcrumb(TAG + "." + msg);
                return null;
            }
            mCachedTypeface.put(fontAsset, typeface);
        }
        return typeface;
    }

    /**
     * The family name passed to TypefaceSpan is kept only for the base class. Drawing and
     * measuring use the resolved Typeface, which is null when loading failed.
     */
    public static TypefaceSpan createTypefaceSpan(String fontFamily, int fontStyle) {
        NookTypefaceSpan typefaceSpan = new NookTypefaceSpan(fontFamily,
                NookStyle.createTypeface(fontFamily, fontStyle));
        return typefaceSpan;
    }

    /**
     * Text span that draws and measures its text with a preloaded Typeface instead of resolving
     * the family name.
     */
    private static class NookTypefaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public NookTypefaceSpan(String family, Typeface nkTypeface) {
            super(family);
            newType = nkTypeface;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyNookTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyNookTypeFace(paint, newType);
        }

        /**
         * Apply the specified {@link Typeface} to the given {@link Paint}, mutating
         * its Paint Flags as needed so that the Typeface looks right.
         */
        private static void applyNookTypeFace(Paint paint, Typeface tf) {
            // Any style bits the paint's current face has and the new face lacks are faked on the
            // paint. For example, an old BOLD_ITALIC (3) with a new BOLD face (1) gives 3 & ~1 =
            // 2, so italic is imitated by a -0.25 skew. A null new face fakes every old bit. These
            // flags are only ever set, never cleared.
            final Typeface old = paint.getTypeface();
            final int oldStyle = old == null ? 0 : old.getStyle();
            final int fake = oldStyle & ~(tf == null ? 0 : tf.getStyle());

            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(tf);
        }
    }
}
