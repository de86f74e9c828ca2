/*
 * Full-size FrameLayout that shows the privacy policy and receives its load result as a
 * LoadCallback. The panel built in the constructor creates webView and installs this class's web
 * client. show() then starts a "privacy" request through SessionTracker and opens a loading
 * dialog, or shows fallback content at once. onSuccess and onFailure display the response or
 * fallback and dismiss the dialog. Layout centers the panel on tablets and pins it to the top-left
 * on phones.
 */
package bn.ereader.views;

import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;
import bn.ereader.dialogs.LoadingDialog;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.ContentResponse;
import bn.ereader.util.DebugLog;
import bn.ereader.util.LoadCallback;
import bn.ereader.util.SessionTracker;

public class TrusteView extends FrameLayout implements LoadCallback
{
	public LoadingDialog progress;
	public TrusteView$TrusteContentView contentView;
	public WebView webView;
	/**
	 * Kept for creating the LoadingDialog.
	 */
	Context context;

	public TrusteView(Context context) 
	{
		super(context);
		
		this.context = context;

		setBackgroundColor(EReaderApp.isTablet ? Color.TRANSPARENT
												: Color.WHITE);

		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// Assigns webView as a side effect, so show and the callbacks can use it afterwards.
		contentView = new TrusteView$TrusteContentView(this, context);

		addView(contentView);
	}
	
	/**
	 * Records an analytics event and clears the dialog so showProgress can open a fresh one.
	 */
	final void  dismissProgress()
	{
		AnalyticsParams.track(AnalyticsParams.getDefaults());
		if (progress != null) 
		{
			progress.dismiss();
			progress = null;
		}

	}
	
	/**
	 * The null check prevents a second dialog from stacking on the first.
	 */
	final void showProgress()
	{
		AnalyticsParams.track(AnalyticsParams.getDefaults());
		if(progress == null) {
            progress = new LoadingDialog(context);
            progress.show();
        }
	}
	
	final WebViewClient webViewClient() 
	{
		return new PrivacyWebViewClient(this);
	}

	
	@Override
	public void onFailure(Exception exception) 
	{
		if (DebugLog.enabled)
			DebugLog.log("LEGAL", " Errors  : " + (exception != null ? exception.getMessage() : ""));

		// A null exception logs an empty message; the dialog closes before the fallback appears.
		dismissProgress();
		
		SessionTracker.display(webView, SessionTracker.getFallbackContent());
	}

	/**
	 * Depends on webView, which is set during construction; a false return means no request
	 * started and nothing will call back.
	 */
	public void show()
	{
		if(SessionTracker.startRequest("privacy", this) == false) {
			SessionTracker.display(webView, SessionTracker.getFallbackContent());
		} else {
			showProgress();
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int w = r - l;
		int h = b - t;
		
		int contentWidth = contentView.getMeasuredWidth();
		// Height comes from the panel's capped getViewHeight, not its measured height.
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

		// The own width is never below the panel's width.
		int finalWidth = Math.max(desiredWidth, parentWidth);

		setMeasuredDimension(finalWidth, parentHeight);
	}

	@Override
	public void onSuccess(ContentResponse response) 
	{		
		// Displays before dismissing, matching the failure path.
		SessionTracker.display(webView, response);
		
		dismissProgress();
	}
}
