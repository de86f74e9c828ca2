/*
 * An abstract ImageView that draws its bitmap through a matrix built from two parts: a base matrix
 * and a supplementary matrix. The base matrix holds the fit-to-view scale and offset, and it is
 * rebuilt on layout or when a new bitmap is set. The supplementary matrix holds the user's zoom
 * and pan. getImageViewMatrix composes the two into one shared display matrix, which is then
 * pushed to the view. Zoom methods scale the supplementary matrix around a point and compare it
 * against mMaxZoom, and center() then shifts the image so it leaves no gaps. A bitmap set before
 * the view has a width is kept in a runnable that onLayout runs once.
 */
package com.bn.nook.drpcommon.views;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.util.DrawMetrics;
import com.bn.nook.drpcommon.util.DrpLogger;

public abstract class ImageViewTouchBase extends ImageView {

	private final static String TAG = "AF/DRP/ImageViewTouchBase";

	/**
	 * mBaseMatrix holds the fit scale and offset written by setBaseMatrix; mSuppMatrix holds user
	 * zoom and pan, and identity means the plain fitted image.
	 */
	protected Matrix mBaseMatrix = new Matrix();
	protected Matrix mSuppMatrix = new Matrix();
	/**
	 * Reused by every getImageViewMatrix call, so a caller holding the returned matrix sees it
	 * overwritten by the next call.
	 */
	private Matrix mDisplayMatrix = new Matrix();
	protected Matrix mTransformMatrix = new Matrix();

	/**
	 * Scratch buffer for getValue, refilled on each call.
	 */
	private float[] mMatrixValues = new float[9];

	protected RotateBitmap mBitmapDisplayed = new RotateBitmap(null);

	protected boolean mPerformCentering = true;
	protected boolean mIsZooming;

	protected Paint mPaint = new Paint();

	protected int orientation = 0;
	
	protected int touchSlop;
	
	/**
	 * Set from each onLayout; they stay -1 until the first layout.
	 */
	int mThisWidth = -1, mThisHeight = -1;

	private boolean centerVertical = false;
	private boolean calcMaxZoom = false;

	private AsyncTask mZoomAnimation = null;

	private int contentWidth;

	private int contentHeight;

	protected int fullImageWidth;

	protected int fullImageHeight;

	/**
	 * Upper scale limit for the supplementary matrix, checked in zoomIn and zoomTo; it is 3 unless
	 * calcMaxZoom computes it in setBaseMatrix.
	 */
	protected float mMaxZoom;
	
	static final float sScaleRate = 1.5F;

	static final float sPanRate = 7.0F;
	
	private boolean loadScaledImages = false;
	
	protected int mLastXTouchPos;
	protected int mLastYTouchPos;
	
	protected boolean fullSize = false;

	public ImageViewTouchBase(DRPCommonActivity context) {
		super(context);
		init(context);
	}

	public ImageViewTouchBase(DRPCommonActivity context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	

	private void init(DRPCommonActivity context){
		
		contentWidth = context.getWindowManager().getDefaultDisplay().getWidth();
		contentHeight = context.getWindowManager().getDefaultDisplay().getHeight();
		
		setScaleType(ImageView.ScaleType.MATRIX);
		mPaint.setDither(true);
		mPaint.setFilterBitmap(true);
		touchSlop = ViewConfiguration.getTouchSlop();
		context.onImageViewAttached();
		// Setting this true lets setBaseMatrix scale a bitmap above 1 so that small bitmaps are
		// enlarged to fit.
		loadScaledImages = true;
	
	}

	/**
	 * Maps the point (point, 0) through m and returns the mapped x truncated to int.
	 */
	static int mapXPoint(Matrix m, int point) {
		float[] pts = new float[] { point, 0 };

		m.mapPoints(pts);
		return (int) pts[0];
	}
	
	/**
	 * Scales by the smaller of the two view/bitmap ratios so the whole bitmap fits. For example, a
	 * 600x1024 view and a 1200x1600 bitmap give 0.5 and 0.64, so the scale is 0.5. The image then
	 * spans 600x800, so x offset is 0, and y offset is (1024-800)/2=112 only when centerVertical
	 * is set.
	 */
	private void setBaseMatrix(RotateBitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();

		mTransformMatrix.reset();
		matrix.reset();

		float widthScale;
		float heightScale;

		if (loadScaledImages) {
			widthScale = (float) viewWidth / (float) bitmap.getWidth();
			heightScale = (float) viewHeight / (float) bitmap.getHeight();
		} else {
			// With this flag off, each ratio is capped at 1, so a bitmap smaller than the view
			// keeps its pixel size.
			widthScale = Math.min((float) viewWidth / (float) bitmap.getWidth(), 1.0f);
			heightScale = Math.min((float) viewHeight / (float) bitmap.getHeight(), 1.0f);
		}

		float scale = Math.min(widthScale, heightScale);
		
		// The density factor is densityDpi/240, raised to at least 1, multiplied by the inverse of
		// DrawMetrics.computeScale, and the result is capped at 2. For example, at 160 dpi the
		// factor is 1; if computeScale returned 0.5, the product would be 2 and the cap leaves 2.
		if (calcMaxZoom) {
			mMaxZoom = Math.min(2.0f, 
					Math.max(1.0f, getResources().getDisplayMetrics().densityDpi / 240.0f) * 
					(1.0f / DrawMetrics.computeScale(this.fullImageWidth, this.fullImageHeight, getWidth(), getHeight())));
			
			DrpLogger.debug(TAG, "setting mMaxZoom to " + mMaxZoom);
		} else {
			mMaxZoom = 3f;
		}

		// The order is rotation, then scale, then offset; mTransformMatrix receives the same scale
		// and offset but no rotation.
		matrix.postConcat(bitmap.getRotateMatrix());
		matrix.postScale(scale, scale);

		mTransformMatrix.postScale(scale, scale);

		if (centerVertical) {
			matrix.postTranslate((viewWidth - (scale * bitmap.getWidth())) / 2F, (viewHeight - (scale * bitmap.getHeight())) / 2F);
			mTransformMatrix.postTranslate((viewWidth - (scale * bitmap.getWidth())) / 2F, (viewHeight - (scale * bitmap.getHeight())) / 2F);
		} else {
			matrix.postTranslate((viewWidth - (scale * bitmap.getWidth())) / 2F, 0);
			mTransformMatrix.postTranslate((viewWidth - (scale * bitmap.getWidth())) / 2F, 0);
		}
	}

	/**
	 * scale is an absolute target for the supplementary matrix. Without animation, the matrix is
	 * multiplied by the ratio to the current scale: going from 1.5 to 3 posts a scale of 2 around
	 * (centerX, centerY).
	 */
	private void setImageMatrix(float scale, float centerX, float centerY, boolean animate) {
		float oldScale = getScale();
		
		if (animate) {
			// Cancels a running zoom animation so that two tasks do not both drive the matrix.
			if (mZoomAnimation != null && mZoomAnimation.getStatus() == AsyncTask.Status.RUNNING) {
				mZoomAnimation.cancel(true);
				mZoomAnimation = null;
			}
			mZoomAnimation = new ZoomAnimationTask(this, (byte) 0).execute(oldScale, scale, centerX, centerY);
		} else {
			float deltaScale = scale / oldScale;
			
			if (deltaScale > 1) {
				mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
			} else {
				mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
			}

			setImageMatrix(getImageViewMatrix());
			// Centering is skipped while the activity reports the zoom as locked, which leaves the
			// image where the zoom put it.
			if (!((DRPCommonActivity) getContext()).isZoomLocked()) {
				center(true, true, false);
			}
			
			onZoomComplete();
		}
	}

	protected static void translatePoint(Matrix matrix, float [] xy) {
		matrix.mapPoints(xy);
	}

	// Center as much as possible in one or both axis. Centering is defined as
	// follows. If the image is
	// scaled down below the view's dimensions then center it (literally). If
	// the image is scaled larger
	// than the view and is translated out of view then translate it back into
	// view (i.e. eliminate black bars).
	public void center(boolean horizontal, boolean vertical, boolean animate) {
		// The horizontal flag governs the vertical shift deltaY, and the vertical flag governs the
		// horizontal shift deltaX.
		if (!mPerformCentering) {
			return;
		}
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}

		Matrix m = getImageViewMatrix();

		float [] topLeft = new float [] { 0, 0 };
		float [] botRight = new float [] { mBitmapDisplayed.getBitmap().getWidth(), 
				mBitmapDisplayed.getBitmap().getHeight() };

		// Maps the unrotated bitmap corners to view coordinates to get the drawn bounds.
		m.mapPoints(topLeft);
		m.mapPoints(botRight);
		
		float height = botRight[1] - topLeft[1];
		float width = botRight[0] - topLeft[0];

		float deltaX = 0, deltaY = 0;

		if (horizontal) {
			int viewHeight = getHeight();
			// A short image is centred when centerVertical is set, and pinned to the top
			// otherwise. For example, with a view height of 1000, an image height of 800 and a top
			// at 50, centring gives deltaY=100-50=50, while pinning gives -50.
			if (centerVertical) {
				if (height < viewHeight) {
					deltaY = (viewHeight - height) / 2 - topLeft[1];
				} else if (topLeft[1] > 0) {
					deltaY = -topLeft[1];
				} else if (botRight[1] < viewHeight) {
					deltaY = getHeight() - botRight[1];
				}
			} else {
				if (height < viewHeight) {
					deltaY = 0 - topLeft[1];
				} else if (topLeft[1] > 0) {
					deltaY = -topLeft[1];
				} else if (botRight[1] < viewHeight) {
					deltaY = getHeight() - botRight[1];
				}
			}
		}

		if (vertical) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = (viewWidth - width) / 2 - topLeft[0];
			} else if (topLeft[0] > 0) {
				deltaX = -topLeft[0];
			} else if (botRight[0] < viewWidth) {
				deltaX = viewWidth - botRight[0];
			}
		}

		postTranslate(deltaX, deltaY);

		// The matrix has already moved, so the animation runs from minus the delta back to 0, and
		// the image appears to slide from its old spot over 500 ms.
		if (animate) {
			Animation shiftAnim = new TranslateAnimation(-deltaX, 0, -deltaY, 0);

			shiftAnim.setStartTime(SystemClock.elapsedRealtime());
			shiftAnim.setDuration(500);

			this.setAnimation(shiftAnim);
		}

		setImageMatrix(getImageViewMatrix());
	}

	public void clear() {
		// A fresh wrapper is installed before recycleBitmaps, so the null bitmap is written into
		// the new wrapper.
		this.mBitmapDisplayed = new RotateBitmap(null);

		recycleBitmaps();

	}

	protected boolean doesScrolling() {
		return true;
	}

	public void dump() {
	}

	public void getCurrentZoomCenter(float[] xy) {
		xy[0] = mZoomX;
		xy[1] = mZoomY;
	}

	public int getImageHeight() {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		return bitmap == null ? 0 : bitmap.getHeight();
	}

	protected Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	public int getImageWidth() {
		Bitmap bitmap = mBitmapDisplayed.getBitmap();
		return bitmap == null ? 0 : bitmap.getWidth();
	}

	public float getSavedZoom() {
		return mSavedZoom;
	}

	/**
	 * Reads only the x scale of the supplementary matrix, so the result is zoom relative to the
	 * fitted size, where 1 means fitted.
	 */
	public float getScale() {
		return getScale(mSuppMatrix);
	}

	protected float getScale(Matrix matrix) {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	/**
	 * Returns a new Matrix each call, so the caller may modify it without affecting the view.
	 */
	public Matrix getTransformMatrix() {
		Matrix current = new Matrix();

		current.set(mTransformMatrix);
		current.postConcat(mSuppMatrix);
		return current;
	}

	protected float getTranslateX() {
		return getValue(mSuppMatrix, Matrix.MTRANS_X);
	}

	protected float getTranslateY() {
		return getValue(mSuppMatrix, Matrix.MTRANS_Y);
	}

	protected float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	public boolean isCalcMaxZoom() {
		return calcMaxZoom;
	}

	public boolean isCenterVertical() {
		return centerVertical;
	}

	public boolean isZooming() {
		return mIsZooming;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        
        mThisWidth = right - left;
        mThisHeight = bottom - top;
        // The deferred runnable is cleared before it runs, so it runs once. The base matrix is
        // then rebuilt for the new size while the user's zoom and pan are kept.
        Runnable r = mOnLayoutRunnable;
        if (r != null) {
        	mOnLayoutRunnable = null;
            r.run();
        }
        
        if (mBitmapDisplayed.getBitmap() != null) {
            setBaseMatrix(mBitmapDisplayed, mBaseMatrix);
            setImageMatrix(getImageViewMatrix());
        }
    }

	protected void onZoom() {
		mIsZooming = true;
	}

	protected void onZoomComplete() {
		mIsZooming = false;
	}

	/**
	 * Pans without clamping or recentering, so the image can move past its edges.
	 */
	public void panBy(float dx, float dy) {
		postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	protected void postTranslate(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
	}

	protected float mZoomY = 0f;
	protected float mZoomX = 0f;
	protected float mSavedZoom = 1f;
	protected float currentZoom = 1f;
	protected Handler mHandler = new Handler();
	// Deferred bitmap setup, run once the view has been laid out
	private Runnable mOnLayoutRunnable = null;
	
	public void recycleBitmaps() {
		setTouchImageBitmap((RotateBitmap) null);
	}

	public void resetImageMatrix() {
		mSuppMatrix.reset();
		
		setImageMatrix(getImageViewMatrix());
	}

	protected void resetSuppMatrix() {
		mSuppMatrix.reset();
	}

	public void saveCurrentZoom() {
		mSavedZoom = getScale();
	}

	/**
	 * Turning the flag off restores the limit of 3 at once; turning it on takes effect at the next
	 * setBaseMatrix.
	 */
	public void setCalcMaxZoom(boolean calcMaxZoom) {
		this.calcMaxZoom = calcMaxZoom;
		
		if (!this.calcMaxZoom) {
			mMaxZoom = 3f;
		}
	}

	public void setCenterVertical(boolean aCenterVertical) {
		centerVertical = aCenterVertical;
	}

	protected void setCurrentZoomCenter(float x, float y) {
		mZoomX = x;
		mZoomY = y;
	}

	public void setFullImageSize(int width, int height) {
		this.fullImageWidth = width;
		this.fullImageHeight = height;
	}

	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		setImageBitmapResetBase(new RotateBitmap(bitmap), resetSupp);
	}

	public void setImageBitmapResetBase(final RotateBitmap bitmap, final boolean resetSupp) {
		
		int width = getWidth();
		int height = getHeight();

		// A width of 0 means the view is not laid out yet, so the setup is deferred to onLayout; a
		// later call before layout replaces the earlier runnable. resetSupp true discards the
		// previous zoom and pan.
		if (width > 0) {
			if (bitmap != null) {
				setBaseMatrix(bitmap, mBaseMatrix);
				setTouchImageBitmap(bitmap);
			} else {
				mBaseMatrix.reset();
				setTouchImageBitmap((RotateBitmap) null);
			}
			if (resetSupp) {
				resetSuppMatrix();
			}
			setImageMatrix(getImageViewMatrix());
		} else {
			mOnLayoutRunnable = new LayoutRunnable(this, bitmap, resetSupp);
		}
	}

	public void setOrientation(int orient) {
		orientation = orient;
	}

	public void setPerformCentering(boolean perform) {
		mPerformCentering = perform;
	}

	/**
	 * This overload replaces mBitmapDisplayed with a new wrapper, while the RotateBitmap overload
	 * updates the existing wrapper in place.
	 */
	public void setTouchImageBitmap(Bitmap bitmap) {

		super.setImageBitmap(bitmap);
		Drawable d = getDrawable();

		if (d != null) {
			d.setDither(true);
		}
		mBitmapDisplayed = new RotateBitmap(bitmap);
	}

	public void setTouchImageBitmap(RotateBitmap bitmap) {
		Bitmap source = bitmap == null ? null : bitmap.getBitmap();
		super.setImageBitmap(source);
		Drawable d = getDrawable();
		if (d != null) {
			d.setDither(true);
		}
		if (mBitmapDisplayed == null) {
			return;
		}
		mBitmapDisplayed.setBitmap(source);
		if (bitmap != null) {
			mBitmapDisplayed.setRotation(bitmap.getRotation());
		}
	}

	public void toggleZoom(float x, float y) {
	}

	public void translateViewToImagePoint(float[] xy) {
		getImageViewMatrix().mapPoints(xy);
	}

	protected void zoomIn() {
		zoomIn(sScaleRate);
	}

	protected void zoomIn(float rate) {
		// The limit is checked only before a step, so a step from below it can pass it: for
		// example, 2.5 times 1.5 gives 3.75 against a limit of 3.
		if (getScale() >= mMaxZoom) {
			return; // Don't let the user zoom into the molecular level.
		}
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}

		onZoom();
		float width = getWidth(), height = getHeight();

		mSuppMatrix.postScale(rate, rate, width / 2F, height / 2F);
		setImageMatrix(getImageViewMatrix());
		onZoomComplete();
	}
	
	protected void zoomOut() {
		zoomOut(sScaleRate);
	}

	protected void zoomOut(float rate) {
		if (mBitmapDisplayed.getBitmap() == null) {
			return;
		}

		onZoom();
		float width = getWidth(), height = getHeight();

		// Check against one step out at the requested rate
		Matrix scale = new Matrix(mSuppMatrix);
		scale.postScale(1F/rate, 1F/rate, width / 2F, height / 2F);
		float outScale = getScale(scale);
		if (outScale < 1F) {
			mSuppMatrix.setScale(1F, 1F, width / 2F, height / 2F);
		} else {
			mSuppMatrix.postScale(1F/rate, 1F/rate, width / 2F, height / 2F);
		}

		setImageMatrix(getImageViewMatrix());

		// Recentres after zooming out to close any gaps that the shrink opened.
		center(true, true, false);
		onZoomComplete();
	}

	protected void zoomTo(float scale, float centerX, float centerY, float durationMs, boolean zoomOut) {
		// The scale changes linearly per millisecond; going from 1 to 2 over 200 ms gives 0.005
		// per ms, timed by the wall clock.
		float incrementPerMs = (scale - getScale()) / durationMs;
		float oldScale = getScale();
		long startTime = System.currentTimeMillis();

		mHandler.post(new ZoomStepRunnable(this, durationMs, startTime, oldScale, incrementPerMs, centerX, centerY, zoomOut));
	}

	protected void zoomTo(float scale, boolean recalculate) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F, recalculate);
	}

	protected void zoomTo(float scale, float centerX, float centerY, boolean recalculate) {
		onZoom();

		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		}

		// recalculate is passed on as the animate flag of setImageMatrix.
		setImageMatrix(scale, centerX, centerY, recalculate);
	}
}
