/*
 * Loads the paints, bitmaps, nine-patches and strings that cover badges draw with and keeps them
 * in one shared instance. getInstance creates it lazily and replaces it whenever the context's
 * configuration reports a different locale. Both paths check, lock on the class and check again,
 * so callers racing on the same change build one instance. Callers read the public fields
 * directly, and BadgeDrawable recolors mTagTextPaint on each draw.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextPaint;

import com.lorvoro.app.lib.R;
import com.lorvoro.productview.ThumbCache.ImageType;

import java.util.Locale;

/**
 * Process-wide paints, bitmaps and strings for cover badges, rebuilt as a new instance when the
 * locale changes.
 */
public final class BadgeResources {
    /**
     * volatile so a thread reading it without the lock sees a fully built instance once it is
     * published.
     */
    private static volatile BadgeResources sInstance;
    public static final ColorFilter sDarkenFilter = new PorterDuffColorFilter(0x70000000, PorterDuff.Mode.SRC_ATOP);

    public int mThumbPadding;
    public TextPaint mTagTextPaint;
    public TextPaint mCoverTextPaint;

    public int mAppScalePercent;
    public String mSingleDayLeftText;
    public String mMultiDaysLeftText;
    public String mLastDayText;

    public int mColorWhite;
    public int mColorTitle;
    public int mColorAuthor;
    public Bitmap mSilverBadge;
    public Bitmap mLendMeBadge;
    public NinePatchDrawable mDropShadowBoxNinePatch;
    public NinePatchDrawable mBorderNinePatch;
    public NinePatchDrawable mStackNinePatch;
    public NinePatchDrawable mGrayFrameNinePatch;
    public NinePatchDrawable mLargeGrayFrameNinePatch;

    public Bitmap mShadowBitmap;

    public TextPaint mDayCountPaint;
    public Paint mDayCountBkgdPaint;
    private volatile Locale mLocale;

    private BadgeResources(Context context) {
        init(context);
    }

    public static BadgeResources getInstance(Context context) {
        // The second check inside each synchronized block stops a thread that waited on the lock
        // from rebuilding what another thread just built.
        if(sInstance == null) {
            synchronized(BadgeResources.class) {
                if(sInstance == null)
                    sInstance = new BadgeResources(context);
            }
        }

        // hasLocaleChanged reads sInstance, which the block above has made non-null by this point.
        if(hasLocaleChanged(context)) {
            //Only enter the synchronized block when the locale has changed
            synchronized(BadgeResources.class) {
                if(hasLocaleChanged(context)) {
                    sInstance = new BadgeResources(context);
                }
            }
        }
        return sInstance;
    }

    private static boolean hasLocaleChanged(Context context) {
        // Uses != on Locale references, so a rebuild follows whenever the configuration gives back
        // a different Locale object, even one equal in value.
        return sInstance.mLocale != getLocaleForContext(context);
    }

    private static Locale getLocaleForContext(Context context) {
        return context.getResources().getConfiguration().locale;
    }

	private void init(Context context) {
		// Recorded first; the instance is published only after init completes.
		mLocale = getLocaleForContext(context);

    	Resources res = context.getResources();
        // Inset that BadgeDrawable uses to place the ribbon and the day-count box.
        mThumbPadding = res.getDimensionPixelSize(R.dimen.product_view_thumb_padding);

        mColorWhite = 0xFFFFFFFF;
        mColorTitle = res.getColor(android.R.color.white);
        mColorAuthor = res.getColor(R.color.cover_author);

        mTagTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Centered alignment makes the text's drawing point its middle, which BadgeDrawable draws
        // at the rotated origin.
        mTagTextPaint.setTextAlign(Align.CENTER);
        mTagTextPaint.setTextSize(13);
        mTagTextPaint.setFakeBoldText(true);
        mTagTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTagTextPaint.setTextScaleX(0.85f);

        mCoverTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mCoverTextPaint.setTextAlign(Align.CENTER);
        mCoverTextPaint.setTextSize(13);
        mCoverTextPaint.setTypeface(Typeface.create("mundo_sans", 0));

        mDayCountPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Right alignment lets BadgeDrawable anchor the day count by its right edge.
        mDayCountPaint.setTextAlign(Align.RIGHT);
        mDayCountPaint.setColor(mColorWhite);
        mDayCountPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mDayCountPaint.setTextSize(15);

        mDayCountBkgdPaint = new Paint();
        mDayCountBkgdPaint.setAntiAlias(true);
        mDayCountBkgdPaint.setColor(res.getColor(R.color.badge_remaining_days));

        mAppScalePercent = res.getInteger(R.integer.app_scale_percent);

        mSingleDayLeftText = res.getString(R.string.badge_single_day_left);
        mMultiDaysLeftText = res.getString(R.string.badge_multi_days_left);
        mLastDayText = res.getString(R.string.badge_last_day);

        // Decoded once here; BadgeDrawable compares ribbons with mSilverBadge by reference to
        // decide whether to draw tag text.
        mSilverBadge = BitmapFactory.decodeResource(res, R.drawable.badges_silver);
        mLendMeBadge = BitmapFactory.decodeResource(res, R.drawable.badges_silver_lendme);
        
        mShadowBitmap = BitmapFactory.decodeResource(res, R.drawable.l_shadow);

        // Each cast expects the resource to be a nine-patch; any other drawable type throws
        // ClassCastException.
        mDropShadowBoxNinePatch = (NinePatchDrawable)res.getDrawable(R.drawable.c_coverart_dropshadow);
        mBorderNinePatch = (NinePatchDrawable)res.getDrawable(R.drawable.border);
        mStackNinePatch = (NinePatchDrawable)res.getDrawable(R.drawable.stack_lrg);
        mGrayFrameNinePatch = (NinePatchDrawable)res.getDrawable(R.drawable.grayframe);
        mLargeGrayFrameNinePatch = (NinePatchDrawable)res.getDrawable(R.drawable.grayframe_large);

        //force loading of generic covers
        ImageType.loadGenericBitmaps(res);
	}
}
