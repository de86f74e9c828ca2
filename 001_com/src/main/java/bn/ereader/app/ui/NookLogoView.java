/*
 * Custom view that draws a logo bitmap on white, scaled to fit and centred in the space above a
 * centred text label at the bottom. onMeasure sizes the label to the width inside the margins,
 * onLayout places it, and onDraw scales and positions the bitmap using the label's measured
 * height.
 */
package bn.ereader.app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class NookLogoView extends ViewGroup {

	private Bitmap logoBitmap;

	private int margin;

	private TextView label;

	public NookLogoView(Context context) {
		super(context);

		setBackgroundColor(Color.WHITE);

		// Decoded once per view and reused on every draw.
		logoBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.signin_large);

		margin = getResources().getDimensionPixelSize(R.dimen.min_content_margin);

		label = new TextView(context);

		label.setTextColor(getResources().getColor(R.color.light_gray));
		label.setTypeface(EReaderApp.sansTypeface);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.privacy_policy_font_size));
		label.setText(getResources().getString(R.string.rmsdk_inside));
		label.setSingleLine(false);
		label.setGravity(Gravity.CENTER);

		addView(label);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int width = getWidth();
		int height = getHeight();

		Paint paint = new Paint();
		paint.setFilterBitmap(true);

		// The bitmap may take 90% of the room inside the margins and above the label, and is never
		// enlarged past its own size. For example, with a 600x800 view, margin 20, label 40 and an
		// 800x300 bitmap: width room is 504, so widthRatio is 0.63, and height room is 648, so
		// heightRatio is 1. The ratio is 0.63, giving a width offset of (600-504)/2 = 48.
		int maxDimension = width - (margin * 2);
		int maxDimensionHeight = height - (margin * 2 + label.getMeasuredHeight());

		int availableWidthSize = Math.min(maxDimension * 9 / 10, logoBitmap.getWidth());
		int availableHeightSize = Math.min(maxDimensionHeight * 9 / 10, logoBitmap.getHeight());

		float widthRatio = (float)availableWidthSize / (float)logoBitmap.getWidth();
		float heightRatio = (float)availableHeightSize / (float)logoBitmap.getHeight();

		float ratio = Math.min(widthRatio, heightRatio);

		int width_offset = (int)((float)(width - logoBitmap.getWidth() * ratio) / 2.0f);
		// Centres the scaled bitmap vertically in the height above the label, not in the whole
		// view.
		int height_offset = (int)((float)(height - label.getMeasuredHeight() - logoBitmap.getHeight() * ratio) / 2.0f);

		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		matrix.postTranslate(width_offset, height_offset);

		canvas.drawBitmap(logoBitmap, matrix, paint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Centres the label horizontally and leaves one margin below it.
		int left = (r-l-label.getMeasuredWidth()) / 2;
		int top = b-margin-label.getMeasuredHeight();

		label.layout(left, top, left + label.getMeasuredWidth(), top + label.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		int widthSpec = MeasureSpec.makeMeasureSpec(width-(margin*2), MeasureSpec.AT_MOST);
		// A height spec of 0 is UNSPECIFIED, so the label takes its natural height for the wrapped
		// text.
		label.measure(widthSpec, 0);

		// Takes the full size offered by the parent, whatever the spec mode.
		setMeasuredDimension(width, height);
	}	
}
