/*
 * Shows one product as a cover thumbnail with a badge overlay, an optional subtitle, a status
 * button, fallback title and author text, a darkened second cover for stacks and a download
 * progress bar. The constructors inflate the child views and fix their size, either from XML
 * attributes or from explicit pixel dimensions. applyBadgeInfo is the main entry point. It stores
 * the BadgeInfo, attaches or removes the progress bar and registers a callback with the shared
 * purchase/download/install manager so that state changes refresh the status button. It then
 * requests cover images from the shared ThumbCache. onMeasure takes the drawable size from the
 * measured thumb, and onLayout places every overlay relative to the thumb after shifting it up by
 * the subtitle offset.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;

/**
 * ProductView represents a single product
 * (eg, Book, Document, Magazine, Newspaper)
 */
public final class ProductView extends FrameLayout {

    private static final String TAG = ProductView.class.getSimpleName();

    // singleton of resources for easy access (one for the entire app)
    private static BadgeResources sBadgeRes;

    /**
     * Fetched once when the class loads and shared by every instance; each applyBadgeInfo that
     * shows the purchase button registers this view's callback with it.
     */
    private static PurchaseDownloadInstallManager sPdiManager = PurchaseDownloadInstallManager.getInstance();

    private Context mContext;
    /**
     * True when the XML layout_width or layout_height resolves to zero or a negative constant such
     * as wrap_content. The size then comes from drawableWidth/drawableHeight, and onMeasure adds
     * the subtitle offset to the measured height.
     */
    private boolean mWrapContent;

    /** if true, clear the image instead of showing the generic cover while the cover loads */
    private boolean blankWhileLoading;

    /**
     * Told by the three-argument setImageDrawable whenever the main thumb changes: cleared when
     * the thumb drawable is null, set otherwise.
     */
    public interface ImageThumbListener {
        void onImageDrawableCleared();
        void onImageDrawableSet();
    }


    /**
     * Thumbnail size in pixels. setDrawableDimensions sets it, and onMeasure overwrites it with
     * the thumb's measured size. It chooses the small or large image URL, sizes the generic and
     * requested thumbs, and decides the small status style.
     */
    private int mDrawableWidth;
    private int mDrawableHeight;
    /**
     * The default is restored by resetShadowType; mShadowType only records the last value given to
     * setShadowType and is read by toString.
     */
    private int mDefaultShadowType = 0;
    private int mShadowType = 0;

    private final ProportionalScalingImageView mThumbView;
    /**
     * Second cover drawn behind the main one for stacks, darkened by a color filter; it is GONE
     * whenever no sub-thumb drawable is set.
     */
    private final ProportionalScalingImageView mStackSubThumbView;
    private final ImageView mBadgeView;
    private final TextView mSubtitle;
    private final TextView mStatusButton;
    private final TextView mGenericTitleTextView;
    private final TextView mGenericAuthorTextView;
    /**
     * Built in code rather than inflated, so it is a child only while applyBadgeInfo keeps it
     * added.
     */
    private final ProductDownloadProgressBar mDownloadProgress;

    /**
     * Static, so every construction overwrites it with that instance's status text size, and all
     * instances share the latest value as the 100% size.
     */
    private static float sNormalStatusFontSize;
    /**
     * Original status padding, captured the first time the status shows. Halving for small views
     * therefore always starts from these values and never compounds.
     */
    private int[] mStatusPadding;

    private int mSubtitlePadding;
    /**
     * Modes 0 and 1 leave the subtitle text empty. Mode 2, or mode 1 with product type 4, shifts
     * the thumb up in computeThumbOffsetY.
     */
    private int mSubtitleMode;
    private final PurchaseDownloadInstallCallback mPdiCallback;

    private BadgeInfo mBadgeInfo;

    private ImageThumbListener mImageThumbListener;
    /**
     * The pending thumb request. updateImage cancels it before starting another, so results for an
     * earlier BadgeInfo do not overwrite the new cover.
     */
    private ThumbCache.ThumbRequestCallback mThumbCallback;
    /**
     * Field initializers run after super(), so getContext() already returns the constructor's
     * context here.
     */
    private ThumbCache mThumbCache = ThumbCache.getInstance(getContext());

    /**
     * When true, applyBadgeInfo sets a scale of 1.0 on both thumb views.
     */
    private boolean scaleApps = true;

    /**
     * XML constructor. No BadgeInfo exists yet, so only the generic image is shown until
     * applyBadgeInfo is called.
     */
    public ProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sBadgeRes = BadgeResources.getInstance(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.product_view_preorder, this, true);

        mThumbView = (ProportionalScalingImageView) findViewById(R.id.thumb);
        mStackSubThumbView = (ProportionalScalingImageView) findViewById(R.id.stacksubthumb);
        mStackSubThumbView.setColorFilter(BadgeResources.sDarkenFilter);
        mBadgeView = (ImageView) findViewById(R.id.badge);
        mSubtitle = (TextView) findViewById(R.id.subtitle);
        // On API level 8 and below the subtitle's horizontal text scale is reset to 1.
        if (Build.VERSION.SDK_INT <= 8)
            mSubtitle.setTextScaleX(1.f);
        mStatusButton = (TextView) findViewById(R.id.status);
        mGenericTitleTextView = (TextView) findViewById(R.id.generic_title);
        mGenericAuthorTextView = (TextView) findViewById(R.id.generic_author);
        sNormalStatusFontSize = mStatusButton.getTextSize();
        mDownloadProgress = new ProductDownloadProgressBar(getContext());

        // The callback ignores the EAN and state passed in and re-reads everything from
        // mBadgeInfo.
        mPdiCallback = new PurchaseDownloadInstallCallback() {

            @Override
            public void onStateChanged(String ean, PdiState state) {
                updateStatusAndSubtitle();
            }
        };

        // init sets the drawable size from the attributes before the generic image is fetched.
        // Since mBadgeInfo is still null, that image is the EBOOK generic thumb with no badge.
        init(context, attrs);
        setImageDrawableToGeneric();
    }

    /**
     * Programmatic constructor. The size is set before init(null) and applyBadgeInfo, so the image
     * URL choice and the thumb requests use the given width and height.
     */
    public ProductView(Context context, BadgeInfo badgeInfo, int width, int height) {
        super(context);
        sBadgeRes = BadgeResources.getInstance(getContext());

        LayoutInflater.from(getContext()).inflate(R.layout.product_view_preorder, this, true);

        mThumbView = (ProportionalScalingImageView) findViewById(R.id.thumb);
        mStackSubThumbView = (ProportionalScalingImageView) findViewById(R.id.stacksubthumb);
        mStackSubThumbView.setColorFilter(BadgeResources.sDarkenFilter);
        mBadgeView = (ImageView) findViewById(R.id.badge);
        mSubtitle = (TextView) findViewById(R.id.subtitle);
        if (Build.VERSION.SDK_INT <= 8)
            mSubtitle.setTextScaleX(1.f);
        mStatusButton = (TextView) findViewById(R.id.status);
        mGenericTitleTextView = (TextView) findViewById(R.id.generic_title);
        mGenericAuthorTextView = (TextView) findViewById(R.id.generic_author);
        sNormalStatusFontSize = mStatusButton.getTextSize();
        mDownloadProgress = new ProductDownloadProgressBar(getContext());

        mPdiCallback = new PurchaseDownloadInstallCallback() {

            @Override
            public void onStateChanged(String ean, PdiState state) {
                updateStatusAndSubtitle();
            }
        };
        setDrawableDimensions(width, height);
        // With null attrs, init skips the size attributes, and the styled defaults give subtitle
        // mode 0, style 0, no shadow string and no gravity.
        init(context, null);
        applyBadgeInfo(badgeInfo);
    }


    /**
     * Stores the context and reads the ProductView styleable. Each attribute falls back to a
     * default when absent.
     */
    private void init(Context context, AttributeSet attrs) {
        mContext = context;
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ProductView);

        if(null != attrs){
            int w = typedArray.getLayoutDimension(R.styleable.ProductView_android_layout_width, "layout_width");
            int h = typedArray.getLayoutDimension(R.styleable.ProductView_android_layout_height, "layout_height");

            // For example, layout_width="wrap_content" yields -2, so the drawable size attributes
            // are used instead; if those are missing too, the size becomes 0.
            if (w <= 0 || h <= 0) {
                mWrapContent = true;
                // must specify a desired size with drawableWidth and drawableHeight
                w = typedArray.getDimensionPixelSize(R.styleable.ProductView_drawableWidth, 0);
                h = typedArray.getDimensionPixelSize(R.styleable.ProductView_drawableHeight, 0);
            }
            setDrawableDimensions(w, h);
        }

        int mode = typedArray.getInt(R.styleable.ProductView_subtitleMode, 0);
        setSubtitleMode(mode);

        int subtitleStyle = typedArray.getInt(R.styleable.ProductView_subtitleStyle, 0);
        setSubtitleStyle(subtitleStyle);

        String shadowTypeStr = typedArray.getString(R.styleable.ProductView_shadowType);
        // Maps shelf to 2, box to 1, border to 4, grayframe to 5 and large_grayframe to 6,
        // ignoring case. Any other string keeps the default shadow type 0.
        if (!TextUtils.isEmpty(shadowTypeStr)) {
            if (shadowTypeStr.equalsIgnoreCase("shelf")) {
                setDefaultShadowType(2);
            } else if (shadowTypeStr.equalsIgnoreCase("box")) {
                setDefaultShadowType(1);
            } else if (shadowTypeStr.equalsIgnoreCase("border")) {
                setDefaultShadowType(4);
            } else if (shadowTypeStr.equalsIgnoreCase("grayframe")) {
                setDefaultShadowType(5);
            } else if (shadowTypeStr.equalsIgnoreCase("large_grayframe")) {
                setDefaultShadowType(6);
            }
        }

        // -1 marks an absent gravity attribute; any other value replaces the thumb's FrameLayout
        // gravity.
        int gravity = typedArray.getInt(R.styleable.ProductView_android_gravity, -1);

        if (gravity != -1) {
            LayoutParams lp = (LayoutParams) mThumbView.getLayoutParams();
            lp.gravity = gravity;
            updateViewLayout(mThumbView, lp);
        }

        // The TypedArray must be recycled once all values are read.
        typedArray.recycle();
    }

    /**
     * Set the style of the subtitle in the ProductView.
     * Style 1 draws white text with a shadow, any other style black text without shadow.
     *
     * @param subtitleStyle - Style for the subtitle text
     */
    public void setSubtitleStyle( int subtitleStyle )
    {
        boolean shadow = false;

        if ( subtitleStyle == 1 )
        {
            mSubtitle.setTextColor( Color.WHITE );
            shadow  = true;
        }
        else
        {
            mSubtitle.setTextColor( Color.BLACK );
        }
        // A shadow radius of 0 turns the shadow off; style 1 gets radius 3 with a 0.5px offset.
        mSubtitle.setShadowLayer( shadow ? 3 : 0, 0.5f, 0.5f, Color.BLACK );
    }

    /**
     * Requests a layout only on a real change. The subtitle text itself is only re-chosen by the
     * next applyBadgeInfo.
     */
    public void setSubtitleMode(int mode) {
        if ( mSubtitleMode != mode ){
            mSubtitleMode = mode;
            requestLayout();
        }
    }

    public void setImageThumbListener(ImageThumbListener imageThumbListener){
        mImageThumbListener = imageThumbListener;
    }

    public ImageThumbListener getImageThumbListener(){
        return mImageThumbListener;
    }

    public void setBlankWhileLoading(boolean blankWhileLoading) {
        this.blankWhileLoading = blankWhileLoading;
    }

    public void setShadowType(int type) {
        if (type != mShadowType) {
            mShadowType = type;
        }

        // The thumb view gets the type even when it equals the stored one.
        mThumbView.setShadowType(type);
    }

    public void setDefaultShadowType(int type) {
        mDefaultShadowType = type;
        // The new default is applied to the thumb immediately.
        resetShadowType();
    }
    public void resetShadowType() {
        setShadowType(mDefaultShadowType);
    }

    public void setSubtitlePadding(int paddingPixels) {
        mSubtitlePadding = paddingPixels;
        updateSubtitleWidth();
    }

    /**
     * Sets the desired width and height for the thumbnail view, and updates the size of the subtitle.
     */
    public void setDrawableDimensions(int width, int height) {
        // A no-op when the size is unchanged. Otherwise it updates the subtitle width and the
        // thumb's layout params, so the next measure pass sizes the thumb to these pixels.
        if (mDrawableWidth != width || mDrawableHeight != height) {
            mDrawableWidth = width;
            mDrawableHeight = height;
            updateSubtitleWidth();

            LayoutParams lp = (LayoutParams) mThumbView.getLayoutParams();
            lp.width = width;
            lp.height = height;
            updateViewLayout(mThumbView, lp);
        }
    }

    /**
     * Only records the size. It leaves layout params and subtitle width alone, so onMeasure can
     * call it without requesting a new layout.
     */
    private void updateDrawableDimension(int width, int height) {
        if (mDrawableWidth != width || mDrawableHeight != height) {
            mDrawableWidth = width;
            mDrawableHeight = height;
        }
    }

    private void updateSubtitleWidth() {
        // Clamped at zero: a width of 100 with padding 120 gives 0 rather than -20.
        int subtitleWidth = Math.max(0, mDrawableWidth - mSubtitlePadding);
        mSubtitle.setWidth(subtitleWidth);
    }

    public void setScaleApps(boolean scaleApps) {
        this.scaleApps = scaleApps;
    }

    /**
     * Scales the desired width and height for the thumbnail view, and updates the size of the subtitle.
     */
    public void setDrawableScale(float scale) {
        // Truncates toward zero: 101 * 0.5 gives 50, so repeated scaling can drift from the exact
        // ratio.
        setDrawableDimensions((int)( mDrawableWidth * scale), (int)(mDrawableHeight * scale));
    }

    /**
     * A null BadgeInfo throws IllegalArgumentException. The steps run in order: progress bar,
     * subtitle text, PDI callback, scale, status visibility (which reads the subtitle text just
     * set), and finally an image reload behind a placeholder.
     */
    public void applyBadgeInfo(BadgeInfo badgeInfo) {
        if (badgeInfo == null) {
            throw new IllegalArgumentException();
        }

        mBadgeInfo = badgeInfo;
        mDownloadProgress.updateBadgeInfo(badgeInfo);
        if (mBadgeInfo.showDownloadProgress()) {
            // The parent check keeps the bar from being added twice; addView rejects a child that
            // already has a parent.
            if (mDownloadProgress.getParent() == null) addView(mDownloadProgress);
        }
        else {
            removeView(mDownloadProgress);
        }

        // subtitle modes 0 and 1 show no subtitle text here
        String subtitle = (mSubtitleMode == 0 || mSubtitleMode == 1) ?
                null : badgeInfo.getProduct().getProductViewSubtitle(getContext());
        mSubtitle.setText(subtitle);

        if (mBadgeInfo.showPurchaseDownloadInstallButton()) {
            // The product's EAN is handed to the callback before it is registered again on each
            // call.
            mPdiCallback.setInterested(mBadgeInfo.getProduct().getEan());
            sPdiManager.registerCallback(getContext(), mPdiCallback);
        }
        else {
            mPdiCallback.clearInterested();
        }

        if (scaleApps)
        {
            float appScale = 1.0f;
            mThumbView.setScale(appScale);
            mStackSubThumbView.setScale(appScale);
        }

        updateStatusAndSubtitle();
        updateImage(true);
    }

    /**
     * Shows a plain resource image with no badge and hides the generic title and author; the
     * ImageThumbListener is not told.
     */
    public void setImageDrawable(int drawableRes) {
        mThumbView.setImageResource(drawableRes);
        mBadgeView.setImageDrawable(null);
        updateGenericTitleAuthor(null);
    }

    public void clearImageDrawable() {
        setImageDrawable(null, null);
    }

    public void setImageDrawable(BadgeDrawable badgeDrawable, ThumbDrawable thumbDrawable) {
        setImageDrawable(badgeDrawable, thumbDrawable, null);
    }

    /**
     * A null sub-thumb makes the stack view GONE, so onMeasure skips it and onLayout does not
     * position it. The listener reports only the main thumb.
     */
    private void setImageDrawable(BadgeDrawable badgeDrawable, ThumbDrawable thumbDrawable, ThumbDrawable subThumbDrawable) {
        mBadgeView.setImageDrawable(badgeDrawable);
        updateGenericTitleAuthor(badgeDrawable);
        mStackSubThumbView.setImageDrawable(subThumbDrawable);
        mStackSubThumbView.setVisibility(subThumbDrawable == null ? View.GONE : View.VISIBLE);
        mThumbView.setImageDrawable(thumbDrawable);
        if (mImageThumbListener != null) {
            if (thumbDrawable == null) {
                mImageThumbListener.onImageDrawableCleared();
            } else {
                mImageThumbListener.onImageDrawableSet();
            }
        }
    }

    /**
     * Reloads the image. This will cancel any current image requests and start a new request to update the image.
     * If resetImageToGenericWhileUpdating is true, the image will be set to generic before reloading the image.
     */
    private void updateImage(boolean resetImageToGenericWhileUpdating) {
        if (mThumbCallback != null) mThumbCallback.cancel();

        // Treated as a stack only when the BadgeInfo allows it, the product is a stack and it
        // holds at least two items; a stack of one shows a single cover.
        final boolean isStack = mBadgeInfo.showStackIfPresent() && mBadgeInfo.getProduct().isStack()
                && mBadgeInfo.getProduct().getStackCount() > 1;

        String imageUrl = getBestUrlForSize(mBadgeInfo, mDrawableWidth, mDrawableHeight);
        // With no URL and no stack, the generic cover is shown and no request is made.
        if (!isStack && TextUtils.isEmpty(imageUrl)) {
            setImageDrawableToGeneric();
        } else {
            // A placeholder shows while loading: blank when blankWhileLoading is set, otherwise
            // the generic cover.
            if (resetImageToGenericWhileUpdating) {
                if ( blankWhileLoading ){
                    clearImageDrawable();
                }
                else {
                    setImageDrawableToGeneric();
                }
            }

            // The sub-thumb uses the cover of the stack item at index 1.
            final String stackSubImageUrl = isStack ? mBadgeInfo.getProduct().getStackItem(1).getCoverImageUri() : null;
            mThumbCallback = new ThumbCache.ThumbRequestCallback() {
                // Both stack requests share this callback, so the first result is held here and
                // nothing is drawn until the second arrives.
                ThumbDrawable firstThumb;

                @Override
                public void onThumbReady(ThumbDrawable thumb, String imageUrl) {
                    if (isStack) {
                        if (firstThumb == null) {
                            firstThumb = thumb;
                        } else {
                            ThumbDrawable topThumb;
                            ThumbDrawable subThumbDrawable;
                            // Results can arrive in either order, so the second result is matched
                            // against the sub-image URL. For example, if the sub cover arrives
                            // first, the second URL differs and that result becomes the top thumb.
                            if (TextUtils.equals(imageUrl, stackSubImageUrl)) {
                                subThumbDrawable = thumb;
                                topThumb = firstThumb;
                            } else {
                                subThumbDrawable = firstThumb;
                                topThumb = thumb;
                            }
                            // A fresh BadgeDrawable is built per result. Its generic flag follows
                            // the top thumb, so the fallback title and author appear only when the
                            // top cover is generic.
                            BadgeDrawable badgeDrawable = new BadgeDrawable(getContext(), mBadgeInfo);
                            badgeDrawable.setIsGenericCover(topThumb.isGeneric());
                            setImageDrawable(badgeDrawable, topThumb, subThumbDrawable);
                        }
                    } else {
                        BadgeDrawable badgeDrawable = new BadgeDrawable(getContext(), mBadgeInfo);
                        badgeDrawable.setIsGenericCover(thumb.isGeneric());
                        setImageDrawable(badgeDrawable, thumb);
                    }
                }
            };

            // For a stack the main request is made even when imageUrl is empty; both requests use
            // the SCREENSHOT image type.
            mThumbCache.requestThumb(imageUrl, mDrawableWidth, mDrawableHeight, ThumbCache.ImageType.SCREENSHOT, mThumbCallback);
            if (isStack) {
                mThumbCache.requestThumb(stackSubImageUrl, mDrawableWidth, mDrawableHeight, ThumbCache.ImageType.SCREENSHOT, mThumbCallback);
            }
        }
    }

    private static String getBestUrlForSize(BadgeInfo badgeInfo, int width, int height) {
        // The large URL is chosen only when both sides exceed the limits: 155x203 picks large,
        // while 155x202 picks small.
        return (width > 154 && height > 202) ? badgeInfo.getLargeImageUrl() : badgeInfo.getSmallImageUrl();
    }

    /**
     * Without a BadgeInfo this shows the EBOOK generic thumb with no badge. With one, it shows the
     * SCREENSHOT generic thumb under a badge flagged as a generic cover.
     */
    private void setImageDrawableToGeneric() {
        ThumbCache.ImageType imageType = ThumbCache.ImageType.EBOOK;
        BadgeDrawable badgeDrawable = null;
        if (mBadgeInfo != null) {
            imageType = ThumbCache.ImageType.SCREENSHOT;
            badgeDrawable = new BadgeDrawable(getContext(), mBadgeInfo);
            badgeDrawable.setIsGenericCover(true);
        }
        ThumbDrawable thumbDrawable = mThumbCache.getGenericThumb(mDrawableWidth, mDrawableHeight, imageType);
        setImageDrawable(badgeDrawable, thumbDrawable);
    }

    private void updateStatusAndSubtitle() {
        boolean showStatus = false;
        // The status shows only when the BadgeInfo allows the button and the chosen tag is not
        // NONE.
        if (mBadgeInfo.showPurchaseDownloadInstallButton()) {
            BadgeInfo.Tag statusButtonTag = mBadgeInfo.getStatusButtonTagToShow(mContext);
            if (statusButtonTag != BadgeInfo.Tag.NONE) {
                showStatus = true;
                // The background is cleared first, then set to the installing drawable for
                // INSTALLING and the download drawable for every other tag.
                mStatusButton.setBackgroundResource(0);
                mStatusButton.setBackgroundResource((statusButtonTag == BadgeInfo.Tag.INSTALLING) ?
                        R.drawable.installing : R.drawable.download);
                mStatusButton.setTextColor(statusButtonTag.getColor(getContext()));

                mStatusButton.setText(statusButtonTag.getText(getContext()));

                if (mStatusPadding == null) {
                    mStatusPadding = new int[] { mStatusButton.getPaddingLeft(), mStatusButton.getPaddingTop(),
                            mStatusButton.getPaddingRight(), mStatusButton.getPaddingBottom() };
                }
                // Only the width is checked here. Width 100 gets 75% of the normal font and half
                // the padding (10px becomes 5px); width 120 or more restores both in full.
                if (mDrawableWidth < 120) {
                    // scale status font if too large
                    mStatusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sNormalStatusFontSize * 0.75f);
                    mStatusButton.setPadding((int)(mStatusPadding[0] * .5f), (int)(mStatusPadding[1] * .5f),
                            (int)(mStatusPadding[2] *.5f), (int)(mStatusPadding[3] * .5f));
                } else {
                    mStatusButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, sNormalStatusFontSize);
                    mStatusButton.setPadding(mStatusPadding[0], mStatusPadding[1], mStatusPadding[2], mStatusPadding[3]);
                }
            }
        }
        mStatusButton.setVisibility(showStatus ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the subtitle measured, so computeThumbOffsetY still
        // sees its height.
        if (showStatus || TextUtils.isEmpty(mSubtitle.getText())) {
            mSubtitle.setVisibility(View.INVISIBLE);
        } else {
            mSubtitle.setVisibility(View.VISIBLE);
        }
    }

    private void updateGenericTitleAuthor(BadgeDrawable badgeDrawable) {
        boolean showGenericTitleAuthor = false;
        // Title and author appear only when a BadgeInfo allows them, the badge marks a generic
        // cover and the view is not small; otherwise both are GONE.
        if (mBadgeInfo != null && mBadgeInfo.showTitleAuthorIfImageIsUnavailable() && badgeDrawable != null && badgeDrawable.isGenericCover() && !isSmall()) {
            showGenericTitleAuthor = true;
            Product product = mBadgeInfo.getProduct();
            mGenericTitleTextView.setText(product.getTitle());
            mGenericAuthorTextView.setText(product.getAuthor());
        }
        mGenericTitleTextView.setVisibility(showGenericTitleAuthor ? View.VISIBLE : View.GONE);
        mGenericAuthorTextView.setVisibility(showGenericTitleAuthor ? View.VISIBLE : View.GONE);
    }

    /**
     * Measures the children and takes the drawable dimensions from the measured thumb view.
     * The badge and the generic title/author are sized to fit the thumb.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every visible child except the badge and the generic texts is measured here; those are
        // sized to the thumb afterwards.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE && child != mBadgeView && child != mGenericTitleTextView && child != mGenericAuthorTextView) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }

        // The thumb view dictates the size
        int width = mThumbView.getMeasuredWidth();
        int height = mThumbView.getMeasuredHeight();

        // After this call the drawable size equals the thumb's measured size, so both branches
        // below use the same width.
        updateDrawableDimension(width, height);

        int forceWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int forceHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // The badge is forced to exactly the thumb's size so that it covers it.
        mBadgeView.measure(forceWidth, forceHeight);

        if (mGenericTitleTextView.getVisibility() != GONE) {
            // Each text gets the thumb width minus padding on both sides and at most half the
            // padded height. With height 300 and padding 10, available height is 280 and each text
            // gets at most 140.
            int availableHeight = height - (sBadgeRes.mThumbPadding * 2);
            int spaceAboveTitle = 0;
            availableHeight -= spaceAboveTitle;

            int textWidth = MeasureSpec.makeMeasureSpec(width - (sBadgeRes.mThumbPadding * 2), MeasureSpec.EXACTLY);
            int maxTextHeight = MeasureSpec.makeMeasureSpec(availableHeight / 2, MeasureSpec.AT_MOST);
            mGenericTitleTextView.measure(textWidth, maxTextHeight);
            mGenericAuthorTextView.measure(textWidth, maxTextHeight);
        }

        if (mWrapContent) {
            // Wrap mode adds the subtitle offset to the height so the shifted thumb and the
            // subtitle both fit.
            setMeasuredDimension(width, computeThumbOffsetY() + height);
        }
        else {
            setMeasuredDimension(mDrawableWidth, mDrawableHeight);
        }
    }

    /**
     * Shifts the thumb and status button up by the subtitle offset, lays the badge over the thumb,
     * places the generic title/author, the stacked sub-thumb and the download progress bar.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // FrameLayout places the children by gravity first; the adjustments below move them from
        // there.
        super.onLayout(changed, l, t, r, b);

        int thumbOffsetY = computeThumbOffsetY();

        // Thumb and status move up together, leaving the subtitle where FrameLayout put it.
        if (thumbOffsetY != 0) {
            mThumbView.layout(
                    mThumbView.getLeft(),
                    mThumbView.getTop() - thumbOffsetY,
                    mThumbView.getRight(),
                    mThumbView.getBottom() - thumbOffsetY);

            mStatusButton.layout(
                    mStatusButton.getLeft(),
                    mStatusButton.getTop() - thumbOffsetY,
                    mStatusButton.getRight(),
                    mStatusButton.getBottom() - thumbOffsetY);
        }

        // The badge is laid over the thumb's shifted bounds.
        mBadgeView.layout(mThumbView.getLeft(), mThumbView.getTop(), mThumbView.getRight(), mThumbView.getBottom());

        int availableHeight = mThumbView.getMeasuredHeight() - (sBadgeRes.mThumbPadding * 2);
        int spaceAboveTitle = 0;
        availableHeight -= spaceAboveTitle;

        int titleLeft = mThumbView.getLeft() + sBadgeRes.mThumbPadding;
        // vertically align Title so that its bottom is at half of available thumb height
        int titleBottom = mThumbView.getTop() + sBadgeRes.mThumbPadding + spaceAboveTitle + (availableHeight / 2);
        mGenericTitleTextView.layout(
                titleLeft,
                titleBottom - mGenericTitleTextView.getMeasuredHeight(),
                titleLeft + mGenericTitleTextView.getMeasuredWidth(),
                titleBottom);

        int authorTop = titleBottom;
        mGenericAuthorTextView.layout(
                titleLeft,
                authorTop,
                titleLeft + mGenericAuthorTextView.getMeasuredWidth(),
                authorTop + mGenericAuthorTextView.getMeasuredHeight());

        if (mStackSubThumbView.getVisibility() != GONE) {
            // The sub-cover's bottom sits 7px above the thumb's bottom and its left edge 15px left
            // of the thumb.
            int bottom = mThumbView.getBottom()-7;    // overlap a little with book cover
            int left = mThumbView.getLeft()-15;      // offset a bit to the left
            mStackSubThumbView.layout(left, bottom - mStackSubThumbView.getMeasuredHeight(), left + mStackSubThumbView.getMeasuredWidth(), bottom);
        }

        if (mDownloadProgress.getParent() != null && mDownloadProgress.getVisibility() != GONE) {
            int paddingPx, progressLeft, progressRight, progressBottom;
            // A big thumb (both sides at least 120) gets a bar inset by thumb padding plus 5px.
            // Anything else gets a bar across the whole view with no inset. With thumb left 0,
            // right 200, bottom 300 and padding 10, the bar spans 15 to 185 horizontally and 265
            // to 285 vertically.
            boolean isBig = mThumbView.getWidth() >= 120 && mThumbView.getHeight() >= 120;
            if (isBig) {
                progressLeft = mThumbView.getLeft();
                progressRight = mThumbView.getRight();
                progressBottom = mThumbView.getBottom();
                paddingPx = sBadgeRes.mThumbPadding + 5;
            } else {
                progressRight = r - l;
                progressBottom = b - t;
                progressLeft = 0;
                paddingPx = 0;
            }
            progressLeft += paddingPx;
            progressBottom -= paddingPx;
            progressRight -= paddingPx;

            int desiredHeight = 20;
            mDownloadProgress.layout(progressLeft, progressBottom - desiredHeight, progressRight, progressBottom);
        }
    }

    /**
     * The offset is the subtitle's measured height minus the thumb padding. It becomes negative,
     * moving the thumb down, when the subtitle is shorter than the padding. Mode 1 reads
     * mBadgeInfo here, while mode 2 does not.
     */
    private int computeThumbOffsetY() {
        int offsetY = 0;
        if ((mSubtitleMode == 1 &&
                mBadgeInfo.getProduct().getProductType() == 4) ||
                mSubtitleMode == 2) {
            offsetY += mSubtitle.getMeasuredHeight() - sBadgeRes.mThumbPadding;
        }
        return offsetY;
    }

    @Override
    public String toString() {
        // Reports the badge, or notes its absence, along with the drawable size and the last
        // shadow type.
        return ProductView.class.getSimpleName() + (mBadgeInfo != null ? (" badge=" + mBadgeInfo) : " badge info null") +
                " width=" + mDrawableWidth + " height=" + mDrawableHeight + " shadow=" + mShadowType;
    }

    public int getDrawableWidth() {
        return mDrawableWidth;
    }

    public int getDrawableHeight() {
        return mDrawableHeight;
    }

    /**
     * Small if either side is under 120; only the generic title and author use this test, while
     * the status style checks width alone.
     */
    private boolean isSmall() {
        return mDrawableWidth < 120 || mDrawableHeight < 120;
    }
}
