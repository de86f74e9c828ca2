/*
 * Works out, once per cover layout and product layout type, the pixel sizes for badges, action
 * icons and the download progress circle, the download and title colors, the default cover
 * drawable with its decoded bounds, and a cover size spec used to rewrite thumbnail URLs.
 * Instances live in a static synchronized map keyed by a Point of the layout's bbx identity and
 * the type's ordinal, and getInstance builds each one lazily. Each shared instance also carries
 * state that changes after construction: getImageUrl may switch URL rewriting off, and callers
 * fill and read a per-type badge text size cache.
 */
package com.lorvoro.productview;

import static com.lorvoro.productview.ProductView2.DEFAULT_BOOK_WIDTH_HEIGHT_RATIO;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.ViewGroup.LayoutParams;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.app.lib.R;
import com.lorvoro.productview.ProductView2.CoverLayout;
import com.lorvoro.productview.ProductView2.CoverSizeMode;
import com.lorvoro.productview.ProductView2.FileType;
import com.lorvoro.productview.ProductView2.ProductLayoutType;
import com.lorvoro.util.AndroidUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds per-box pixel sizes, colors and cover choices derived once from a CoverLayout and
 * ProductLayoutType, shared through getInstance.
 */
public class BoundingBoxDimensions {
    public final static String TAG = BoundingBoxDimensions.class.getSimpleName();

    /**
     * Holds WRAP_CONTENT when the layout has a zero width or height; otherwise it is the shorter
     * side divided by 7.5 for FIX_SIZE or by 6.5 for other modes.
     */
    private final int mIconSize;
    private final int mCoverMargin;
    private final int mDownloadRadius;
    private final int mDownloadStrokeWidth;
    private final int mDownloadCircleColor;
    private final int mDownloadTextColor;
    private final int mBadgeWidth;

    private int mDefaultTitleTextColor;

    /**
     * Null when the spec resource arrays are empty, and then getImageUrl returns small image URLs
     * unchanged.
     */
    private final String mBestCoverSizeSpec;

    private final int mDefaultCoverResourceId;
    /**
     * Filled from decoded bounds only, so no cover bitmap is kept in memory.
     */
    private final Point mDefaultCoverSize;

    // shared instances, keyed by bbx identity and product type
    private static Map<Point, BoundingBoxDimensions> sInstances
            = Collections.synchronizedMap(new HashMap<Point, BoundingBoxDimensions>());

    final CoverLayout mSizeInfo;
    final ProductLayoutType mProductType;
    Context mContext;
    /**
     * mContext is assigned first because getBestCoverSizeSpec reads resources through it.
     */
    BoundingBoxDimensions(Context context, CoverLayout sizeInfo, ProductLayoutType productType) {
        mContext = context;
        mSizeInfo = sizeInfo;
        mProductType = productType;
        mCoverMargin = mContext.getResources().getDimensionPixelSize(R.dimen.bbv_default_cover_margin);

        int badgeWidth = mContext.getResources().getDimensionPixelSize(R.dimen.bbv_badge_default_width);

        // A badge as wide as the box or wider is cut to 60% of a base width; for FIX_SIZE the base
        // is the smaller of the width and the width implied by the height and the book ratio, and
        // a zero ratio is replaced by 1 to avoid dividing by zero. In other modes a 100 px wide
        // box gets a 60 px badge.
        if (badgeWidth >= sizeInfo.width) {
            if (mSizeInfo.sizeMode == CoverSizeMode.FIX_SIZE) {
                float ratio = (DEFAULT_BOOK_WIDTH_HEIGHT_RATIO == 0) ? 1f : DEFAULT_BOOK_WIDTH_HEIGHT_RATIO;
                float badgeBaseWidth = Math.min(sizeInfo.width, sizeInfo.height/ratio);
                mBadgeWidth = (int) (badgeBaseWidth * 0.6f);
            } else {
                mBadgeWidth = (int) (0.6f * sizeInfo.width);
            }
        } else {
            mBadgeWidth = badgeWidth;
        }

        int size;
        if (mSizeInfo.width == 0 || mSizeInfo.height == 0) {
            size = LayoutParams.WRAP_CONTENT;
        } else {
            float ratio = 0;
            if (mSizeInfo.sizeMode == CoverSizeMode.FIX_SIZE) {
                ratio = 7.5f;
            } else {
                ratio = 6.5f;
            }
            // Integer truncation applies; a 300x450 box gives 300 / 7.5 = 40 for FIX_SIZE and 300
            // / 6.5 = 46 otherwise.
            size = (int)((Math.min(mSizeInfo.width, mSizeInfo.height)) / ratio);
            Log.d(TAG, "bbx width:" + mSizeInfo.width + ", height: " + mSizeInfo.height + ", icon size:" + size);
        }
        mIconSize = size;

        mDownloadCircleColor = mContext.getResources().getColor(R.color.download_circle_color);
        mDownloadTextColor = mContext.getResources().getColor(R.color.download_progress_text);
        // Only one margin is taken from the height but two from the width; with a 300x450 box and
        // a 10 px margin this is min(280, 440) / 3 = 93, and the stroke becomes 93 / 15 = 6.
        mDownloadRadius = Math.min(mSizeInfo.width - mCoverMargin *2, mSizeInfo.height - mCoverMargin *1) / 3;
        mDownloadStrokeWidth = mDownloadRadius / 15;

        mDefaultTitleTextColor = mContext.getResources().getColor(R.color.bbx_default_title_color);

        mBestCoverSizeSpec = getBestCoverSizeSpec(mSizeInfo);
        // DOC and any type not listed fall to the generic cover here; getDefaultCoverResourceId
        // swaps in the TV cover for video docs at call time.
        switch (mProductType) {
        case STACK:
            mDefaultCoverResourceId = R.drawable.bn_content_default_stacks;
            break;
        case SHELF:
        case SHELF_SUBSTACK:
            mDefaultCoverResourceId = R.drawable.bn_content_default_shelves;
            break;
        case APP:
            mDefaultCoverResourceId = R.drawable.bn_content_default_app;
            break;
        case MAGAZINE:
            mDefaultCoverResourceId = R.drawable.bn_content_default_cover_magazine;
            break;
        case TV:
        case MOVIE:
            mDefaultCoverResourceId = R.drawable.bn_content_default_tv;
            break;
        default:
            mDefaultCoverResourceId = R.drawable.bn_content_default;
            break;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeResource fill only outWidth and outHeight without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(mContext.getResources(),  mDefaultCoverResourceId, options);
        mDefaultCoverSize = new Point(options.outWidth, options.outHeight);
    }

    /**
     * Returns null when nothing is cached for the key and context is null. The first CoverLayout
     * seen for an identity and type defines the instance, so later calls with a different layout
     * but the same identity get the earlier sizes.
     */
    public static BoundingBoxDimensions getInstance(
            Context context, CoverLayout sizeInfo, ProductLayoutType productType) {
        Point sizeKey = new Point(sizeInfo.getBbxIdentify(), productType.ordinal());
        BoundingBoxDimensions bbd = sInstances.get(sizeKey);
        if (bbd == null && context != null) {
            // Keeps the application context in the static cache rather than the caller's context.
            context = context.getApplicationContext();
            synchronized (BoundingBoxDimensions.class) {
                // Rechecked under the class lock so two threads missing the map at once still
                // create only one instance per key.
                bbd = sInstances.get(sizeKey);
                if (bbd == null) {
                    bbd = new BoundingBoxDimensions(context, sizeInfo, productType);
                    sInstances.put(sizeKey, bbd);
                }
            }
        }
        return bbd;
    }

    public int getDownloadCircleColor() {
        return mDownloadCircleColor;
    }

    public int getDownloadTextColor() {
        return mDownloadTextColor;
    }

    public int getCoverMargin() {
        return mCoverMargin;
    }

    public int getDownloadRadius() {
        return mDownloadRadius;
    }

    public int getDownloadStrokeWidth() {
        return mDownloadStrokeWidth;
    }

    public int getBadgeWidth() {
        return mBadgeWidth;
    }

    public int getActionBadgeSize() {
        return mIconSize;
    }

    public CoverLayout getSize() {
        return mSizeInfo;
    }

    public int getDefaultTitleTextColor() {
        return mDefaultTitleTextColor;
    }

    public int getDefaultCoverResourceId(BadgeInfo badgeInfo) {
        // doc uses the default tv cover when its content is video.
        if(mProductType == ProductLayoutType.DOC) {
            if(badgeInfo != null && badgeInfo.getFileType() == FileType.VIDEO) {
                return R.drawable.bn_content_default_tv;
            }
        }

        return mDefaultCoverResourceId;
    }

    public Point getDefaultCoverSize() {
        return mDefaultCoverSize;
    }

    /**
     * Together these make the first rewritten URL a probe: if rewriting left it unchanged,
     * rewriting is turned off for every later call on this shared instance.
     */
    private boolean mNeedReplaceCoverUrl = true;
    private boolean mNeedCheckCoverUrl = true;
    public String getImageUrl(BadgeInfo badgeInfo) {
        // High quality covers skip all rewriting.
        if(badgeInfo.isUsingHighQualityCover()) {
            return badgeInfo.getLargeImageUrl();
        }

        String imgUrl = badgeInfo.getSmallImageUrl();
        if (imgUrl == null
                || imgUrl.contains(AndroidUtils.getAndroidDrawableScheme())
                || mBestCoverSizeSpec == null
                || !mNeedReplaceCoverUrl) {
            return imgUrl;
        }

        // Everything from the last "_s" up to and including the next underscore is replaced by the
        // spec, so "9780_s164_246.jpg" becomes "9780" + spec + "246.jpg". A URL starting with
        // "_s", or without "_s", or with no underscore after it, is returned as is.
        int indexPrefixLastTwoDigit = imgUrl.lastIndexOf("_s");// thumbnail file name should be like %bookid%_s_(164_246).jpg
        int indexSuffixFirstTwoDigit = imgUrl.indexOf('_', indexPrefixLastTwoDigit + 1);
        if (indexPrefixLastTwoDigit > 0 && indexSuffixFirstTwoDigit >= 0) {
            String body = imgUrl.substring(0, indexPrefixLastTwoDigit);
            String surfix = imgUrl.substring(indexSuffixFirstTwoDigit + 1, imgUrl.length());
            String replacedUrl = body + mBestCoverSizeSpec + surfix;
            if (mNeedCheckCoverUrl) {
                if (replacedUrl.equals(imgUrl)) {
                    mNeedReplaceCoverUrl = false;
                }
                mNeedCheckCoverUrl = false;
            }
            return replacedUrl;
        }
        return imgUrl;
    }

    //cache the measuring text size info
    private HashMap<BadgeType, Rect> mBadgeTextSizeInfo = new HashMap<BadgeType, Rect>();
    /**
     * Returns null until setBadgeTextSizeInfo has stored a value for that type on this instance;
     * the cache is shared by every caller holding the same instance.
     */
    public Rect getBadgeTextSizeAndWidthInfo(BadgeType type) {
        return mBadgeTextSizeInfo.get(type);
    }
    public void setBadgeTextSizeInfo(BadgeType type, Rect textSize) {
        mBadgeTextSizeInfo.put(type, textSize);
    }

    /**
     * Walks the thresholds in order, taking each spec until the box area is below that threshold,
     * so an area above every threshold gets the last spec. With thresholds of 10000 and 50000, an
     * area of 30000 passes the first and stops at the second, returning the second spec. The spec
     * array is read by the same index, so it must have at least as many entries as the threshold
     * array.
     */
    private String getBestCoverSizeSpec(CoverLayout size) {
        String spec = null;
        if(size == null) {
            return spec;
        }
        int s = size.height * size.width;
        int[] sizes = mContext.getResources().getIntArray(R.array.best_cover_spec_size);
        String[] sizeSpecs = mContext.getResources().getStringArray(R.array.best_cover_spec_string);
        int index = 0;
        for(; index < sizes.length; index++) {
            spec = sizeSpecs[index];
            if(s < sizes[index])
                break;
        }
        Log.d(TAG, "Found best size spec for bbx size(" + size.width + "x" + size.height  + ") is:" + spec);
        return spec;
    }
}
