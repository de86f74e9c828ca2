/*
 * A touch image view that zooms and pans a bitmap and swaps between a low-resolution and a
 * full-resolution bitmap when a zoom request goes past either limit. Zoom requests go through
 * setCurrentZoom, which clamps them to between 1 and the maximum zoom, tracks the zoom center and
 * calls zoomTo. Drag scrolls go through onScroll, which pans only while the bitmap edge in that
 * direction still extends past the view. The zoom value, center, matrix and fullSize flag live in
 * the base class and are shared by these paths. A full-size load needs setPosition and
 * setTouchImageBitmap to have supplied a position and the two paths first.
 */
package com.bn.nook.drpcommon.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.loading.ImageLoadRequest;
import com.bn.nook.drpcommon.util.DrawMetrics;
import com.bn.nook.drpcommon.util.DrpLogger;

import java.util.HashMap;

public class ImageViewTouch extends ImageViewTouchBase
  implements GestureDetector.OnGestureListener
{
  /**
   * The lowest zoom; setCurrentZoom uses the same 1.0 bound as a literal.
   */
  public static final float MIN_SCALE = 1.0F;

  @SuppressWarnings("unused")
  private static final String TAG = "AF/DRP/ImageViewTouch";
  private static final boolean sUseBounce = false;
  /**
   * When true, a vertical scroll that reaches the top or bottom edge is still reported as handled.
   */
  private boolean alwaysHandleVerticalScroll;
  private DRPCommonActivity context;
  HashMap bitmapCache = null;
  /**
   * Set by onDraw when drawing throws and cleared by the next successful draw; read through
   * drawingError().
   */
  private boolean mDrawingError = false;
  /**
   * Paths passed to ImageLoadRequest when the full-size image is loaded; both are set by
   * setTouchImageBitmap.
   */
  private String path1;
  private String path2;
  /**
   * Image index; it stays -1 until setPosition is called, and loadFullSizeImage does nothing while
   * it is negative.
   */
  int position = -1;
  /**
   * One-shot flag: the next in-range zoom change in setCurrentZoom takes its focus point as the
   * new center and then clears the flag.
   */
  private boolean mSaveCurrZoomCenter = false;
  /**
   * The other bitmap of the low/full-resolution pair; each swap puts the bitmap being replaced
   * here so the next swap can restore it.
   */
  protected Bitmap toggledBitmap = null;

  public ImageViewTouch(DRPCommonActivity paramDRPCommonActivity)
  {
    super(paramDRPCommonActivity);
    this.context = paramDRPCommonActivity;
  }

  public ImageViewTouch(DRPCommonActivity paramDRPCommonActivity, AttributeSet paramAttributeSet)
  {
    super(paramDRPCommonActivity, paramAttributeSet);
    this.context = paramDRPCommonActivity;
  }

  /**
   * Snapshots the current supplementary matrix values, marks the view as zooming and posts a
   * ZoomAnimation. The animation receives the start time, duration, interpolator, target zoom,
   * starting scale, the offset between the two points, the snapshot, the first point and the
   * completion runnable.
   */
  private void renderPanZoom(float paramFloat1, float paramFloat2, float paramFloat3, float paramFloat4, float paramFloat5, float paramFloat6, Runnable paramRunnable, long paramLong)
  {
    AccelerateDecelerateInterpolator localAccelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    long l = System.currentTimeMillis();
    float[] arrayOfFloat = new float[9];
    this.mSuppMatrix.getValues(arrayOfFloat);
    this.mIsZooming = true;
    ImageViewTouch localImageViewTouch = this;
    long l1 = l;
    float f1 = paramFloat5 - paramFloat3;
    float f2 = paramFloat6 - paramFloat4;
    float f3 = paramFloat1;
    float f4 = paramFloat2;
    float f5 = paramFloat3;
    float f6 = paramFloat4;
    Runnable localRunnable = paramRunnable;
    ZoomAnimation localZoomAnimation = new ZoomAnimation(localImageViewTouch, l1, paramLong, localAccelerateDecelerateInterpolator, f4, f3, f1, f2, arrayOfFloat, f5, f6, localRunnable);
    post(localZoomAnimation);
  }

  public boolean drawingError()
  {
    return this.mDrawingError;
  }

  public void finishZooming()
  {
    loadFullSizeImage();
  }

  public Bitmap getBitmapDisplayed()
  {
    return this.mBitmapDisplayed.getBitmap();
  }

  public float getCurrentZoom()
  {
    return this.currentZoom;
  }

  public int getPosition()
  {
    return this.position;
  }

  public void initialize()
  {
  }

  public void loadFullSizeImage()
  {
    // There is nothing to load without a position, and nothing more to load once the full-size
    // bitmap is shown.
    if ((this.position < 0) || (this.fullSize))
      return;
    ImageLoadRequest localImageLoadRequest = new ImageLoadRequest(this.path1, this.path2, this.position);
    // The activity carries out the request, and the result is delivered to a FullSizeLoadListener
    // created for this view.
    FullSizeLoadListener localFullSizeLoadListener = new FullSizeLoadListener(this);
    localImageLoadRequest.setListener(localFullSizeLoadListener);
    this.context.submitImageLoadRequest(localImageLoadRequest);
  }

  @Override
  public boolean onDown(MotionEvent paramMotionEvent)
  {
    return false;
  }

  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    // Any Throwable from drawing is caught and logged, and the error flag is set; the view size is
    // passed to DrawMetrics only after a successful draw.
    try
    {
      super.onDraw(paramCanvas);
      DrawMetrics.updateSize(getWidth(), getHeight());
      this.mDrawingError = false;
      return;
    }
    catch (Throwable localThrowable)
    {
      String str = "Drawing error at pos " + this.position;
      DrpLogger.log("AF/DRP/ImageViewTouch", str, localThrowable);
      this.mDrawingError = true;
    }
  }

  @Override
  public boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent paramMotionEvent)
  {
  }

  /**
   * Pans by a fixed pixel step unless scrolling is locked without an override, or the bitmap edge
   * on that side already lies within the view. For example, with the bitmap spanning x 0 to 1600
   * in an 800-wide view whose left is 0, dx -10 pans (1600 > 800), while dx +10 is refused (0 >=
   * 0).
   */
  public boolean onScroll(int paramInt1, int paramInt2)
  {
    boolean bool;
    DRPCommonActivity localDRPCommonActivity = (DRPCommonActivity)getContext();
    if ((localDRPCommonActivity.isScrollLocked()) && (!localDRPCommonActivity.isScrollOverrideActive()))
    {
      bool = false;
    }
    else
    {
      // Maps the bitmap's top-left and bottom-right corners into view coordinates through the
      // image view matrix, so they can be compared with the view bounds.
      Matrix localMatrix = getImageViewMatrix();
      float[] arrayOfFloat2 = { 0.0F, 0.0F };
      float[] arrayOfFloat4 = { this.mBitmapDisplayed.getWidth(), this.mBitmapDisplayed.getHeight() };
      translatePoint(localMatrix, arrayOfFloat2);
      translatePoint(localMatrix, arrayOfFloat4);
      int i4 = getWidth();
      int i5 = getLeft();
      if ((paramInt1 < 0) && (arrayOfFloat4[0] <= i4))
      {
        bool = false;
      }
      else if ((paramInt1 > 0) && (arrayOfFloat2[0] >= i5))
      {
        bool = false;
      }
      else if ((paramInt2 > 0) && (arrayOfFloat2[1] >= getTop()))
      {
        bool = false;
      }
      else if ((paramInt2 < 0) && (arrayOfFloat4[1] <= getBottom()))
      {
        bool = false;
      }
      else
      {
        // The zoom center moves by the same step, so later zooms stay on the panned area.
        float f3 = this.mZoomX + paramInt1;
        float f4 = this.mZoomY + paramInt2;
        setCurrentZoomCenter(f3, f4);
        float f5 = paramInt1;
        float f6 = paramInt2;
        panBy(f5, f6);
        center(true, true, false);
        bool = true;
      }
    }
    return bool;
  }

  /**
   * GestureDetector gives distanceX and distanceY as the previous position minus the current one,
   * the opposite of the finger's movement, which is why panBy below receives the negated values.
   */
  @Override
  public boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
    boolean bool;
    DrpLogger.log("DRPGesture", "ImageViewTouch.onScroll(e1, e2, distanceX, distanceY)");
    DRPCommonActivity localDRPCommonActivity = (DRPCommonActivity)getContext();
    if ((localDRPCommonActivity.isScrollLocked()) && (!localDRPCommonActivity.isScrollOverrideActive()))
    {
      bool = false;
    }
    else if (this.currentZoom == 1.0F)
    {
      bool = false;
    }
    else if (this.mBitmapDisplayed.getBitmap() == null)
    {
      bool = false;
    }
    else
    {
      Matrix localMatrix = getTransformMatrix();
      float[] arrayOfFloat1 = new float[2];
      arrayOfFloat1[0] = 0.0F;
      arrayOfFloat1[1] = 0.0F;
      float[] arrayOfFloat2 = new float[2];
      int i = this.mBitmapDisplayed.getWidth();
      arrayOfFloat2[0] = i;
      int k = this.mBitmapDisplayed.getHeight();
      arrayOfFloat2[1] = k;
      translatePoint(localMatrix, arrayOfFloat1);
      translatePoint(localMatrix, arrayOfFloat2);
      int m = getWidth();
      int n = getLeft();
      // Reaching a vertical edge returns alwaysHandleVerticalScroll instead of false, so a caller
      // can keep the event even with no room left.
      if ((paramFloat2 < 0.0F) && (arrayOfFloat1[1] >= getTop()))
      {
        float f1 = arrayOfFloat1[1];
        String str1 = "onScroll()  scrolling up, no more to scroll " + f1 + ":" + getTop() + " " + this;
        DrpLogger.log("ImageViewTouch", str1);
        bool = this.alwaysHandleVerticalScroll;
      }
      else if ((paramFloat2 > 0.0F) && (arrayOfFloat2[1] <= getBottom()))
      {
        float f2 = arrayOfFloat2[1];
        String str2 = "onScroll()  scrolling down, no more to scroll " + f2 + ":" + getBottom() + " " + this;
        DrpLogger.log("ImageViewTouch", str2);
        bool = this.alwaysHandleVerticalScroll;
      }
      else if ((paramFloat2 < this.touchSlop) && (paramFloat1 > 0.0F) && (arrayOfFloat2[0] <= m))
      {
        float f3 = arrayOfFloat2[0];
        String str3 = "onScroll()  scrolling right, no more to scroll " + f3 + ":" + m + " " + this;
        DrpLogger.log("ImageViewTouch", str3);
        bool = false;
      }
      else if ((paramFloat2 < this.touchSlop) && (paramFloat1 < 0.0F) && (arrayOfFloat1[0] >= n))
      {
        float f4 = arrayOfFloat1[0];
        String str4 = "onScroll()  scrolling left, no more to scroll " + f4 + ":" + n + " " + this;
        DrpLogger.log("ImageViewTouch", str4);
        bool = false;
      }
      else
      {
        // The center shifts by the scroll distance while the image pans the opposite way; for
        // example, distanceX 20 moves mZoomX by +20 and pans by -20.
        float f5 = this.mZoomX + paramFloat1;
        float f6 = this.mZoomY + paramFloat2;
        setCurrentZoomCenter(f5, f6);
        float f7 = -paramFloat1;
        float f8 = -paramFloat2;
        panBy(f7, f8);
        center(true, true, false);
        bool = true;
      }
    }
    return bool;
  }

  @Override
  public void onShowPress(MotionEvent paramMotionEvent)
  {
  }

  @Override
  public boolean onSingleTapUp(MotionEvent paramMotionEvent)
  {
    return false;
  }

  /**
   * Sets the target zoom, takes the zoom center from the second point less the current
   * translation, and runs both points through translatePoint with the supplementary matrix. It
   * then animates the change or applies it at once.
   */
  public void panAndZoom(float paramFloat, float[] paramArrayOfFloat1, float[] paramArrayOfFloat2, boolean paramBoolean, Runnable paramRunnable, long paramLong)
  {
    this.currentZoom = paramFloat;
    float f1 = paramArrayOfFloat2[0] - getTranslateX();
    float f2 = paramArrayOfFloat2[1] - getTranslateY();
    setCurrentZoomCenter(f1, f2);
    Matrix localMatrix = this.mSuppMatrix;
    translatePoint(localMatrix, paramArrayOfFloat1);
    Matrix localMatrix1 = this.mSuppMatrix;
    translatePoint(localMatrix1, paramArrayOfFloat2);
    float f3 = getScale();
    if (paramBoolean)
    {
      renderPanZoom(f3, paramFloat, paramArrayOfFloat1[0], paramArrayOfFloat1[1], paramArrayOfFloat2[0], paramArrayOfFloat2[1], paramRunnable, paramLong);
    }
    else
    {
      // The immediate path scales by the ratio of target to current scale about the second point,
      // then translates by the negated offset from the first point to the second. For example,
      // scale 2 with target 4 scales by 2, and points (100,100) and (300,200) translate by
      // (-200,-100). The runnable is posted only after the new matrix is set.
      float f4 = paramFloat / f3;
      float f5 = paramArrayOfFloat2[0] - paramArrayOfFloat1[0];
      float f6 = paramArrayOfFloat2[1] - paramArrayOfFloat1[1];
      float f7 = paramArrayOfFloat2[0];
      float f8 = paramArrayOfFloat2[1];
      this.mSuppMatrix.postScale(f4, f4, f7, f8);
      float f9 = -f5;
      float f10 = -f6;
      this.mSuppMatrix.postTranslate(f9, f10);
      Matrix localMatrix2 = getImageViewMatrix();
      setImageMatrix(localMatrix2);
      if (paramRunnable != null)
        post(paramRunnable);
    }
  }

  protected void postTranslate(float paramFloat1, float paramFloat2, boolean paramBoolean)
  {
    // After the base translation only center(true, false, false) runs, since sUseBounce is a
    // constant false.
    super.postTranslate(paramFloat1, paramFloat2);
    boolean bool1 = true;
    boolean bool2 = false;
    boolean bool3 = sUseBounce;
    center(bool1, bool2, bool3);
  }

  /**
   * Swaps back to the low-resolution bitmap without changing the zoom: fullSize becomes false and
   * the full-size bitmap moves into toggledBitmap for a later swap. Nothing happens unless a
   * full-size bitmap is shown and another bitmap is held.
   */
  public void resetToImageBase()
  {
    if ((this.fullSize) && (this.toggledBitmap != null))
    {
      Bitmap localBitmap1 = getBitmapDisplayed();
      this.fullSize = !this.fullSize;
      String str = "setCurrentZoom() toggle to image (low res): " + this.toggledBitmap + " fullSize :" + this.fullSize;
      DrpLogger.log("AF/DRP/ImageViewTouch", str);
      Bitmap localBitmap2 = this.toggledBitmap;
      setImageBitmapResetBase(localBitmap2, false);
      this.toggledBitmap = localBitmap1;
    }
  }

  public void setAlwayHandleVerticalScroll(boolean paramBoolean)
  {
    this.alwaysHandleVerticalScroll = paramBoolean;
  }

  public void setBitmapCache(HashMap paramHashMap)
  {
    this.bitmapCache = paramHashMap;
  }

  /**
   * Sets the zoom value only; no zoomTo or redraw follows.
   */
  public void setCurrentZoom(float paramFloat)
  {
    this.currentZoom = paramFloat;
  }

  /**
   * Applies a zoom request at focus point (x, y), animated when the flag is set. It returns true
   * only when the request lies within 1 to mMaxZoom; requests outside that range are clamped and
   * return false.
   */
  public boolean setCurrentZoom(float paramFloat1, float paramFloat2, float paramFloat3, boolean paramBoolean)
  {
    boolean bool1 = true;
    boolean bool2 = false;
    // Below 1: if the zoom is already 1, the view re-zooms at the stored center; otherwise the
    // zoom is clamped to 1, and the non-animated path swaps to the low-resolution bitmap instead
    // of calling zoomTo.
    if (paramFloat1 < 1.0F)
    {
      if (this.currentZoom == 1.0F)
      {
        zoomTo(this.currentZoom, this.mZoomX, this.mZoomY, paramBoolean);
      }
      else
      {
        this.currentZoom = 1.0F;
        if (paramBoolean)
        {
          zoomTo(this.currentZoom, paramFloat2, paramFloat3, paramBoolean);
        }
        else if ((this.fullSize) && (this.toggledBitmap != null))
        {
          Bitmap localBitmap1 = getBitmapDisplayed();
          boolean bool5 = this.fullSize ? false : bool1;
          this.fullSize = bool5;
          String str = "setCurrentZoom() toggle to image (low res): " + this.toggledBitmap + " fullSize :" + this.fullSize;
          DrpLogger.log("AF/DRP/ImageViewTouch", str);
          Bitmap localBitmap2 = this.toggledBitmap;
          setImageBitmapResetBase(localBitmap2, false);
          this.toggledBitmap = localBitmap1;
        }
      }
    }
    else
    {
      // mMaxZoom is first raised to mSavedZoom if that is larger, so a saved zoom above the limit
      // stays reachable.
      float f1 = this.mSavedZoom;
      float f2 = this.mMaxZoom;
      if (f1 > f2)
        this.mMaxZoom = this.mSavedZoom;
      float f4 = this.mMaxZoom;
      // Above the maximum, the zoom is clamped. The animated path zooms at the focus point, while
      // the non-animated path swaps to the held full-resolution bitmap or, if none is held,
      // requests it.
      if (paramFloat1 > f4)
      {
        if (this.currentZoom == this.mMaxZoom)
        {
          zoomTo(this.currentZoom, this.mZoomX, this.mZoomY, paramBoolean);
        }
        else
        {
          float f5 = this.mMaxZoom;
          this.currentZoom = f5;
          if (paramBoolean)
          {
            zoomTo(this.currentZoom, paramFloat2, paramFloat3, paramBoolean);
          }
          else if (!this.fullSize)
          {
            if (this.toggledBitmap != null)
            {
              Bitmap localBitmap3 = getBitmapDisplayed();
              boolean bool6 = this.fullSize ? false : bool1;
              this.fullSize = bool6;
              String str2 = "setCurrentZoom() toggle to image (hi res) : " + this.toggledBitmap + " fullSize :" + this.fullSize;
              DrpLogger.log("AF/DRP/ImageViewTouch", str2);
              Bitmap localBitmap4 = this.toggledBitmap;
              setImageBitmapResetBase(localBitmap4, false);
              this.toggledBitmap = localBitmap3;
            }
            else
            {
              String str3 = "setCurrentZoom() loadFullSizeImage call";
              DrpLogger.log("AF/DRP/ImageViewTouch", str3);
              loadFullSizeImage();
            }
          }
        }
      }
      else
      {
        // Within range and different from the current zoom, the focus point becomes the center
        // only when zooming starts from about 1 or when the one-shot flag is set.
        float f6 = this.currentZoom;
        if (f6 != paramFloat1)
        {
          float f7 = this.currentZoom - 1.0F;
          // Treat a zoom within 0.001 of 1 as not zoomed in: take the new center.
          if (f7 <= 0.001F)
          {
            setCurrentZoomCenter(paramFloat2, paramFloat3);
          }
          else if (this.mSaveCurrZoomCenter)
          {
            setCurrentZoomCenter(paramFloat2, paramFloat3);
            this.mSaveCurrZoomCenter = false;
          }
          float f9 = this.currentZoom;
          this.currentZoom = paramFloat1;
          // When the old zoom is above 1 and not above the maximum, the stored center is kept. For
          // example, at 2 with a maximum of 4, a request for 3 zooms around mZoomX/mZoomY, while
          // from 1 a request for 1.5 zooms around the focus point.
          if ((f9 <= this.mMaxZoom) && (f9 > 1.0F))
          {
            this.currentZoom = paramFloat1;
            float f10 = this.currentZoom;
            float f11 = this.mZoomX;
            float f12 = this.mZoomY;
            zoomTo(f10, f11, f12, paramBoolean);
          }
          else
          {
            this.currentZoom = paramFloat1;
            float f13 = this.currentZoom;
            zoomTo(f13, paramFloat2, paramFloat3, paramBoolean);
          }
        }
        // Returns true for any in-range request, even when the zoom did not change.
        bool2 = true;
      }
    }
    return bool2;
  }

  /**
   * Clamps the same way but without a focus point or bitmap swap; it returns true only for a
   * request within 1 to mMaxZoom.
   */
  public boolean setCurrentZoom(float paramFloat, boolean paramBoolean)
  {
    boolean bool = false;
    if (paramFloat < 1.0F)
    {
      this.currentZoom = 1.0F;
      zoomTo(this.currentZoom, paramBoolean);
    }
    else if (paramFloat > this.mMaxZoom)
    {
      float f3 = this.mMaxZoom;
      this.currentZoom = f3;
      zoomTo(this.currentZoom, paramBoolean);
    }
    else
    {
      float f4 = this.currentZoom;
      if (f4 != paramFloat)
      {
        this.currentZoom = paramFloat;
        zoomTo(paramFloat, paramBoolean);
      }
      bool = true;
    }
    return bool;
  }

  @Override
  public boolean setFrame(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    return super.setFrame(paramInt1, paramInt2, paramInt3, paramInt4);
  }

  public void setPosition(int paramInt)
  {
    this.position = paramInt;
  }

  public void setSaveCurrZoomCenter(boolean paramBoolean)
  {
    this.mSaveCurrZoomCenter = paramBoolean;
  }

  /**
   * Records the paths and whether this bitmap is already full size; loadFullSizeImage checks both
   * before loading.
   */
  public void setTouchImageBitmap(Bitmap paramBitmap, boolean paramBoolean, String paramString1, String paramString2)
  {
    super.setTouchImageBitmap(paramBitmap);
    this.path1 = paramString1;
    this.path2 = paramString2;
    this.fullSize = paramBoolean;
  }

  @Override
  public void toggleZoom(float paramFloat1, float paramFloat2)
  {
    // Below the maximum, the zoom animates to mMaxZoom at (x, y); otherwise it animates back to 1.
    // finishZooming then requests the full-size image, which is skipped when it is already shown
    // or no position is set.
    if (this.currentZoom < this.mMaxZoom)
    {
      String str1 = "toggleZoom in currentZoom: " + this.currentZoom;
      DrpLogger.log("AF/DRP/ImageViewTouch", str1);
      float f2 = this.mMaxZoom;
      setCurrentZoom(f2, paramFloat1, paramFloat2, true);
    }
    else
    {
      setCurrentZoom(1.0F, paramFloat1, paramFloat2, true);
    }
    finishZooming();
  }
}
