/*
 * Wraps a BrightnessContentView and measures it at an exact size taken from dimension resources,
 * with the width capped at 95% of the screen width. The parent's measure specs are not consulted.
 * The listener is only stored here.
 */
package bn.ereader.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.lorvoro.app.lib.R;
import bn.ereader.dialogs.BrightnessListener;

public class BrightnessSettingsView extends FrameLayout {

	// views to pop up
	private BrightnessContentView content;

	// settings listener
	BrightnessListener mListener;

	// implementation
	public BrightnessSettingsView(Context context) {
		super(context);

		// setups
		content = new BrightnessContentView(this, context);
		this.addView(content);
	}

	// size related
	@Override
	protected void onMeasure(int widthSpace, int heightSpace) {

		// final values
		int idealWidth = getResources().getDimensionPixelSize(
				R.dimen.brightness_view_width);
		int idealHeight = getResources().getDimensionPixelSize(
				R.dimen.brightness_view_height);
		// With a 1000-px-wide screen the cap is 950, so any larger ideal width is reduced to 950.
		int constrainedWidth = Math.min(idealWidth, getResources()
				.getDisplayMetrics().widthPixels * 95 / 100);

		int wSpec = MeasureSpec.makeMeasureSpec(constrainedWidth,
				MeasureSpec.EXACTLY);
		int hSpec = MeasureSpec.makeMeasureSpec(idealHeight,
				MeasureSpec.EXACTLY);

		content.measure(wSpec, hSpec);

		// This view reports whatever size the child accepted.
		setMeasuredDimension(this.content.getMeasuredWidth(), this.content
				.getMeasuredHeight());
	}

	public void setBrightnessListener(BrightnessListener listener) {
		this.mListener = listener;
	}
}
