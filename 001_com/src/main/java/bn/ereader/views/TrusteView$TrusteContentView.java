/*
 * Builds the privacy-policy panel: a title added only on tablets and a WebView stored into the
 * owning TrusteView, with the owner's web client installed. Measuring gives the web view the inner
 * width with free height. getViewHeight and onLayout both place it one margin below the top on
 * phones, or below the header plus margins on tablets.
 */
package bn.ereader.views;

import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.lorvoro.app.lib.R;
import bn.ereader.app.EReaderApp;

public class TrusteView$TrusteContentView extends DialogContentView
{
    final TrusteView owner;

    public TrusteView$TrusteContentView(TrusteView view, Context context)
    {
        super(context);
        owner = view;
        // The title is always created and given its text, but it becomes a child only on tablets.
        title = createTextView(context, 0, titleFontSize);
        if(EReaderApp.isTablet)
            addView(title);
        title.setText(R.string.terms_privacy_policy_title);
        view.webView = new WebView(context);
        addView(view.webView);
        // Calls back into the owner during construction; that method only wraps the owner in a
        // client object.
        view.webView.setWebViewClient(view.webViewClient());
    }

    public int getViewHeight()
    {
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        // For example, on a phone with margin 16 and web height 800, this is 816, and the returned
        // value is 832 unless 95% of the screen is smaller.
        int contentHeight = (EReaderApp.isTablet ? margin + getHeaderHeight() : 0) + margin + owner.webView.getMeasuredHeight();
        // phones leave 5% of the screen height free
        return Math.min(margin + contentHeight, EReaderApp.isTablet ? displaymetrics.heightPixels : (displaymetrics.heightPixels * 95) / 100);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        int webLeft = margin;
        // Must agree with the tablet term in getViewHeight, or the web view would not fit the
        // computed height.
        int webTop = EReaderApp.isTablet ? margin + getHeaderHeight() + margin : margin;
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
        widthMeasureSpec = width - margin * 2;
        // 0x40000000 is MeasureSpec.EXACTLY
        widthMeasureSpec = android.view.View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, 0x40000000);
        owner.webView.measure(widthMeasureSpec, 0);
        setMeasuredDimension(width, height);
    }
}
