/*
 * Displays an image whose measured size keeps the drawable's aspect ratio, padding included, and
 * is then multiplied by a scale factor. It also paints a shadow, stack or frame decoration
 * underneath the image. setScale starts a new measure pass, while setShadowType only asks for a
 * redraw. onDraw paints the decoration first, so the bitmap is drawn over it. Every constructor
 * stores the BadgeResources instance in a static field shared by all instances, and the decoration
 * bitmaps and nine-patches come from it.
 */
package com.lorvoro.productview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ProportionalScalingImageView extends ImageView {
	
	/**
	 * Multiplies both measured dimensions after the aspect fit; 1.0 leaves the fitted size
	 * unchanged.
	 */
	private float mScale = 1.0f;
	/**
	 * Reused by drawShadow for the shadow bounds and the nine-patch padding, so drawing allocates
	 * no Rect.
	 */
	private final Rect mTempDrawingRect;
	/**
	 * Selects the decoration in drawShadow: 2 is the oval bottom shadow, 1 and 3 to 6 are
	 * nine-patches, and any other value, including the default 0, draws nothing.
	 */
	private int mShadowType;
	
	private static BadgeResources sBadgeRes;

	public ProportionalScalingImageView(Context context) {
		super(context);
		sBadgeRes = BadgeResources.getInstance(getContext());
		mTempDrawingRect = new Rect();
	}
	public ProportionalScalingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		sBadgeRes = BadgeResources.getInstance(getContext());
		mTempDrawingRect = new Rect();
	}
	public ProportionalScalingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		sBadgeRes = BadgeResources.getInstance(getContext());
		mTempDrawingRect = new Rect();
	}

	public void setScale(float scale) {
		if( mScale != scale ) {
			mScale = scale;
			requestLayout();
		}
	}

	public void setShadowType(int shadowType) {
		if( mShadowType != shadowType) {
			mShadowType = shadowType;
			invalidate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		Drawable d = getDrawable();
		if( d != null ) {
			int dw = d.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
			int dh = d.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();
			// The ratio is height over width of the drawable plus padding, and whichever measured
			// dimension is too large for it is shrunk. Example: a 100x150 drawable without padding
			// gives 1.5; measured 300x300 gives 300*1.5 = 450 > 300, so the width becomes 300/1.5
			// = 200, and with mScale 1.0 the view measures 200x300.
			float ratio = (float) dh / dw;
			int mw = getMeasuredWidth();
			int mh = getMeasuredHeight();
			if (mw * ratio > mh ) {
				mw = (int) (mh / ratio );
			}
			else if( mh / ratio > mw ) {
				mh = (int) (mw * ratio);
			}
			setMeasuredDimension( (int) (mw *mScale), (int) (mh *mScale));
		}
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// The decoration is drawn before the image, so the image covers the part where they
		// overlap.
		drawShadow(canvas);
		super.onDraw(canvas);
	}

	private void drawShadow(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			final int drawableLeft = getPaddingLeft();
			final int drawableTop = getPaddingTop();
			final int drawableRight = getWidth() - getPaddingRight();
			final int drawableBottom = getHeight() - getPaddingBottom();

			if (mShadowType == 2) {
				// oval shadow centered on the bottom edge, somewhat wider than the image
				int shadowHeight = sBadgeRes.mShadowBitmap.getHeight();
				int drawableWidth = drawableRight - drawableLeft;
				// Capped at the view width. Example: a drawable area 200 wide in a 220 wide view
				// gives min(250, 220) = 220, so the shadow reaches 10 pixels past each side. It
				// straddles the bottom edge, half its height above and half below.
				int shadowWidth = Math.min( (int) ((float)drawableWidth * 1.25f), getWidth());
				int outboundShadow = (shadowWidth - drawableWidth)/2;
				mTempDrawingRect.set(drawableLeft - outboundShadow, drawableBottom - shadowHeight/2, drawableRight + outboundShadow, drawableBottom + shadowHeight/2);
				canvas.drawBitmap(sBadgeRes.mShadowBitmap, null, mTempDrawingRect, null);
			} else {
				NinePatchDrawable ninePatch;
				switch( mShadowType ) {
				case 1:  ninePatch = sBadgeRes.mDropShadowBoxNinePatch;     break;
				case 3:  ninePatch = sBadgeRes.mStackNinePatch;         break;
				case 4:  ninePatch = sBadgeRes.mBorderNinePatch;        break;
				case 5:  ninePatch = sBadgeRes.mGrayFrameNinePatch;     break;
				case 6:  ninePatch = sBadgeRes.mLargeGrayFrameNinePatch; break;
				default:
					ninePatch = null;
				}
				if( ninePatch != null ) {
					// expand the nine-patch by its padding so the frame surrounds the image
					ninePatch.getPadding(mTempDrawingRect);
					// After getPadding the Rect holds the padding, not bounds. Pushing each side
					// out by that padding makes the nine-patch's content area match the padded
					// image area.
					ninePatch.setBounds(drawableLeft - mTempDrawingRect.left,
							drawableTop -  mTempDrawingRect.top,
							drawableRight + mTempDrawingRect.right,
							drawableBottom + mTempDrawingRect.bottom);
					ninePatch.draw(canvas);
				}
			}
		}
	}
}
