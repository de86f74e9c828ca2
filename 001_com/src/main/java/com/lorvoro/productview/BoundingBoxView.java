/*
 * Shows one product tile: a cover image fitted into a fixed box, a corner action icon, a text
 * ribbon, a circular download-progress overlay and an optional tri-state checkbox. Callers pass a
 * BadgeInfo to bind or bindStack. These resolve the layout type, fetch the per-type dimension
 * style, set the background and margins, then load the cover and refresh the ribbon and download
 * state. On e-paper devices the cover work runs on a shared worker thread and is posted back to
 * the main looper. Whether the cover arrives as a bitmap, a drawable or a default resource, the
 * same sizing code computes the image box and moves the action badge to match. Stack tiles combine
 * several covers through CoverRenderer tasks and keep their ready listeners in pendingTargets,
 * which clearCover detaches when the view is reused.
 */
package com.lorvoro.productview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorvoro.app.lib.R;

import com.bn.nook.app.GlideProvider;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.widget.TriBox;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.lorvoro.styleutils.NookStyle;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


/**
 * This class is a wrapper of bounding box layout contains product dynamic cover, action badge(download, play...etc), 
 * download progress, and checkbox widget
 */
@SuppressLint("ViewConstructor")
public class BoundingBoxView extends FrameLayout implements View.OnClickListener {

	/**
	 * Shared singleton that updateDownloadState asks for each EAN's download state, progress and
	 * queue status.
	 */
	private static final PurchaseDownloadInstallManager downloadManager = PurchaseDownloadInstallManager.getInstance();

	// Cover background
    private static final int coverBackgroundRes = R.drawable.bbv_bg;
    
    /**
     * One worker thread shared by every instance, so on e-paper devices the cover URL lookups of
     * all tiles run one at a time, in the order bind submits them.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	private ProductView2.CoverLayout coverLayout;
    private BoundingBoxDimensions coverStyle;
	private ProductView2.ProductLayoutType productType;
	private BadgeIcon badgeType;
    private BadgeInfo badgeInfo;
	/**
	 * Kept across rebinds so bind and bindStack can apply the same highlight state again to a
	 * reused view.
	 */
	private boolean coverChecked = false;

	/**
	 * A value of -1 means no override. layoutCoverMargins stores a per-item margin here when the
	 * BadgeInfo asks for one, and getCoverMargin falls back to the style margin while this is
	 * negative.
	 */
	private int fixedCoverMargin = -1;

	private ViewGroup boundingBoxLayout;
	private ImageView coverImage;
	private ImageView coverHighlight;
    private TextView defaultTitle;
	private TextView ribbonBadge;
	private TextView actionBadge;
    private ImageView downloadProgress;
	private TriBox checkbox;
	// true until a real cover image is shown
	private boolean coverPending = true;

    /**
     * Maps a stack's cache file name to the ready listener attached to that render task, so
     * clearCover can detach each listener before the view shows another item.
     */
    private HashMap pendingTargets;

    /**
     * Asynchronous cover loader that receives a path, a default resource and the layout type;
     * clearCover releases it.
     */
    private final ProductViewController coverLoader = new ProductViewController(this);

    // download progress drawing
    private Bitmap progressBitmap = null;
    private Canvas progressCanvas = null;
    private TextPaint progressPaint = null;

    /**
     * Inflates the child views once. The layout given here is what the sizing methods read, and
     * bind falls back to it when called with a null layout.
     */
    public BoundingBoxView(Context context, ProductView2.CoverLayout layout) {
        super(context);
        this.initViews(layout);
    }

    /**
     * COVER FIT-TO-BOUNDS
     *
     * @param bw original bitmap width in pixels
     * @param bh original bitmap height in pixels
     */
    private void updateCoverSize(int bw, int bh) {
        // Sizes are reset before the fit: the image fills the width with wrap-content height and
        // the highlight fills the parent. fitCoverToBounds may then replace both with exact
        // pixels.
        setViewSize(coverImage,LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        setViewSize(coverHighlight,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        coverImage.setContentDescription(badgeInfo.getName());
		// A zero or negative size, such as the -1 a drawable reports when it has no intrinsic
		// size, leaves the title placeholder and the pending flag unchanged.
		if(bw > 0 && bh > 0){
			coverPending = false;
            defaultTitle.setVisibility(View.GONE);
	        // The three fixed modes always get an exact cover box, and the whole view takes the
	        // layout width.
	        if (coverLayout.sizeMode == ProductView2.CoverSizeMode.FIX_WIDTH_FIT_COVER || coverLayout.sizeMode == ProductView2.CoverSizeMode.FIX_HEIGHT_DYNAMIC_WIDTH || coverLayout.sizeMode == ProductView2.CoverSizeMode.FIX_SIZE) {
		        fitCoverToBounds(bw, bh);
		        setViewSize(this,coverLayout.width,LayoutParams.WRAP_CONTENT);
	        } else {
                // In other modes the cover is fitted only when the bitmap is taller for its width
                // than the inner area, or on e-paper devices, and then only if a background is
                // set. Example: an inner area of 100x150 has ratio 1.5, so a 200x400 bitmap (2.0)
                // is fitted and a 300x300 bitmap (1.0) keeps wrap-content height.
                int padding = ((FrameLayout.LayoutParams) coverImage.getLayoutParams()).topMargin + ((FrameLayout.LayoutParams) coverImage.getLayoutParams()).bottomMargin;
                float placerheight = coverLayout.height - padding - coverImage.getPaddingTop() - coverImage.getPaddingBottom();
                float placerwidth = coverLayout.width - ((FrameLayout.LayoutParams) coverImage.getLayoutParams()).leftMargin - ((FrameLayout.LayoutParams) coverImage.getLayoutParams()).rightMargin - coverImage.getPaddingLeft() - coverImage.getPaddingRight();
                if (bh / (float) bw > placerheight / placerwidth || EpdUtils.isEpdDevice()) {
                    if (coverImage.getBackground() != null) {
                        fitCoverToBounds(bw, bh);
                    }
                }
	        }
		}
    }

    @SuppressLint("SetTextI18n")
    private int resolveTitleVisibility(com.bn.nook.model.product.Product product) {
        // If the product, the style or the badge info is missing or invalid, the placeholder title
        // stays hidden.
        if (product == null || !product.isValid() || coverStyle == null || badgeInfo == null || !badgeInfo.isValid()) {
            return GONE;
        }
        String productTitle;
        // Media types show title and author on two lines, apps show only the title, and any other
        // type, such as SHELF, returns GONE.
        switch (productType) {
            case BOOK:
            case MAGAZINE:
            case NEWSPAPER:
            case CATALOG:
            case AUDIOBOOK:
            case MOVIE:
            case TV:
            case STACK:
            case DOC:
                productTitle = product.getTitle();
                String productSubTitle = product.getAuthor();
                String productTitleSubtitle = productTitle + "\n" + productSubTitle;

                // Only a non-empty title makes the placeholder visible; with an empty title the
                // method returns GONE even when an author exists.
                if (!TextUtils.isEmpty(productTitle)) {
                    defaultTitle.setTextColor(coverStyle.getDefaultTitleTextColor());
                    defaultTitle.setText(productTitleSubtitle);
                    coverImage.setContentDescription(productTitle == null ? "No Cover Title" : productTitle);
                    return VISIBLE;
                }
                break;
            case APP:
                productTitle = product.getTitle();
                if (!TextUtils.isEmpty(productTitle)) {
                    defaultTitle.setTextColor(coverStyle.getDefaultTitleTextColor());
                    defaultTitle.setText(productTitle);
                    return VISIBLE;
                }
                break;
            default:
                break;
        }
        return GONE;
    }

    /**
     * fit Cover to specific bound size
     *
     * @param bw original bitmap width in pixels
     * @param bh original bitmap height in pixels
     */
    private void fitCoverToBounds(int bw, int bh) {
        // Finds the largest box inside the inner area that keeps the bitmap's aspect ratio. It
        // first fits to the width, and switches to fitting the height when the scaled height
        // reaches the inner height. Example: inner 100x150 and bitmap 200x400 give nh =
        // 400/(200/100) = 200, which is at least 150, so nh = 150 and nw = ceil(200/(400/150)) =
        // 75.
        FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
        float placerheight = coverLayout.height - coverParams.topMargin - coverParams.bottomMargin - coverImage.getPaddingTop() - coverImage.getPaddingBottom();
        float placerwidth = coverLayout.width - coverParams.leftMargin - coverParams.rightMargin - coverImage.getPaddingLeft() - coverImage.getPaddingRight();
        int size, nw = (int) placerwidth, nh = (int) (bh / (bw / placerwidth));
        if (nh >= placerheight) {
            nh = (int) placerheight;
            nw = (int) Math.ceil(bw / (bh / placerheight));
        }
        // Spare width when the cover ends up narrower than the area; positionBadgeView shifts the
        // badge right by half of it, so 100 - 75 = 25 gives a 12 px shift.
        int w = (int) (placerwidth - nw);
        sizeActionBadge();
        size = coverStyle.getActionBadgeSize();
        positionBadgeView(actionBadge, size, coverParams.leftMargin + coverImage.getPaddingLeft(), coverParams.topMargin + coverImage.getPaddingTop(), w);
        //set padding
        nw += coverImage.getPaddingLeft()+coverImage.getPaddingRight();
        nh += coverImage.getPaddingTop()+coverImage.getPaddingBottom();

        coverParams.width = nw;
        coverParams.height = nh;
        coverImage.setLayoutParams(coverParams);

        // The highlight and the title placeholder take the same box, so they lie exactly over the
        // cover.
        if(coverHighlight != null){
            setViewSize(coverHighlight,nw,nh);
        }
        if(defaultTitle != null){
            setViewSize(defaultTitle,nw,nh);
        }
    }

    /**
     * Applies the cover margin to the cover, highlight, action badge and title
     */
    private void layoutCoverMargins() {
    	// The style margin applies by default. If the BadgeInfo asks to remove the cover margin
    	// and gives a value of 0 or more, that value replaces it and is recorded for
    	// getCoverMargin. The bottom margin is always 0.
    	int margin;
        margin = coverStyle.getCoverMargin();
        fixedCoverMargin = -1;
        if (badgeInfo.isRemoveCoverMargin() && badgeInfo.getCoverMargin() >= 0) {
	        margin = badgeInfo.getCoverMargin();
	        fixedCoverMargin = margin;
        }

        FrameLayout.LayoutParams coverParams = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
        coverParams.topMargin = margin;
        coverParams.rightMargin = margin;
        coverParams.leftMargin = margin;
        coverParams.bottomMargin = 0;
        // An alignment of 0 keeps the gravity already in the layout params; any other value
        // becomes the cover's gravity, and the highlight copies it below.
        if(badgeInfo.getCoverAlignment()!=0){
            coverParams.gravity = badgeInfo.getCoverAlignment();
            Log.d(TAG,"user sets cover gravity:"+coverParams.gravity);
        }
        coverImage.setLayoutParams(coverParams);

        FrameLayout.LayoutParams coverHighlightParams = (FrameLayout.LayoutParams) coverHighlight.getLayoutParams();
        coverHighlightParams.topMargin = margin;
        coverHighlightParams.rightMargin = margin;
        coverHighlightParams.leftMargin = margin;
        coverHighlightParams.gravity = coverParams.gravity;
        coverHighlightParams.bottomMargin = 0;
        coverHighlight.setLayoutParams(coverHighlightParams);

		sizeActionBadge();
		int size = coverStyle.getActionBadgeSize();
		// The spare width is 0 here because the cover's final size is not known yet;
		// fitCoverToBounds places the badge again once it is.
		positionBadgeView(actionBadge, size, coverParams.leftMargin + coverImage.getPaddingLeft(), coverParams.topMargin + coverImage.getPaddingTop(), 0);
        // The title placeholder gets only side margins, matching the cover's left and right
        // margins.
        ViewGroup.MarginLayoutParams titleParam = (ViewGroup.MarginLayoutParams) defaultTitle.getLayoutParams();
        titleParam.rightMargin = margin;
        titleParam.leftMargin = margin;
        defaultTitle.setLayoutParams(titleParam);
    }

    /**
     * The view must already have layout params, which is true after inflation. The width and
     * height may be pixel values or the MATCH_PARENT and WRAP_CONTENT constants.
     */
    private void setViewSize(View vw,int w, int h) {
        ViewGroup.LayoutParams params = vw.getLayoutParams();
        params.width = w;
        params.height = h;
        vw.setLayoutParams(params);
    }

    /**
     * Places the badge at the given cover origin plus a fixed padding dimension, plus half of the
     * spare width w. The changed params are applied to the view at the end.
     */
    private void positionBadgeView(View badge, int size, int x, int y, int w) {
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.bbv_badge_padding);
		sizeActionBadge();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) badge.getLayoutParams();
        if (badgeType != BadgeIcon.STACK_COUNT) {
            params.width = size;
            params.height = size;
        } // stackcount show orgin size
        params.leftMargin = x + padding + (w/2);
        params.topMargin = y + padding;
        badge.setLayoutParams(params);
    }

    /**
     * Derives the icon type from the current badge info. A null result makes bindActionBadge hide
     * the action badge.
     */
    private void updateBadgeType() {
        badgeType = BadgeIcon.fromBadgeInfo(getContext(), badgeInfo);
    }

    /**
     * Media types get the framed cover background and all other types get a transparent one.
     * updateCoverSize relies on this, because in non-fixed modes it fits the cover only when a
     * background is set.
     */
    private void updateCoverBackground() {
        switch (productType) {
            case BOOK:
            case MAGAZINE:
            case NEWSPAPER:
            case CATALOG:
            case AUDIOBOOK:
            case DOC:
            case MOVIE:
            case TV:
                coverImage.setBackgroundResource(coverBackgroundRes);
                break;
            default:
                coverImage.setBackgroundResource(R.drawable.bbv_bg_transparent);
                break;
        }
    }

    /**
     * Shows the text ribbon for the status derived from badgeInfo, or hides it when there is no
     * status.
     */
    private void bindRibbonBadge() {
	    if (ribbonBadge == null) {
		    Log.d(TAG, "Badge view is null");
		    return;
	    }
        // This hide is provisional; a non-null status computed below still makes the ribbon
        // visible.
        if (badgeInfo.getProduct() == null) {
            ribbonBadge.setVisibility(View.GONE);
        }
        BadgeType badgeStatus = BadgeType.fromBadgeInfo(badgeInfo);
        if (badgeStatus != null) {
            if (badgeInfo.isMultiLine()) {
                ribbonBadge.setSingleLine(false);
                ribbonBadge.setMaxLines(Integer.MAX_VALUE);
            }
            // A string resource on the status wins over the description text, and "?" is shown
            // when neither exists.
            String badgeText = badgeStatus.getDescription(getContext(), badgeInfo);
            if (badgeStatus.getStringResourceId() != -1) {
                badgeText = getContext().getString(badgeStatus.getStringResourceId());
            } else if (badgeText == null) {
                badgeText = "?";
            }

            // The measured result is cached per status in the style object, so measuring runs once
            // per status for that style. In the Rect, left holds the text size in px, right the
            // badge width, and top is 1 when the text still overflows and must be ellipsized.
            Rect rect = coverStyle.getBadgeTextSizeAndWidthInfo(badgeStatus);
            if (rect == null) {
                rect = measureRibbonBadge(badgeStatus);
                coverStyle.setBadgeTextSizeInfo(badgeStatus, rect);
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ribbonBadge.getLayoutParams();
            layoutParams.width = rect.right;
	        sizeActionBadge();
            ribbonBadge.setLayoutParams(layoutParams);
            ribbonBadge.setTextSize(TypedValue.COMPLEX_UNIT_PX, rect.left);
            ribbonBadge.setTypeface(NookStyle.createTypeface("lato_semibold", 0));
            if (rect.top == 1) {
                ribbonBadge.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                ribbonBadge.setEllipsize(null);
            }

            ribbonBadge.setText(badgeText);
            ribbonBadge.setTextColor(getResources().getColor(badgeStatus.getTextColorResourceId()));
            if (EpdUtils.isEpdDevice()) {
            	ribbonBadge.setBackgroundResource(R.drawable.bbv_badge_bg);
            } else {
            	ribbonBadge.setBackgroundResource(badgeStatus.getBackgroundResourceId());
            }
            ribbonBadge.setVisibility(View.VISIBLE);
        } else {
            ribbonBadge.setVisibility(View.GONE);
        }
    }

    /**
     * Measure width for Ribbon badge
     */
    private Rect measureRibbonBadge(BadgeType statusType) {
        // Starts from the ribbon's current text size. If the status string plus the padding on
        // both sides is wider than the fixed badge width, it shrinks the text by 1 dp per step
        // until the text fits or the minimum size is reached. Example: at density 2 with 8 px
        // padding, a 130 px string gives 146 px against a 120 px limit, so the size steps down 2
        // px at a time.
        Rect rect = new Rect();
        int paddingLeft = coverImage.getPaddingLeft();
        int paddingRight = coverImage.getPaddingRight();
        int paddingText = ribbonBadge.getPaddingLeft();

        int otherAssets = getDimenPixels(R.dimen.bbv_badge_cover_gap);
        int boxWidth = coverLayout.width;
        int margin = getCoverMargin();
        int boundsWidth = boxWidth - paddingLeft - paddingRight - (margin * 2) - otherAssets;

        Paint textPaint = ribbonBadge.getPaint();
        int boxTextSize = (int) textPaint.getTextSize();
        int maxBadgeWidth = getDimenPixels(R.dimen.bbv_badge_fixed_width);
	    // A status with no string resource measures as 0 and keeps the current size.
	    int statusTextLength = statusType.getStringResourceId() != -1 ? (int) Math.ceil(textPaint.measureText(getContext().getString(statusType.getStringResourceId()))) + (paddingText*2) : 0;
        if (statusTextLength > maxBadgeWidth) {
            int minSize = getDimenPixels(R.dimen.bbv_badge_min_text_size);
            Resources r = getContext().getResources();
            int maxTextWidth = maxBadgeWidth;

            do {
                // applyDimension returns a float, and the compound assignment truncates the result
                // back to an int.
                boxTextSize -= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
                if (boxTextSize < minSize) {
                    boxTextSize = minSize;
                }
                // This is the ribbon's own Paint, so the reduced size also stays on the view;
                // bindRibbonBadge later sets the cached size explicitly.
                textPaint.setTextSize(boxTextSize);
		        statusTextLength = (int) Math.ceil(textPaint.measureText(getContext().getString(statusType.getStringResourceId()))) + (paddingText*2);
            } while (statusTextLength > maxTextWidth && boxTextSize > minSize);
            // If the text is still too wide at the minimum size, top = 1 tells bindRibbonBadge to
            // ellipsize at the end.
            if (statusTextLength > maxTextWidth) {
                rect.top = 1;
            }
        }
        rect.left = boxTextSize;
        rect.right = maxBadgeWidth;
        return rect;
    }

	/**
	 * Returns the product only when it exists and is valid. Otherwise it hides the badge, if that
	 * view exists, and returns null so callers skip binding.
	 */
	private Product getValidProductForActionBadge() {
		if (actionBadge == null) {
			Log.d(TAG, "Action badge view is null");
			return null;
		}
		Product product = getBadgeInfo().getProduct();
		if (product != null && product.isValid()) {
			return product;
		}
		actionBadge.setVisibility(View.GONE);
		return null;
	}

	/**
	 * Writes a square size into the action badge's layout params: 35 dp on e-paper devices, 27 dp
	 * otherwise, converted with the display density (27 dp at density 2.0 gives 54 px). The params
	 * object is changed in place, so the size takes effect when those params are next set on the
	 * view.
	 */
	private void sizeActionBadge() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) actionBadge.getLayoutParams();
        int dp;
        if (EpdUtils.isEpdDevice()) {
            dp = 35;
        } else {
            dp = 27;
        }
        layoutParams.width = dp;
        layoutParams.height = dp;
        float scale = getContext().getResources().getDisplayMetrics().density;
        layoutParams.width = (int) (dp * scale);
        // The height is scaled from the dp value stored just above, the same as the width.
        layoutParams.height = (int) (layoutParams.height * scale);
    }

	/**
	 * Action badge responds to 'badgeType'
	 * @param product
	 */
    private void bindActionBadge(@NonNull Product product) {
        // The tag records which icon's background is currently set, so the drawable is reloaded
        // only when the type changes. Only the clear-download icon is clickable.
        if (badgeType != null) {
            if (actionBadge.getTag() != badgeType) {
                actionBadge.setBackgroundResource(badgeType.getDrawableId());
                actionBadge.setTag(badgeType);
            }
            actionBadge.setClickable(badgeType == BadgeIcon.CLEAR_DOWNLOAD);

            if (badgeType == BadgeIcon.STACK_COUNT) {
                actionBadge.setText(String.valueOf(product.getStackCount()));
                // Stack counts pick a text size by screen. Screens narrower than 600 px use 14 sp
                // on e-paper and 10 sp otherwise. Wider screens use 10 sp for counts above 999 and
                // 12 sp for smaller counts.
                Point size = DeviceUtils.getRealScreenSize(DeviceUtils.getActivity(getContext()),true);
                int textsize;
                if (size.x < 600) {
                    textsize = EpdUtils.isEpdDevice()?16-2:16-6;
                } else {
                    if (product.getStackCount() > 999) {
                        textsize = 10;
                    } else {
                        textsize = 12;
                    }
                }
                actionBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, textsize);
                // The minimum badge side is 2.5 times the text size in px; for example, 12 sp at a
                // scaled density of 2 gives 24 px, so 60 px. The badge is only enlarged here,
                // never shrunk.
                int viewMinSize = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textsize, getContext().getResources().getDisplayMetrics())*2.5);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) actionBadge.getLayoutParams();
                if(params.width < viewMinSize){
					sizeActionBadge();
                    params.width = viewMinSize;
                    params.height = viewMinSize;
                    actionBadge.setLayoutParams(params);
                }
            } else {
                // Clearing the text keeps a reused view from showing an old stack count.
                actionBadge.setText("");
            }
            actionBadge.setVisibility(View.VISIBLE);
        } else {
            actionBadge.setVisibility(View.GONE);
        }
    }

    // download progress
    private void updateDownloadProgress(int percent, boolean paused, boolean playable) {
        // The tag holds the last drawn percent, and a null tag means no progress image is shown.
        // The hide branch acts only when something was shown: it clears the tag, hides the overlay
        // and recomputes the action badge.
        if (!badgeInfo.showDownloadProgress() || percent < 0 || coverStyle.getDownloadRadius() <=0 || paused) {
            if (downloadProgress.getTag() != null) {
                downloadProgress.setTag(null);
                updateProgressVisibility();
                updateActionBadge();
            }
            return;
        }

        Integer current = (Integer) downloadProgress.getTag();
        // The bitmap is redrawn only when the percent changes; repeated calls with the same value
        // just keep the overlay visible.
        if (current == null || current != percent) {
            int radius = coverStyle.getDownloadRadius();
            int stroke = coverStyle.getDownloadStrokeWidth();
            // The bitmap side is the diameter plus one stroke on each side; a radius of 40 and a
            // stroke of 4 give 88 px.
            int size = (radius + stroke) * 2;
            Rect box = new Rect(0, 0, size, size);

            if (progressBitmap == null) {
                progressBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                progressCanvas = new Canvas(progressBitmap);
                progressPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            } else {
                progressBitmap.eraseColor(Color.TRANSPARENT);
                progressPaint.reset();
                progressPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            }
            progressPaint.setColor(coverStyle.getDownloadCircleColor());
            progressCanvas.drawCircle(box.centerX(), box.centerY(), radius, progressPaint);
            // On e-paper devices a 1 px black outline is drawn over the filled circle.
            if (EpdUtils.isEpdDevice()) {
                progressPaint.setColor(Color.BLACK);
                progressPaint.setStrokeWidth(1);
                progressPaint.setStyle(Paint.Style.STROKE);
                progressCanvas.drawCircle(box.centerX(), box.centerY(), radius, progressPaint);
            }
            progressPaint.setTextAlign(Paint.Align.CENTER);
            progressPaint.setTextSize(size / 5);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setColor(coverStyle.getDownloadTextColor());
            Rect txtBounds = new Rect();
            // The bounds of a digit give a vertical offset. Their top is negative, so centerY is
            // negative too. With top -12 and bottom 0 it is -6, and the percent baseline sits 6 px
            // below the centre so the digits are centred on it. The two audiobook lines sit 3 px
            // above and 18 px below the centre.
            progressPaint.getTextBounds("8", 0, 1, txtBounds);
            if (badgeInfo.getProduct().isAudiobook() && playable) { //show Tap to Play
                progressCanvas.drawText(getResources().getString(R.string.btn_tap_to), box.centerX(), box.centerY() + txtBounds.centerY() / 2, progressPaint);
                progressCanvas.drawText(getResources().getString(R.string.btn_play), box.centerX(), box.centerY() - txtBounds.centerY() * 3, progressPaint);
            } else { // show real progress
                progressCanvas.drawText(percent + "%", box.centerX(), box.centerY() - txtBounds.centerY(), progressPaint);
            }

            progressPaint.setStrokeWidth(stroke);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setStyle(Paint.Style.STROKE);
            // The arc is inset by three stroke widths, starts at 12 o'clock (-90°) and sweeps 3.6°
            // per percent, so 25% draws a 90° arc.
            RectF arcRect = new RectF(stroke * 3, stroke * 3, size - (stroke * 3), size - (stroke * 3));
            progressCanvas.drawArc(arcRect, -90, 3.6f * percent, false, progressPaint);

            downloadProgress.setImageBitmap(progressBitmap);
            downloadProgress.setTag(percent);
        }
        // The overlay and highlight are made visible on every call, and the action badge is
        // recomputed after them.
        downloadProgress.setVisibility(VISIBLE);
        coverHighlight.setVisibility(View.VISIBLE);
        updateActionBadge();
    }

	@SuppressLint("CheckResult")
	private Bitmap loadCoverBitmap(String coverCachePath) {
		try {
			final Bitmap bitmap = GlideProvider.with(getContext())
					.asBitmap()
					.load(coverCachePath)
					.override(500, 500)
					.submit()
					.get();
			return bitmap;
		} catch (InterruptedException | ExecutionException e) {
			Log.e(TAG, "getBitmapByGlide: " + e);
		}
		return null;
	}

	/**
	 * Synchronous cover path used by bind off the main thread. A null bitmap or any throwable
	 * caught here, including OutOfMemoryError, falls through to the default cover.
	 */
	private void loadCoverImage(Product product, String coverCachePath, int defaultCoverRes) {
		if(!TextUtils.isEmpty(coverCachePath)){
			try {
				Bitmap coverBitmap = loadCoverBitmap(coverCachePath);
				if (coverBitmap != null) {
					coverPending = false;
					defaultTitle.setVisibility(View.GONE);
					setCoverImage(coverBitmap);
					return;
				}
			} catch (OutOfMemoryError | Exception ex) {
				Log.d(TAG, "Fail in Glide.get() '" + (product != null ? product.getTitle() : "NULL") + "' " + coverCachePath);
				Log.e(TAG, "getCoverBlockingInNonMainThread: " + ex);
			}
		}
		setDefaultCoverImage(defaultCoverRes);
	}

	/**
	 * An empty path skips the loader and shows the default cover at once.
	 */
	private void loadCoverOrDefault(String coverCachePath, int defaultCoverRes) {
		if(!TextUtils.isEmpty(coverCachePath)){
			loadCover(coverCachePath, defaultCoverRes);
		}else{
			setDefaultCoverImage(defaultCoverRes);
		}
    }

	/**
	 * Shows the default cover unless the top cover and at least one member URL exist. Otherwise
	 * there are three outcomes. With no rendered file yet, it clears cached renders with this
	 * stack's id prefix, starts loading the member covers and shows the default meanwhile. If a
	 * render task is already running, it attaches to that task and shows the default. If the
	 * rendered file exists, it loads that file as a single cover.
	 */
	private void loadStackCover(String topCover, CoverRenderer.StackStyle coverShape, BadgeInfo... badgeInfo) {
		int coverRes = coverStyle.getDefaultCoverResourceId(getBadgeInfo());
		Log.d(TAG, "getStackCoverImage: '" + getBadgeInfo().getName() + "', badgeInfo = " + Arrays.toString(badgeInfo));
		if (TextUtils.isEmpty(topCover)) {
			setDefaultCoverImage(coverRes);
			return;
		}

		ArrayList<String> covers = new ArrayList<>();
		for (BadgeInfo info : badgeInfo) {
			if (info == null) {
				continue;
			}

			String coverPath = coverStyle.getImageUrl(info);
			if (!TextUtils.isEmpty(coverPath)) {
				covers.add(coverPath);
			}
		}

		if (covers.isEmpty()) {
			setDefaultCoverImage(coverRes);
			return;
		}

		CoverRenderer.StackInfo stackInfo = new CoverRenderer.StackInfo(topCover, covers);
		stackInfo.setSize(coverStyle.getSize().width, coverStyle.getSize().height);
		File cacheImage = new File(stackInfo.getCachePath(getContext()));
		// cache image miss, need to render
		if (!cacheImage.exists()) {
			CoverRenderer.clearCacheWithPrefix(getContext(), stackInfo.getIdPrefix());
			loadStackImages(stackInfo, coverShape);
			setDefaultCoverImage(coverRes);
		}
		// already have task for it, no need to render again
		else if (CoverRenderer.hasTask(stackInfo.cacheFileName)) {
			loadStackImages(stackInfo, coverShape);
			setDefaultCoverImage(coverRes);
		}
		// get image done , load single cache image
		else {
			Uri coverUri = Uri.fromFile(cacheImage);
			coverLoader.bind(coverUri.toString(), coverRes, productType);
		}
	}

    private void initViews(ProductView2.CoverLayout layout){
        // Turns off the skip-draw flag FrameLayout sets by default, so this view's own draw pass
        // runs.
        setWillNotDraw(false);
        coverLayout = layout;
		// Inflating with this as root attaches the layout and returns this view, so the lookups
		// below search the new children.
		View inflatedView = inflate(getContext(), R.layout.boundingbox, this);
		boundingBoxLayout = inflatedView.findViewById(R.id.boundingbox_layout);
        defaultTitle = (TextView) inflatedView.findViewById(R.id.default_title);
		coverPending = true;
		coverImage = (ImageView) inflatedView.findViewById(R.id.cover_image);
		coverHighlight = (ImageView) inflatedView.findViewById(R.id.cover_highlight);
		ribbonBadge = (TextView) inflatedView.findViewById(R.id.badge);
		actionBadge = (TextView) inflatedView.findViewById(R.id.action_badge);
        downloadProgress = (ImageView) inflatedView.findViewById(R.id.download_progress);
        // Action badge clicks come back to onClick, which acts only on the clear-download icon.
        actionBadge.setOnClickListener(this);
    }

    /**
     * Main-thread second half of the e-paper path: the cover is loaded first, then the ribbon and
     * download state are refreshed.
     */
    private void applyCover(String coverCachePath, int defaultCoverRes) {
        loadCoverOrDefault(coverCachePath, defaultCoverRes);
        bindRibbonBadge();
        updateDownloadState();
    }

    /**
     * Runs on the shared executor. It resolves the icon type, cover URL and default resource off
     * the main thread. ignoreCover comes from bind's initState and leaves the path null, so the
     * default cover is shown.
     */
    private void loadCoverAsync(boolean ignoreCover) {
        updateBadgeType();

        String coverPath = ignoreCover ? null : coverStyle.getImageUrl(badgeInfo);
        int defaultCoverRes = coverStyle.getDefaultCoverResourceId(getBadgeInfo());
        // views are updated on the main thread
        new Handler(Looper.getMainLooper()).post(() -> applyCover(coverPath,defaultCoverRes));
    }

    /**
     * Target of the stack-ready listener; it hides the placeholder title and shows the rendered
     * stack bitmap.
     */
    private void showCoverBitmap(Bitmap ans){
        defaultTitle.setVisibility(View.GONE);
        setCoverImage(ans);
    }

    private int getDimenPixels(int resourceId) {
        return getContext().getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Loads the stack's cover images and shows the rendered stack cover once it is ready.
      */
    @SuppressLint("CheckResult")
    public void loadStackImages(CoverRenderer.StackInfo stackInfo, CoverRenderer.StackStyle coverShape) {
        // Reuses a running render task with the same cache file name, and starts a new task with a
        // Glide load for each member cover only when none exists. Each target stores its bitmap,
        // and once the number of loaded bitmaps equals the number of remaining entries, the task
        // executes. In every case a listener that shows the rendered bitmap is attached to the
        // task and stored in pendingTargets.
        CoverRenderer.GeneratorTask currentTask = CoverRenderer.getTask(stackInfo.cacheFileName);
        if(currentTask == null){
           currentTask =  CoverRenderer.startTask(getContext(), stackInfo, coverShape);
            // coverMap keys are the member cover paths and its values are the Glide targets
            // loading them.
            for (final String path : stackInfo.coverMap.keySet()) {
                CustomTarget<Bitmap> target = new CustomTarget<Bitmap>() {

                    @Override
                    public void onLoadStarted(@Nullable Drawable placeholder) {
					}

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // Each target removes itself from CoverRenderer's listener list, whether
                        // the load succeeds or fails.
                        CoverRenderer.removeListener(this);
                        if (stackInfo.coverMap != null) {
                            stackInfo.coverMap.remove(path);
                            // A failed cover drops its entry. An empty map removes the task, and
                            // an equal count still renders. For example, with 3 covers, 2 loaded
                            // and the third failing, the map shrinks to 2 and the task runs with
                            // two bitmaps.
                            if (stackInfo.coverMap.size() == 0) {
                                CoverRenderer.removeTask(stackInfo.cacheFileName);
                            } else if (stackInfo.coverMap.size() == stackInfo.bitmaps.size()) {
                                CoverRenderer.executeTask(stackInfo.cacheFileName);
                            }
                        }
                    }

	                @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        CoverRenderer.removeListener(this);
                        if (stackInfo.coverMap != null) {
                            // The bitmap is kept only if this target is still in the map, meaning
                            // its entry has not been removed.
                            if (stackInfo.coverMap.containsValue(this)) {
                                stackInfo.bitmaps.put(path, resource);
                            }
                        }
                        if (stackInfo.coverMap != null && stackInfo.coverMap.size() == stackInfo.bitmaps.size()) {
                            // all covers loaded: render the stack cover and cache it
                            CoverRenderer.executeTask(stackInfo.cacheFileName);
                        }
                    }
                };
                stackInfo.coverMap.put(path, target);
                // Members are loaded with the memory cache skipped, and the disk cache keeps only
                // the source data.
                GlideProvider.with(getContext()).asBitmap().load(path).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.DATA).into(target);
                CoverRenderer.addListener(target);
            }
        }

        CoverRenderer.OnCoverReadyListener listener = bitmap -> {showCoverBitmap(bitmap); };

        // One listener is stored per cache file name; a second call with the same name replaces
        // the map entry.
        if (pendingTargets == null) pendingTargets = new HashMap();
        pendingTargets.put(stackInfo.cacheFileName,listener);
        currentTask.addListener(listener);
    }


    /**
     * Update cover title visibility
     */
    public void updateTitleVisibility(){
        // Shows the placeholder title only when the badge info and product allow it; otherwise it
        // hides it.
        if (badgeInfo != null && badgeInfo.isValid()) {
            int visible = resolveTitleVisibility(badgeInfo.getProduct());
            defaultTitle.setVisibility(visible);
        } else {
            defaultTitle.setVisibility(View.GONE);
        }
    }

	/**
	 * Recomputes the badge type and refreshes the action badge of the current product
	 */
	public void updateActionBadge() {
		// Unlike refreshActionBadge, this recomputes badgeType before binding, so changes in
		// download state reach the icon.
		Product product = getValidProductForActionBadge();
		if (product == null) {
			return;
		}

		updateBadgeType();
		bindActionBadge(product);
	}

	private static final String TAG = "BoundingBoxView";

    /**
     * Queries the download state of the product and refreshes the download progress
     */
    public void updateDownloadState(){
        // Works only for items that are downloading. The product's EANs are scanned in order. The
        // first one downloading or paused supplies the progress, and a requested one gives 0. If
        // none matches, progress stays -1, which hides the overlay. An exception while reading the
        // EANs, such as a null product, leaves eans null and skips the update.
        if(downloadProgress == null){
            Log.d(TAG, "Download progress view is null");
            return;
        }

        if (badgeInfo.isDownloading()) {
            String[] eans = null;
	        Product product = null;
            try {
                eans = badgeInfo.getProduct().getEans();
				product = getBadgeInfo().getProduct();
            } catch (Exception e) {
                // ignore
            }
            if (eans != null && eans.length > 0) {
                PdiState state = PdiState.STATE_UNKNOWN;
                boolean paused = false;
                // This local int shares its name with the progress ImageView field and hides that
                // field inside this block.
                int downloadProgress = -1;
				for (String ean : eans) {
					state = downloadManager.getState(ean);
					if (state == PdiState.DOWNLOADING || state == PdiState.DOWNLOAD_PAUSE) {
						downloadProgress = downloadManager.getDownloadingProgress(ean);
						if (state == PdiState.DOWNLOAD_PAUSE) {
							paused = true;
						}
						break;
					} else if (state == PdiState.DOWNLOAD_REQUESTED) {
						paused = false;
						downloadProgress = 0;
						break;
					}
				}
				// Downloading or requested audiobooks pass the queue check for the product's own
				// EAN as the playable flag, which draws the two-line text instead of a percent.
				// Other audiobook states and all other products pass the paused flag.
				if ((product != null) && product.isAudiobook()) {
					if (state == PdiState.DOWNLOAD_REQUESTED || state == PdiState.DOWNLOADING) {
						boolean wifiOnly = downloadManager.isQueued(badgeInfo.getProduct().getEan());
						updateDownloadProgress(downloadProgress, false, wifiOnly);
					} else {
						updateDownloadProgress(downloadProgress, paused, false);
					}
				} else {
					updateDownloadProgress(downloadProgress, paused, false);
				}
            }
        }
    }

    /**
     * Initialize and display the checkbox widget
     */
    public void setCheckboxEnabled(boolean enable) {
        // Enabling inflates the checkbox once into boundingBoxLayout. Disabling removes it and
        // clears the reference, so the next enable builds a new one.
        if (enable) {
            if (checkbox == null) {// create tri-state check box widget
                // Inflating with boundingBoxLayout as root returns that root, so the checkbox is
                // found by id after it is attached.
                checkbox = (TriBox) inflate(getContext(), R.layout.pv_checkbox, boundingBoxLayout).findViewById(R.id.checkbox);

				// unless centered, put the check box at the right bottom using the cover's margins
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) checkbox.getLayoutParams();
                if (checkbox.getGravity() != Gravity.CENTER) {
                    if(coverImage != null){
                        FrameLayout.LayoutParams coverImageParam = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
                        params.rightMargin = coverImageParam.rightMargin;
                        params.bottomMargin = coverImageParam.bottomMargin;
                    }else{
                        params.rightMargin = getCoverMargin();
                    }
                }
                checkbox.setLayoutParams(params);
            }
        } else {
            if (checkbox != null) {
                boundingBoxLayout.removeView(checkbox);
                checkbox = null;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Acts only while the badge is visible and both its tag and the current badgeType are
        // clear-download, so a tag left from an earlier icon does not trigger it.
        Product product = getBadgeInfo().getProduct();
        if (actionBadge != null && actionBadge.getVisibility() == View.VISIBLE
            && (actionBadge.getTag() == BadgeIcon.CLEAR_DOWNLOAD && badgeType == BadgeIcon.CLEAR_DOWNLOAD)) {
            // audiobooks cancel their download, other products resume it
            if (! product.isAudiobook()) {
                Products.sendResumeDownloadIntent(getContext(), product.getEan());
            } else {
                Products.sendCancelDownloadIntent(getContext(), product.getEan());
            }
        }
    }

    /**
     * Hides the progress overlay and makes the highlight follow the checkbox. On e-paper the
     * highlight shows only when the box is checked; elsewhere it copies the checkbox's visibility.
     * Without a checkbox the highlight is hidden.
     */
    public void updateProgressVisibility() {
        if(downloadProgress != null){
            downloadProgress.setVisibility(View.GONE);
        }
        if(coverHighlight != null){
            int checkboxVisibility = EpdUtils.isEpdDevice() ? ((checkbox != null && checkbox.isChecked()) ? View.VISIBLE : View.GONE) : ((checkbox != null) ? checkbox.getVisibility() : View.GONE);
            coverHighlight.setVisibility(checkboxVisibility);
        }
    }

    /**
     * True from the start of bind until a cover with a positive size is shown; default covers do
     * not clear it.
     */
    public boolean isCoverPending(){
        return coverPending;
    }

    /**
     * Stores the reference without attaching the view; setCheckboxEnabled(false) will later remove
     * it from boundingBoxLayout.
     */
    public void setCheckboxView(TriBox checkbox){
        this.checkbox = checkbox;
    }

	/**
	 * Also kept in the field so the next bind applies the same state again.
	 */
	public void setCoverChecked(boolean coverChecked) {
		this.coverChecked = coverChecked;
        if (coverHighlight != null) {
            coverHighlight.setVisibility(coverChecked ? View.VISIBLE : View.GONE);
        }
	}

	public void setCoverDrawable(Drawable drawable) {
		coverImage.setImageDrawable(drawable);
		if(drawable != null){
            // Drawables with no intrinsic size report -1, so they do not change the size or clear
            // the pending flag.
            updateCoverSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
	}

	public void setCoverImage(Bitmap bitmap) {
        coverImage.setImageBitmap(bitmap);
        if(bitmap != null){
            updateCoverSize(bitmap.getWidth(), bitmap.getHeight());
        }
    }

	public void setDefaultCoverDrawable(Drawable drawable) {
		// Sizes the box from the style's default cover size, not from the drawable. It then
		// updates the title placeholder and rebinds the badge without recomputing its type.
		// coverPending stays true.
		Point size = coverStyle.getDefaultCoverSize();
		fitCoverToBounds(size.x, size.y);
        updateTitleVisibility();
        refreshActionBadge();
        coverImage.setImageDrawable(drawable);
    }

	public void setDefaultCoverImage(int defaultCoverRes) {
		// Same as setDefaultCoverDrawable but for a resource; the style must already be set by
		// bind or bindStack.
		Point size = coverStyle.getDefaultCoverSize();
		fitCoverToBounds(size.x, size.y);
        updateTitleVisibility();
        refreshActionBadge();
        coverImage.setImageResource(defaultCoverRes);
    }

	public void loadCover(String coverCachePath, int defaultCoverRes) {
        // Passes the current productType, so call this only after bind has set it.
        coverLoader.bind(coverCachePath, defaultCoverRes, productType);
    }

	/**
	 * Rebinds a reused view. The order matters: productType must be set before the style lookup,
	 * and the style must exist before the background, margins and cover load, all of which read
	 * it. The type comes from the product, or from badgeInfo when there is no product, and
	 * defaults to DOC. After the margins, e-paper devices continue on the executor. On the main
	 * thread the controller loads the cover, and on other threads the blocking Glide path does.
	 */
	public void bind(BadgeInfo badgeInfo, ProductView2.CoverLayout coverLayout, int boundingBoxGravity, boolean initState, int layoutStyleResId) {
		this.coverPending = true;
		this.badgeInfo = badgeInfo;
		this.defaultTitle.setVisibility(GONE);
        this.actionBadge.setVisibility(View.GONE);

		Product product = badgeInfo.getProduct();
		if (boundingBoxLayout != null && coverHighlight != null) {
			FrameLayout.LayoutParams boundingBoxLayoutParams = (FrameLayout.LayoutParams) boundingBoxLayout.getLayoutParams();
			boundingBoxLayoutParams.gravity = boundingBoxGravity;
			boundingBoxLayout.setLayoutParams(boundingBoxLayoutParams);
			boundingBoxLayout.setVisibility(VISIBLE);
			// Applies the remembered checked state again to the reused highlight.
			setCoverChecked(coverChecked);
		}

        if (product == null) {
            productType = badgeInfo.getLayoutType();
            if (productType == null) {
                productType = ProductView2.ProductLayoutType.DOC;
            }
        } else {
            productType = ProductView2.ProductLayoutType.from(product.getProductType());
        }
        // A null layout argument falls back to the one given at construction. The field itself is
        // not replaced, so the sizing methods keep reading the constructor's layout.
        coverStyle = BoundingBoxDimensions.getInstance(getContext(), coverLayout == null ? this.coverLayout : coverLayout, productType);

		updateCoverBackground();
		layoutCoverMargins();

        if(EpdUtils.isEpdDevice()){
            // initState is passed as ignoreCover, so the initial state shows only the default
            // cover.
            executor.execute( () -> this.loadCoverAsync(initState));
        } else {
            updateBadgeType();
            String coverCachPath = initState ? null : coverStyle.getImageUrl(this.badgeInfo);
            int defaultCoverRes = coverStyle.getDefaultCoverResourceId(getBadgeInfo());
			if (DeviceUtils.onMainThread()) {
				loadCoverOrDefault(coverCachPath, defaultCoverRes);
			} else {
				loadCoverImage(product, coverCachPath, defaultCoverRes);
			}
            bindRibbonBadge();
            updateDownloadState();
        }
    }

    /**
     * Like bind, but for stacks. The type always comes from badgeInfo with no DOC fallback, the
     * ribbon stays hidden, and download state is not refreshed. In the initial state the default
     * cover is shown; otherwise SHELF stacks render as rectangles and all others rotated.
     * coverCachePath is the top cover and each member's URL is added to it.
     */
    public void bindStack(String coverCachePath, BadgeInfo badgeInfo, ProductView2.CoverLayout coverLayout, int boundingBoxGravity, boolean initState, int layoutStyleResId, BadgeInfo... stackBadgeInfo) {
		coverPending = true;
		this.badgeInfo = badgeInfo;
		actionBadge.setVisibility(View.GONE);
        ribbonBadge.setVisibility(View.GONE);
        defaultTitle.setVisibility(GONE);

		if (boundingBoxLayout != null) {
			FrameLayout.LayoutParams boundingBoxLayoutParams = (FrameLayout.LayoutParams) boundingBoxLayout.getLayoutParams();
			boundingBoxLayoutParams.gravity = boundingBoxGravity;
			boundingBoxLayout.setLayoutParams(boundingBoxLayoutParams);
			boundingBoxLayout.setVisibility(VISIBLE);
			setCoverChecked(coverChecked);
		}

        productType = this.badgeInfo.getLayoutType();
        coverStyle = BoundingBoxDimensions.getInstance(getContext(), coverLayout == null ? this.coverLayout : coverLayout, productType);

		updateCoverBackground();
		layoutCoverMargins();
        updateBadgeType();

		if (initState) {
			setDefaultCoverImage(coverStyle.getDefaultCoverResourceId(getBadgeInfo()));
		} else {
			CoverRenderer.StackStyle coverShape = this.badgeInfo.getLayoutType() == ProductView2.ProductLayoutType.SHELF ? CoverRenderer.StackStyle.RECTANGLE : CoverRenderer.StackStyle.ROTATE;
            loadStackCover(coverCachePath, coverShape, stackBadgeInfo);
		}
	}

    public BadgeInfo getBadgeInfo() {
        return badgeInfo;
    }

	public TriBox getCheckboxView() {
		return checkbox;
	}

	/**
	 * Returns the fixed override when one is set and the style margin otherwise. Before any bind
	 * there is no style and no override, so it returns -1.
	 */
	public int getCoverMargin() {
		return (fixedCoverMargin<0 && (coverStyle != null)) ? coverStyle.getCoverMargin() : fixedCoverMargin;
	}

	/**
	 * Returns an empty string while the ribbon is hidden.
	 */
	public String getRibbonTagText() {
        return ribbonBadge != null && ribbonBadge.getVisibility() == View.VISIBLE ? ribbonBadge.getText().toString() : "";
    }

    /**
     * when we need to reuse view object, we need to clear image resources.
     */
    public void clearCover(){
        // The progress tag is cleared so the next update redraws even at the same percent.
        if(downloadProgress != null){
            downloadProgress.setImageBitmap(null);
            downloadProgress.setTag(null);
        }
        if(pendingTargets != null && !pendingTargets.isEmpty()){
            // Iterates over a copy of the keys because each entry is removed inside the loop,
            // which would otherwise throw ConcurrentModificationException.
            for(Object path : new ArrayList<Object>(pendingTargets.keySet())){
                CoverRenderer.removeTaskListener((String)path, (CoverRenderer.OnCoverReadyListener) pendingTargets.remove(path));
            }
        }
		// Needs the style set by an earlier bind or bindStack to find the default resource.
		setDefaultCoverImage(coverStyle.getDefaultCoverResourceId(getBadgeInfo()));
		coverLoader.release();
    }

	public String getDownloadStatusText(Product product) {
        // When a badge type exists, only the SDCARD icon counts as downloaded. Without one, the
        // product's own flag decides, so the product must be non-null in that case.
        return  getResources().getString(badgeType != null ? (badgeType == BadgeIcon.SDCARD ? R.string.downloaded : R.string.not_downloaded) : (product.isDownloaded() ? R.string.downloaded : R.string.not_downloaded));
    }

    public void refreshDownloadProgress() {
        if(badgeInfo.isDownloading()){
            // Draws 0% only when the checks in updateDownloadProgress pass; if 0 is already drawn,
            // no redraw happens.
            updateDownloadProgress(0,false,false);
        }
    }

	public void refreshActionBadge() {
		// Binds with the current badgeType as is; updateActionBadge is the variant that recomputes
		// it first.
		Product product = getValidProductForActionBadge();
		if (product == null) {
			return;
		}

		bindActionBadge(product);
	}
}
