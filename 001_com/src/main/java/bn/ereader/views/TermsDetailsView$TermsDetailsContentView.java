/*
 * Builds the inner panel of the terms-details dialog: a title on tablets and a WebView stored into
 * the owning TermsDetailsView, so both classes share that view and the owner's progress dialog.
 * The web client and content request are set up only in init, which asks SessionTracker to start a
 * request for the given key. If the request starts, a loading dialog stays up until onSuccess or
 * onFailure shows the response or the fallback content and dismisses it. Measuring and layout keep
 * the web view inset by margin.
 */
package bn.ereader.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bn.ereader.app.EReaderApp;
import bn.ereader.dialogs.LoadingDialog;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.ContentResponse;
import bn.ereader.util.DebugLog;
import bn.ereader.util.LoadCallback;
import bn.ereader.util.SessionTracker;

public class TermsDetailsView$TermsDetailsContentView extends DialogContentView implements LoadCallback
{
    /**
     * Its progress and webView fields are read and written here, not in local fields.
     */
    final TermsDetailsView owner;

    /**
     * Assigns the owner's webView, so owner.webView is usable only once this constructor has run.
     */
    public TermsDetailsView$TermsDetailsContentView(TermsDetailsView view, Context context)
    {
        super(context);
        owner = view;
        this.context = context;
        if(EReaderApp.isTablet)
        {
            title = createTextView(context, 0, titleFontSize);
            addView(title);
        }
        view.webView = new WebView(context);
        addView(view.webView);
    }

    /**
     * Records an analytics event, then closes and clears the dialog so a later showProgress can
     * open a new one; with no dialog open it only records the event.
     */
    final void dismissProgress()
    {
        AnalyticsParams.track(AnalyticsParams.getDefaults());
        if(owner.progress != null)
        {
            owner.progress.dismiss();
            owner.progress = null;
        }
    }

    /**
     * The null check keeps at most one loading dialog open, even when called twice in a row.
     */
    final void showProgress()
    {
        AnalyticsParams.track(AnalyticsParams.getDefaults());
        if(owner.progress == null)
        {
            owner.progress = new LoadingDialog(context);
            owner.progress.show();
        }
    }

    private WebViewClient webViewClient()
    {
        return new DetailsWebViewClient(this);
    }

    /**
     * Natural height is margin, header, measured web height and margin, capped at the screen
     * height on tablets and at 95% of it on phones; for example, with 1000 screen pixels and 1200
     * pixels of content, a phone gets 950.
     */
    public int getViewHeight()
    {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // phones leave 5% of the screen height free
        return Math.min(margin + getHeaderHeight() + owner.webView.getMeasuredHeight() + margin, EReaderApp.isTablet ? displaymetrics.heightPixels : (displaymetrics.heightPixels * 95) / 100);
    }

    /**
     * Sets the title text only when a title exists, which is checked because the constructor
     * creates it only on tablets.
     */
    public void init(int titleResource, String key)
    {
        if(title != null)
            title.setText(titleResource);
        owner.webView.setWebViewClient(webViewClient());
        owner.webView.getSettings().setJavaScriptEnabled(true);
        // When no request starts, the fallback content is shown at once and no loading dialog
        // opens.
        if(SessionTracker.startRequest(key, this))
            showProgress();
        else
            SessionTracker.display(owner.webView, SessionTracker.getFallbackContent());
    }

    @Override
    public void onFailure(Exception exception)
    {
        if(DebugLog.enabled)
            DebugLog.log("LEGAL", (new StringBuilder()).append(" Errors  : ").append(exception == null ? "" : exception.getMessage()).toString());
        // A null exception logs an empty message; the dialog is dismissed before the fallback
        // content is displayed.
        dismissProgress();
        SessionTracker.display(owner.webView, SessionTracker.getFallbackContent());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        int webLeft = margin;
        // On phones the web view starts at the very top, with no margin or header above it.
        int webTop = EReaderApp.isTablet ? margin + getHeaderHeight() : 0;
        int webRight = (right - left) - margin;
        int webBottom = (bottom - top) - margin;
        owner.webView.layout(webLeft, webTop, webRight, webBottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int height = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        measureHeader(width);
        // The web view gets the width minus a margin on each side, exactly; its height spec of 0
        // is UNSPECIFIED, so it reports its own natural height.
        widthMeasureSpec = width - margin * 2;
        // 0x40000000 is MeasureSpec.EXACTLY
        widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, 0x40000000);
        owner.webView.measure(widthMeasureSpec, 0);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSuccess(ContentResponse contentresponse)
    {
        // Content is displayed before the loading dialog is dismissed.
        SessionTracker.display(owner.webView, contentresponse);
        dismissProgress();
    }

    /**
     * Set in the constructor and used to create the LoadingDialog.
     */
    Context context;
}
