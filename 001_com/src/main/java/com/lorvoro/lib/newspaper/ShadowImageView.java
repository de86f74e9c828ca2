/*
 * Paints an extra shadow drawable beneath an ImageView's own image. All three constructors pass
 * into setup, which reads the shadow drawable and its pixel size from the view's styled attributes
 * once; onDraw then draws that shadow first and lets ImageView draw the image over it.
 */
package com.lorvoro.lib.newspaper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorvoro.app.lib.R;

/**
 * Draws a shadow drawable behind the existing imageview drawable.
 */
public class ShadowImageView extends ImageView {
  private int mX;
  private int mY;
  private int mWidth = -1;
  private int mHeight = -1;
  private Drawable mShadow; 

  public ShadowImageView(Context context) {
    super(context);
    setup(null, 0);
  }

  public ShadowImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setup(attrs, 0);
  }

  public ShadowImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    setup(attrs, defStyle);
  }

  private void setup(AttributeSet attrs, int defStyle) {
    final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ShadowImageView, defStyle, 0);

    mX = a.getDimensionPixelSize(R.styleable.ShadowImageView_x, 0);
    mY = a.getDimensionPixelSize(R.styleable.ShadowImageView_y, 0);
    mWidth = a.getDimensionPixelSize(R.styleable.ShadowImageView_width, 0);
    mHeight = a.getDimensionPixelSize(R.styleable.ShadowImageView_attr_height, 0);
    mShadow = a.getDrawable(R.styleable.ShadowImageView_src);

    a.recycle();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final Drawable drawable = getDrawable();
    // The shadow is skipped unless there is a visible image with a positive intrinsic size, so an
    // empty view shows only the background.
    if (mShadow != null && drawable != null && drawable.isVisible() &&
        (drawable.getIntrinsicHeight() > 0 && drawable.getIntrinsicWidth() > 0)) {
      // The shadow is anchored at the view's top-left corner; when no size attributes are set both
      // bounds are 0.
      mShadow.setBounds(0, 0, mWidth, mHeight);
      // View alpha runs from 0 to 1 and Drawable alpha from 0 to 255, so 0.5 becomes 127.
      mShadow.setAlpha((int) (getAlpha() * 255));
      mShadow.draw(canvas);
    }

    // Calling super last puts the image over the shadow.
    super.onDraw(canvas);
  }
}
