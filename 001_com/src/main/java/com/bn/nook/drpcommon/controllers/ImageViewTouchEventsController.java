/*
 * Routes touch input for a zoomable image to a pinch-scale detector and turns each scale step into
 * a zoom change on the view returned by getImageView(). The constructor picks the platform
 * ScaleGestureDetector or CompatScaleDetector by SDK level and stores it in an untyped field, so
 * onTouchEvent must cast it using the same test. onTouchEvent keeps two flags across events and
 * feeds the detector only the first down and the events of a multi-touch gesture. When a finger
 * lifts during a pinch, it calls finishZooming on the image view. Subclasses supply the image
 * view, and only long presses are forwarded to an external listener.
 */
package com.bn.nook.drpcommon.controllers;

import android.graphics.PointF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.util.DrpLogger;
import com.bn.nook.drpcommon.views.ImageViewTouch;

public abstract class ImageViewTouchEventsController extends View
  implements GestureDetector.OnGestureListener
{
  static float scaleThreshold = 0.01F;
  GestureDetector gestureDetector;
  boolean isInMultiTouch = false;
  boolean isMoving = false;
  private GestureDetector.OnGestureListener mExternalListener;
  /**
   * Holds either a ScaleGestureDetector or a CompatScaleDetector; the type is chosen once in the
   * constructor by SDK level, and each cast elsewhere repeats that same check.
   */
  private Object mScaleDetector;

  public ImageViewTouchEventsController(DRPCommonActivity paramDRPCommonActivity)
  {
    super(paramDRPCommonActivity);
    this.gestureDetector = new GestureDetector(this);
    // ScaleGestureDetector is only available from API level 8 on; older devices use the compat detector.
    if (Build.VERSION.SDK_INT >= 8)
    {
      ScaleGestureListener localScaleGestureListener = new ScaleGestureListener();
      this.mScaleDetector = new ScaleGestureDetector(paramDRPCommonActivity, localScaleGestureListener);
      return;
    }
    this.mScaleDetector = new CompatScaleDetector();
    CompatScaleListener localCompatScaleListener = new CompatScaleListener();
    ((CompatScaleDetector)this.mScaleDetector).setListener(localCompatScaleListener);
  }

  /**
   * Supplies the view that scale gestures act on; every caller checks the result for null and then
   * does nothing.
   */
  public abstract ImageViewTouch getImageView();

  @Override
  public boolean onDown(MotionEvent paramMotionEvent)
  {
    return false;
  }

  @Override
  public boolean onFling(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
    return false;
  }

  @Override
  public void onLongPress(MotionEvent paramMotionEvent)
  {
    // Long press is the only gesture forwarded to the listener given to setExternalListener;
    // nothing happens while none is set.
    if (this.mExternalListener != null)
      this.mExternalListener.onLongPress(paramMotionEvent);
  }

  @Override
  public boolean onScroll(MotionEvent paramMotionEvent1, MotionEvent paramMotionEvent2, float paramFloat1, float paramFloat2)
  {
    return false;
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

  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    DrpLogger.log("DRPGesture", "ImageViewTouchEventsController onTouchEvent()");
    // Action 2 is ACTION_MOVE: a move seen before any second finger marks the gesture as moving.
    if ((paramMotionEvent.getAction() == 2) && (!this.isInMultiTouch))
      this.isMoving = true;
    // Once more than one pointer is seen, the gesture stays multi-touch until the reset below
    // clears it.
    if (paramMotionEvent.getPointerCount() > 1)
      this.isInMultiTouch = true;
    DrpLogger.log("AF/DRPCommon/ImageViewTouchEventsController", "onTouchEvent: action = " + paramMotionEvent.getAction() + ", isMoving = " + this.isMoving + ", isInMultiTouch = " + this.isInMultiTouch);
    DrpLogger.log("DRPGesture", "onTouchEvent: action = " + paramMotionEvent.getAction() + ", isMoving = " + this.isMoving + ", isInMultiTouch = " + this.isInMultiTouch);
    boolean i;
    // Only ACTION_DOWN (0) or events inside a multi-touch gesture reach the scale detector; other
    // single-finger events skip it with a false result, so the detector sees the down that starts
    // a pinch but not one-finger drags.
    if ((paramMotionEvent.getAction() != 0) && (!this.isInMultiTouch))
    {
      i = false;
    }
    else
    {
      if (paramMotionEvent.getAction() == 0)
        DrpLogger.log("DRPGesture", "ImageViewTouchEventsController onTouchEvent(): ACTION_DOWN, send to scaleGestureDetector");
      else
        DrpLogger.log("DRPGesture", "ImageViewTouchEventsController onTouchEvent(): isInMultiTouch = TRUE, send to scaleGestureDetector");
      // The cast must match the type created in the constructor, so it uses the same SDK test.
      if (Build.VERSION.SDK_INT >= 8)
        i = ((ScaleGestureDetector)this.mScaleDetector).onTouchEvent(paramMotionEvent);
      else
        i = ((CompatScaleDetector)this.mScaleDetector).onTouchEvent(paramMotionEvent);
    }
    // Action 1 is ACTION_UP and 6 is ACTION_POINTER_UP; lifting a finger during a pinch calls
    // finishZooming, which in ImageViewTouch requests the full-size image.
    if (((paramMotionEvent.getAction() == 1) || (paramMotionEvent.getAction() == 6)) && (this.isInMultiTouch))
    {
      ImageViewTouch localImageViewTouch = getImageView();
      if (localImageViewTouch != null)
        localImageViewTouch.finishZooming();
    }
    int j = paramMotionEvent.getAction();
    // The flags reset when the detector declined a multi-touch event, or on ACTION_CANCEL (3),
    // ACTION_OUTSIDE (4) or ACTION_UP (1), so the next gesture starts clean.
    if (((!i) && (this.isInMultiTouch)) || (j == 3) || (j == 4) || (j == 1))
    {
      this.isInMultiTouch = false;
      this.isMoving = false;
    }
    // Multi-touch events are consumed here; all others fall through to the plain View handling.
    if (this.isInMultiTouch)
      return true;
    return super.onTouchEvent(paramMotionEvent);
  }

  public void setExternalListener(GestureDetector.OnGestureListener paramOnGestureListener)
  {
    this.mExternalListener = paramOnGestureListener;
  }

  /**
   * Does the same scale handling as ScaleGestureListener, for devices where CompatScaleDetector is
   * in use.
   */
  private class CompatScaleListener
    implements CompatScaleDetector.CompatScaleDetectorListener
  {
    private CompatScaleListener()
    {
    }

    public boolean onDrpScale(CompatScaleDetector paramCompatScaleDetector)
    {
      // The requested zoom is the step factor times the current zoom, applied at the focus point
      // without animation, as in ScaleGestureListener.onScale.
      float f = paramCompatScaleDetector.getScaleFactor();
      PointF localPointF1 = paramCompatScaleDetector.getFocusPoint();
      PointF localPointF2 = paramCompatScaleDetector.getFocusPoint();
      DrpLogger.log("DRPGesture", "onScale: scaleFactor = " + f + ", focus x = " + localPointF1.x + ", focus y = " + localPointF2.y);
      ImageViewTouch localImageViewTouch = ImageViewTouchEventsController.this.getImageView();
      if (localImageViewTouch != null)
      {
        float f2 = localImageViewTouch.getCurrentZoom();
        float f3 = f * f2;
        PointF localPointF3 = paramCompatScaleDetector.getFocusPoint();
        float f4 = localPointF3.x;
        PointF localPointF4 = paramCompatScaleDetector.getFocusPoint();
        float f5 = localPointF4.y;
        localImageViewTouch.setCurrentZoom(f3, f4, f5, false);
      }
      return true;
    }

    public boolean onDrpScaleBegin(CompatScaleDetector paramCompatScaleDetector)
    {
      DrpLogger.log("DRPGesture", "onScaleBegin()");
      // Returning true lets the detector go on to deliver scale steps for this gesture.
      return true;
    }

    public void onDrpScaleEnd(CompatScaleDetector paramCompatScaleDetector)
    {
      DrpLogger.log("DRPGesture", "onScaleEnd()");
      // Ending the pinch asks the view to finish zooming, as the pointer-up handling in
      // onTouchEvent also does.
      ImageViewTouch localImageViewTouch = ImageViewTouchEventsController.this.getImageView();
      if (localImageViewTouch != null)
        localImageViewTouch.finishZooming();
    }
  }

  /**
   * Platform listener used from API level 8 on; it turns each scale step into a zoom on the image
   * view.
   */
  private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
  {
    private ScaleGestureListener()
    {
    }

    @Override
    public boolean onScale(ScaleGestureDetector paramScaleGestureDetector)
    {
      float f1 = paramScaleGestureDetector.getScaleFactor();
      float f2 = paramScaleGestureDetector.getFocusX();
      float f3 = paramScaleGestureDetector.getFocusY();
      DrpLogger.log("DRPGesture", "onScale: scaleFactor = " + f1 + ", focus x = " + f2 + ", focus y = " + f3);
      ImageViewTouch localImageViewTouch = ImageViewTouchEventsController.this.getImageView();
      if (localImageViewTouch != null)
      {
        float f4 = localImageViewTouch.getCurrentZoom();
        // At zoom 2.0 a factor of 1.1 asks for 2.2; setCurrentZoom clamps the result to between 1
        // and the maximum zoom, and the false flag means no animation.
        float f5 = f1 * f4;
        float f6 = paramScaleGestureDetector.getFocusX();
        float f7 = paramScaleGestureDetector.getFocusY();
        localImageViewTouch.setCurrentZoom(f5, f6, f7, false);
      }
      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector paramScaleGestureDetector)
    {
      DrpLogger.log("DRPGesture", "onScaleBegin()");
      // Returning true lets the detector go on to deliver onScale steps.
      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector paramScaleGestureDetector)
    {
      DrpLogger.log("DRPGesture", "onScaleEnd()");
      ImageViewTouch localImageViewTouch = ImageViewTouchEventsController.this.getImageView();
      if (localImageViewTouch != null)
        localImageViewTouch.finishZooming();
    }
  }
}
