/*
 * Draws one thumbnail bitmap at its own size. It is centered horizontally and either
 * bottom-aligned inside a maxHeight band or centered vertically. onMeasure stores the spec sizes
 * in width and height, which the position methods and getters use, so they read 0 until the first
 * measure. Two static Paints are created by the first instance, and a static flag chooses between
 * them for every instance.
 */
package bn.ereader.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lorvoro.app.lib.R;

public class BookThumbView extends View {

	private static Paint paintAliased;
	private static Paint paintAntiAliased;
	/**
	 * Shared by all instances; a change shows on each view's next draw.
	 */
	private static boolean isAntiAliased = true;

	private ThumbAlignment thumbAlignment = ThumbAlignment.BOTTOM;
	private int maxWidth;
	private int maxHeight;

	private int width = 0;
	private int height = 0;

	private Bitmap thumb = null;

	public BookThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomControls);
		Drawable img = a.getDrawable(7);
		if (img != null) {
			BitmapDrawable bd = (BitmapDrawable) img;
			this.thumb = bd.getBitmap();
		}
		// -1 is the default when the attribute is absent.
		maxWidth = a.getDimensionPixelSize(4, -1);
		maxHeight = a.getDimensionPixelSize(5, -1);
		a.recycle();

		if (paintAliased == null) {
			paintAliased = new Paint();
			paintAliased.setFilterBitmap(false);
			paintAliased.setAntiAlias(false);
			paintAliased.setDither(false);
		}

		if (paintAntiAliased == null) {
			paintAntiAliased = new Paint(Paint.ANTI_ALIAS_FLAG);
			paintAntiAliased.setFilterBitmap(true);
			paintAntiAliased.setAntiAlias(true);
		}
	}

	private int getThumbnailX() {
		return (width - thumb.getWidth()) / 2;
	}

	/**
	 * Height 200, maxHeight 160 and thumb height 100 give 200 - 20 - 100 = 80. The thumb's bottom
	 * lands at 180, the bottom of a 160 band centered in 200.
	 */
	private int getThumbnailY() {
		return (thumbAlignment == ThumbAlignment.BOTTOM) ? height
				- (height - maxHeight) / 2 - thumb.getHeight() : (height - this.thumb
				.getHeight()) / 2;
	}

	public static void setAntiAliased(boolean value) {
		isAntiAliased = value;
	}

	public int getItemHeight() {
		return height;
	}

	public int getItemWidth() {
		return this.width;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	public int getMaxWidth() {
		return maxWidth;
	}

	/**
	 * thumb must be non-null here, since its size is read without a check.
	 */
	public RectF getThumbnailBounds() {
		float x = getThumbnailX();
		float y = getThumbnailY();
		return new RectF(x, y, x + this.thumb.getWidth(), y + this.thumb.getHeight());
	}

	/**
	 * The gap between the top of the maxHeight band and the thumb when bottom-aligned; 0 when
	 * there is no thumb or another alignment is set.
	 */
	public int getVerticalOffset() {
		int speed = 0;
		if (this.thumb != null) {
			switch (this.thumbAlignment) {
			case BOTTOM:
				speed = (maxHeight - this.thumb.getHeight()) / 2;
				break;
			default:
				break;
			}
		}
		return speed;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Drawing a recycled bitmap throws, so recycled thumbs are skipped.
		if (thumb != null && !thumb.isRecycled()) {
			int x = getThumbnailX();
			int y = getThumbnailY();
			canvas.drawBitmap(thumb, x, y, isAntiAliased ? paintAntiAliased : paintAliased);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
	}

	public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
		this.thumb = thumbnailBitmap;
		// requestLayout refreshes width and height through onMeasure before the redraw.
		this.requestLayout();
		this.invalidate();
	}
}
