/*
 * Full-size FrameLayout hosting the terms-details panel; it holds the progress dialog and WebView
 * that the panel creates and manages. It measures the panel at a fixed dialog width and places it
 * centered on tablets or at the top-left on phones.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.dialogs.LoadingDialog;

public class TermsDetailsView extends FrameLayout
{
	public LoadingDialog progress;
	public TermsDetailsView$TermsDetailsContentView contentView;
	public WebView webView;
	

	public TermsDetailsView(Context context) 
	{
		super(context);

		setBackgroundColor(EReaderApp.isTablet ? Color.TRANSPARENT
				: Color.WHITE);

		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// The panel's constructor fills in webView, so that field is set once this line returns.
		contentView = new TermsDetailsView$TermsDetailsContentView(this, context);

		addView(contentView);
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int w = r - l;
		int h = b - t;
		
		int contentWidth = contentView.getMeasuredWidth();
		// Height comes from getViewHeight, which is capped at the screen height, not from the
		// panel's measured height.
		int contentHeight = contentView.getViewHeight();
		
		// the content is centered only on tablets
		int cl = EReaderApp.isTablet ? (w - contentWidth) / 2 : 0;
		int ct = EReaderApp.isTablet ? (h - contentHeight) / 2 : 0;
		
		contentView.layout(cl, ct, cl + contentWidth, ct + contentHeight);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		int desiredWidth = getResources().getDimensionPixelSize(R.dimen.authenticate_dialog_width);

		desiredWidth = CommonUI.getViewMaxWidth(desiredWidth, true);

		contentView.measure(
				MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST));

		// The frame's own width is never smaller than the panel's width.
		int finalWidth = Math.max(desiredWidth, parentWidth);

		setMeasuredDimension(finalWidth, parentHeight);
	}
}
