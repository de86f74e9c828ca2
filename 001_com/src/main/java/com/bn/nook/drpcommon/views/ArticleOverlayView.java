/*
 * Shows one article from the book's OPS content in a web view overlay. loadArticle reads the named
 * file through ContentReader and injects the activity's helper script, filled with sizing and
 * layout JavaScript, into its head. It then loads the page under a local base URL, and only a
 * successful load updates the stored link. The callbacks bound in bindCallbacks count visits per
 * URL. On close they hide the overlay, unwind the web view history and send message 943 to the
 * handler. hideBlankAfterDelay reapplies the sizing script and covers the page with a blank view
 * for two seconds.
 */
package com.bn.nook.drpcommon.views;

import android.annotation.SuppressLint;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import com.lorvoro.app.lib.R;

import com.bn.nook.drpcommon.DRPCommonActivity;

import content.ContentReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import model.ResourceResponse;

import scripts.LayoutScripts;

public class ArticleOverlayView extends ArticleView {

    /**
     * Link of the last article that loaded successfully; it stays null until the first successful
     * loadArticle.
     */
    private String link;
    /**
     * Visit counts keyed by the URL's hashCode, so distinct URLs with equal hash codes share one
     * count.
     */
    private SparseIntArray visitCounts = new SparseIntArray();
    private FrameLayout blankView;
    /**
     * The web view's zoom is configured before the handler is stored and the view is marked
     * initialized.
     */
    public ArticleOverlayView(DRPCommonActivity context, int zoomLevel, Handler handler) {
        super(context);
        configureWebView(zoomLevel);
        setHandler(handler);
        initialized = true;
    }

    /**
     * Builds JavaScript that sets pixel heights from dimension resources on the big image and the
     * three tabs; for example, an image height of 300 yields "$('bigImageSrc').style.height
     * ='300px';".
     */
    private String buildHeightScript() {
        int imageHeight = activity.getResources().getDimensionPixelSize(R.dimen.product_details_image_height);
        int tabHeight = activity.getResources().getDimensionPixelSize(R.dimen.product_details_tab_height);
        String script = "$('bigImageSrc').style.height ='" + imageHeight + "px';" +
                            "$('overviewTab').style.height='" + tabHeight + "px';" +
                            "$('contactTab').style.height='" + tabHeight + "px';" +
                            "$('relatedItemsTab').style.height='" + tabHeight + "px';";
        return script;
    }
    /**
     * A wide viewport with overview mode fits the page to the view width, and zoomLevel is the
     * initial scale percentage.
     */
    private void configureWebView(int zoomLevel) {
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setInitialScale(zoomLevel);
        webView.setHorizontalScrollBarEnabled(false);
    }

    /**
     * Returns false and logs a warning when the stream can't be opened or read; try-with-resources
     * closes the stream in either case.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private boolean loadContent(String name) {
        try (InputStream s = ContentReader.getInstance()
                .openStream("OPS/" + name)) {
            String helper = activity.getHelperText();
            String script = "$('clipIt').style.visibility='hidden';";
            script += buildHeightScript();
            script += LayoutScripts.getLayoutScript(activity.getTipStore(), getResources()
                            .getConfiguration().orientation);
            script += "Helper.setMargin('15px', '0%');";
            // The script is only injected if the helper text contains the marker, and
            // String.replace substitutes every occurrence.
            helper = helper.replace("/*INSERT_ON_LOAD*/", script);
            // The helper is placed right after each literal "<head>" tag, so content without that
            // exact tag loads without the helper.
            String content = readStream(s).replace("<head>", "<head>" + helper);
            webView.getSettings().setJavaScriptEnabled(true);
            // Relative resource paths in the article resolve under the local OPS/ base URL.
            webView.loadDataWithBaseURL("http://127.0.0.1/OPS/", content,
                            "text/html", "utf-8", null);
            return true;
        } catch (Exception e) {
            Log.w("ArticleOverlayView", "Failed to load OPS/" + name, e);
            return false;
        }
    }

    public void onPause() {
    }

    /**
     * Fades the whole overlay in over 400 ms, with the close button hidden during the fade and
     * shown when it ends; the selected point is not used.
     */
    public void fadeInView(PointF selected) {
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                closeButton.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                closeButton.setVisibility(VISIBLE);
            }
        });
        animation.setDuration(400L);
        startAnimation(animation);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    public String getLink() {
        return link;
    }

    /**
     * Inflates the product layout into this view and keeps the close button and blank view that
     * fadeInView and hideBlankAfterDelay use.
     */
    @Override
    protected void inflateViews() {
        rootView = View.inflate(getContext(),
                R.layout.product_view, this);
        closeButton = rootView.findViewById(R.id.popup_menu_close_button);
        blankView = (FrameLayout) rootView.findViewById(R.id.blank_view);
    }

    @Override
    public void bindCallbacks() {
        super.bindCallbacks();
        super.setCallbacks(new ArticleCallbacks() {
            
            @Override
            public void onResourceLoaded(String uri, ResourceResponse resource) {}
            
            @Override
            public void onUrlVisited(String url) {
                // Example: the first visit reads 0 and stores 1.
                int visitCount = getVisitCount(url);
                visitCounts.put(url.hashCode(), visitCount + 1);
            }

            @Override
            public int getVisitCount(String url) {
                return visitCounts.get(url.hashCode(), 0);
            }

            @Override
            public void onPageStarted() {
            }

            @Override
            public void onPageFinished() {
            }

            @Override
            public ResourceResponse interceptRequest(String url) {
                return null;
            }

            @Override
            public void onLoadingChanged(boolean shouldShow) {
            }

            @Override
            public void onClose() {
                // Hides the overlay and steps back through the whole web view history, leaving the
                // first loaded page current, before sending 943 to the handler.
                setVisibility(GONE);
                while (webView.canGoBack()) {
                    webView.goBack();
                }
                handler.sendEmptyMessage(943);
            }
        }) ;
    }
    
    /**
     * Returns an empty string for null input; otherwise it decodes the whole stream as UTF-8 in
     * 1024-char chunks and closes the stream.
     */
    public String readStream(InputStream input) throws IOException {
        if (input == null) {
            return "";
        } else {
            Writer sw = new StringWriter();
            try (InputStream in = input) {
                Reader reader = new BufferedReader(new InputStreamReader(
                                in, StandardCharsets.UTF_8));
                final char[] buffer = new char[1024];
                for (int n = 0; (n = reader.read(buffer)) != -1; ) {
                    sw.write(buffer, 0, n);
                }
            }
            return sw.toString();
        }
    }

    public boolean loadArticle(String link) {
        // A failed load keeps the link of the article still shown.
        if (!loadContent(link))
            return false;
        this.link = link;
        return true;
    }

    /**
     * Reapplies the height script inside the loaded page, then keeps the blank view on top for
     * 2000 ms before hiding it again.
     */
    public void hideBlankAfterDelay() {
        webView.loadUrl("javascript: (function(){" +
              buildHeightScript() +  "})()");
       blankView.setVisibility(View.VISIBLE);
       blankView.bringToFront();
       blankView.postDelayed(new Runnable() {

           @Override
           public void run() {
               blankView.setVisibility(View.GONE);
           }
       }, 2000);
    }

}
