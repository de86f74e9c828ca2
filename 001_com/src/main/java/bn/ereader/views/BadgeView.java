/*
 * Renders a text label onto a badge bitmap, and draws such a bitmap scaled and placed against a
 * parent image. getBadge picks a text color by comparing the label with string resources, then
 * stores the generated bitmap in a static map keyed by the label, so each label is rendered once
 * and shared by all instances. The view gets its bitmap from XML attributes or setBadgeBitmap.
 * onMeasure builds the scale-and-translate matrix that onDraw needs, so nothing is drawn before a
 * measure pass. Parent sizes from setParentImageSize feed that translation, so they should be set
 * before layout.
 */
package bn.ereader.views;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import b.a.a.c.d;

import java.util.HashMap;

public class BadgeView extends View {
	/**
	 * Label-to-Bitmap cache shared across all instances; nothing in this class removes entries.
	 */
	private static HashMap badges;

	static {
		badges = new HashMap();
	}

	private Bitmap bmp;

	private float badgeOffsetX = 0;
	private float badgeOffsetY = 0;

	private BadgeAlignment thumbAlignment = BadgeAlignment.BOTTOM;

	private float maxWidth;
	private float maxHeight;
	private int parentImageWidth = 0;
	private int parentImageHeight = 0;
	private int parentMaxHeight = 0;
	private Matrix imageMatrix = null;
	private Paint imagePaint = null;

	/**
	 * Layout numbers are scaled from a 66-unit reference width. The text is drawn on a ribbon
	 * bitmap as long as the badge diagonal, then rotated onto a copy of the badge.
	 */
	static private Bitmap generateBadge(String text, int textColor,
			Context context) {
		Resources r = context.getResources();
		Drawable d = r.getDrawable(R.drawable.lib_bookbadge);
		Bitmap badge = ((BitmapDrawable) d).getBitmap();
		float width = (float) badge.getWidth();
		float height = (float) badge.getHeight();
		// For a 132-px-wide badge, ratio is 2: text area 112, x offset 46, ribbon height 96, font
		// size 22.
		float ratio = width / 66f;
		float textWidth = 56 * ratio;
		float xOffset = 23f * ratio;
		float yOffset = 48f * ratio;
		float ribbonHalf = yOffset / 2;
		int textSize = (int) (11f * ratio);
		int textPad = (int) (2 * ratio);
		Paint filter = new Paint();
		filter.setColor(Color.argb(0x55, 0, 0, 0xFF));

		// Angle in radians of the top-left to bottom-right diagonal; it is converted to degrees
		// for postRotate below.
		float angle = (float) Math.atan(height / width);
		double diag = Math
				.sqrt(width * width + height * height);
		Bitmap ribbon = Bitmap.createBitmap((int) diag, (int) yOffset,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(ribbon);
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(textSize);
		textPaint
				.setTypeface(EReaderApp.appTypeface);
		textPaint.setColor(textColor);
		// shrink the text until it fits on the ribbon
		float textMeasure = textPaint.measureText(text);
		while (textMeasure > textWidth) {
			textSize--;
			textPaint.setTextSize(textSize);
			textMeasure = textPaint.measureText(text);
		}
		// Centers the text in the text area: area 112 and text 80 give extra 16, so x = 46 + 16 =
		// 62.
		float extra = (textWidth - textMeasure) / 2f;
		// The baseline sits at textSize + textPad, which keeps the glyphs near the top edge of the
		// ribbon.
		c.drawText(text, xOffset + extra, textSize + textPad, textPaint);

		// A new bitmap is drawn into, so the resource bitmap itself is left unchanged.
		Bitmap tear = Bitmap.createBitmap((int) width, (int) height,
				Bitmap.Config.ARGB_8888);
		c = new Canvas(tear);
		Paint bmpPainter = new Paint();
		bmpPainter.setFilterBitmap(true);
		bmpPainter.setAntiAlias(true);
		c.drawBitmap(badge, 0, 0, bmpPainter);
		// lay the text ribbon along the badge diagonal
		Matrix m = new Matrix();
		// Moves the ribbon up by half its height so that, after rotating about (0,0), its centre
		// line runs along the diagonal.
		m.postTranslate(0, (int) -ribbonHalf);
		m.postRotate((float) (180 * angle / Math.PI), 0, 0);
		c.drawBitmap(ribbon, m, bmpPainter);
		// Only the composed bitmap is returned, so the ribbon is recycled here.
		ribbon.recycle();
		return tear;
	}

	/**
	 * The sample and preorder labels get the third color, the new_res label gets the first, and
	 * every other label gets the second.
	 */
	public static Bitmap getBadge(String name, Context context) {
		// When d.a(name) is true, null is returned and nothing is generated or cached.
		if (d.a(name)) {
			return null;
		}
		int base = Color.argb(0xFF, 0xDB, 0x03, 0x03);
		int sale = Color.argb(0xFF, 0x49, 0x91, 0x33);
		int newer = Color.argb(0xFF, 0xA3, 0x7F, 0xC5);
		int color = base;
		if (name.equals(EReaderApp.appContext
				.getString(R.string.sample))
				|| name.equals(EReaderApp.appContext
						.getString(R.string.preorder_caps))) {
			color = newer;
		} else if (name.equals(EReaderApp.appContext
				.getString(R.string.new_res))) {
			color = base;
		} else {
			color = sale;
		}
		// The color and context matter only on the first call for a label; later calls return the
		// cached bitmap.
		if (!badges.containsKey(name)) {
			badges.put(name, generateBadge(name, color, context));
		}
		return (Bitmap) badges.get(name);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Attributes are read by index: 8 is the image, 9 and 10 are the offsets, and 4 and 5 are
		// the size limits.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CustomControls);
		Drawable img = a.getDrawable(8);

		if (img != null) {
			// The drawable must be a BitmapDrawable, otherwise this cast throws.
			bmp = ((BitmapDrawable) img).getBitmap();
		}
		badgeOffsetX = (float)a.getDimensionPixelSize(9, 0);
		badgeOffsetY = (float)a.getDimensionPixelSize(10, 0);
		// -1 means no limit set. onMeasure then uses the spec size.
		maxWidth = a.getDimensionPixelSize(4, -1);
		maxHeight = a.getDimensionPixelSize(5, -1);

		// TypedArray must be recycled once all values are read.
		a.recycle();
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (bmp == null || this.imageMatrix == null) {
			return;
		}
		canvas.drawBitmap(bmp, this.imageMatrix, this.imagePaint);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super sets the measured size from the specs; the rest of this method only builds the
		// draw matrix.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (bmp == null) {
			return;
		}
		int pw = MeasureSpec.getSize(widthMeasureSpec);
		int ph = MeasureSpec.getSize(heightMeasureSpec);

		// The limits are kept in locals, so each measure pass starts from the set limits.
		float maxWidth = (this.maxWidth == -1) ? pw : this.maxWidth;
		float maxHeight = (this.maxHeight == -1) ? ph : this.maxHeight;

		// Each limit is capped at the spec size.
		maxWidth = (pw < maxWidth) ? pw : maxWidth;
		maxHeight = (ph < maxHeight) ? ph : maxHeight;

		// Both checks keep the ratio and scale divisions away from zero.
		if ((maxWidth > 0) && (maxHeight > 0)) {
			if ((bmp.getWidth() > 0) && (bmp.getHeight() > 0)) {
				float maxRatio = maxHeight / maxWidth;
				float imageRatio = (float) bmp.getHeight() / bmp.getWidth();

				float scaleFactor = 1.0f;
				// Limits of 100x150 (ratio 1.5) and a 50x50 bitmap (ratio 1) take the width
				// branch, so the scale is 2 and the badge becomes 100x100.
				if (imageRatio < maxRatio) { // fit width
					scaleFactor = maxWidth / bmp.getWidth();
				} else { // fit height
					scaleFactor = maxHeight / bmp.getHeight();
				}

				this.imageMatrix = new Matrix();
				this.imageMatrix.setScale(scaleFactor, scaleFactor);
				// px is the right edge of a parent image centered in pw, e.g. pw 200 and parent
				// width 120 give 40 + 120 = 160. The badge's scaled right edge is placed there.
				float px = ((pw - this.parentImageWidth) / 2)
						+ this.parentImageWidth;
				// The field is never reassigned in this class, so the BOTTOM branch is the one
				// taken: the top of a parent image bottom-aligned in a parentMaxHeight band
				// centered in ph.
				float py = (this.thumbAlignment == BadgeAlignment.BOTTOM) ? ph
						- (ph - this.parentMaxHeight) / 2
						- this.parentImageHeight : (ph - this.parentImageHeight) / 2;

				this.imageMatrix.postTranslate(px
						- (scaleFactor * bmp.getWidth()) + badgeOffsetX, py+badgeOffsetY);

				this.imagePaint = new Paint();
				imagePaint.setFilterBitmap(true);
				// Anti-aliasing is turned on only when the matrix does not map rectangles to
				// rectangles.
				if (!this.imageMatrix.rectStaysRect()) {
					this.imagePaint.setAntiAlias(true);
				}
			}
		}
	}

	public void setBadgeBitmap(Bitmap bitmap) {
		bmp = bitmap;
		// requestLayout makes onMeasure rebuild the matrix for the new bitmap size.
		this.requestLayout();
		this.invalidate();
	}

	public void setParentImageSize(int parentImageWidth,
			int parentImageHeight, int parentMaxHeight) {
		this.parentImageWidth = parentImageWidth;
		// dy is old height minus new height. Going from 200 to 180 shifts the existing matrix down
		// by 20, matching the bottom-aligned py formula before the next measure.
		int dy = this.parentImageHeight - parentImageHeight;
		this.parentImageHeight = parentImageHeight;
		this.parentMaxHeight = parentMaxHeight;
		if (this.parentImageHeight != 0 && dy != 0 && this.imageMatrix != null) {
			this.imageMatrix.postTranslate(0, dy);
		}
		// forceLayout only marks this view for re-measure on the next layout pass; unlike
		// requestLayout, it does not ask for that pass.
		this.forceLayout();
	}
}
