/*
 * Scrolling container for the terms-and-conditions panel. It measures the panel at a fixed dialog
 * width, uses the panel's own getViewHeight for its height, and centers it on tablets. On phones
 * it pins the panel to the top-left.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class TermsListView extends ScrollView 
{
	public TermsListView$TermsContentView contentView;

	/**
	 * Assigned by the panel's constructor, not here.
	 */
	public TermsConditionsListView listView;

	public TermsListView(Context context) 
	{
		super(context);

		setBackgroundColor(EReaderApp.isTablet ? Color.TRANSPARENT
				: Color.WHITE);

		setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));

		contentView = new TermsListView$TermsContentView(this, context);

		addView(contentView);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int w = r - l;
		int h = b - t;

		int cl, ct, cr, cb;
		int cw = contentView.getMeasuredWidth();
		// Taken from getViewHeight so the full stacked height is laid out and can scroll.
		int ch = contentView.getViewHeight();

		cl = EReaderApp.isTablet ? (w - cw) / 2 : 0;
		// On tablets, content taller than the view is kept at ct = 0, so the top of the content
		// stays reachable.
		ct = EReaderApp.isTablet ? Math.max(0, (h - ch) / 2) : 0;
		cr = cl + cw;
		cb = ct + ch;

		contentView.layout(cl, ct, cr, cb);
	}

	@Override
	protected void onMeasure(int parentWidthSpec, int parentHeightSpec) 
	{
		int parentHeight = MeasureSpec.getSize(parentHeightSpec);
		int parentWidth = MeasureSpec.getSize(parentWidthSpec);

		int desiredWidth = getResources().getDimensionPixelSize(R.dimen.authenticate_dialog_width);

		desiredWidth = CommonUI.getViewMaxWidth(desiredWidth, true);

		contentView.measure(
				MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST));

		// The view's own width is at least the dialog width.
		setMeasuredDimension(Math.max(parentWidth, desiredWidth), parentHeight);
	}
}
