/*
 * Supplies one ArticleView per article, styles its WebView from the activity's settings, then
 * hands HTML preparation to a pooled background task. getView takes a FetchHtmlData from a
 * queue-based pool, initialises it with the WebView, article ref, view and position, and queues it
 * on the activity. Its onRun reads the article through ContentReader and splices in the injected
 * script, font CSS, an end image and previous/next links. It then posts the page to LoadHandler,
 * which calls loadUrl on the ArticleView. Saved reading points and per-URL failure counts are
 * shared between the view callbacks and the task, and each task puts itself back in the pool when
 * it finishes.
 */
package com.bn.nook.drpcommon.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.drpcommon.Constants;
import com.bn.nook.drpcommon.DRPCommonActivity;
import com.bn.nook.drpcommon.content.ContentReader;
import com.bn.nook.drpcommon.model.Article;
import com.bn.nook.drpcommon.model.ArticleLastReadingPoint;
import com.bn.nook.drpcommon.tasks.BaseTask;
import com.bn.nook.drpcommon.utils.html.JSHelper;
import com.bn.nook.drpcommon.views.ArticleView;
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.lib.model.TypefaceInfo;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.lorvoro.util.AndroidUtils;
import com.lorvoro.util.IOUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Adapter to manage the WebViews showing articles
 */
public class ArticlesAdapter extends BaseAdapter implements ArticleView.IArticleViewCallback {

    private static final String TAG = ArticlesAdapter.class.getSimpleName();

    private DRPCommonActivity mContext;

    private String mPath;

    private ArrayList<Article> mArticleList;

    private Handler mHandler;

    private StringBuilder mStringBuilder; // Base URL of the article content

    // Helper to store last reading point for article {id1=LastReadingPoint1, id2=LastReadingPoint2, ...}
    private Map<String, ArticleLastReadingPoint> points;

    // Counts load failures, keyed by the hash of the url
    private SparseIntArray mFailedCounts;

    /**
     * Passed to every ArticleView created in getView.
     */
    protected boolean mIsQRMode;

    /**
     * Created with the no-argument Handler constructor, so it delivers on the looper of the thread
     * that built the adapter.
     */
    private LoadHandler mLoadHandler;

    // Image shown at the end of an article.
    private static final String ARTICLE_END_IMAGE = "article_end.png";


    /**
     * Pool of reusable fetch tasks; a ConcurrentLinkedQueue lets getTask and returnTask run on
     * different threads without extra locking.
     */
    private ConcurrentLinkedQueue<FetchHtmlData> fetchHtmlCache = new ConcurrentLinkedQueue<FetchHtmlData>();

    public ArticlesAdapter(DRPCommonActivity context, String path, ArrayList<Article> articleList, boolean hasTextSelectionFix, int targetSDKVersion, boolean isQRMode) {
        new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Request the parent view's touch event
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        hideTextPreview();
                        break;
                }
                return true;
            }
        };
        mStringBuilder = new StringBuilder();
        points = new HashMap<String, ArticleLastReadingPoint>();
        mFailedCounts = new SparseIntArray();
        mContext = context;
        mPath = path;
        this.mArticleList = articleList;
        mStringBuilder.append("http://127.0.0.1/");
        mStringBuilder.append("OPS/");

        // May be null; every method that sends messages checks it first.
        mHandler = mContext.getHandler();

        // Runs before any view exists, so the copied end image is in private storage before the
        // first page references it.
        createArticleEndImageFile();
        this.mIsQRMode = isQRMode;

        // create internal objects
        mLoadHandler = new LoadHandler();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, giving zero rows.
        return mArticleList == null ? 0 : mArticleList.size();
    }

    @Override
    public int getFailedCount(String url) {
        // Counts are keyed by url.hashCode(); a URL that never failed yields 0.
        return mFailedCounts.get(url.hashCode(), 0);
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0..size-1 give null instead of throwing.
        if (position < 0 || position > mArticleList.size()-1) {
            return null;
        }
        return mArticleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public ArticleLastReadingPoint getPoint(String key) {
        // Returns null when no point was stored for the key.
        return points.get(key);
    }

    @Override
    public View getView(final int position, final View view, ViewGroup viewgroup) {
        ArticleView articleView = (ArticleView)view;
        // Only views carrying a ViewHolder tag are reused; an untagged view is discarded so a
        // fresh ArticleView is built below.
        if (articleView != null && articleView.getTag() == null) {
            articleView = null;
        }

        try {
            ViewHolder viewHolder = null;
            if (articleView == null) {
                articleView = new ArticleView(mContext);
                articleView.setIsQRMode(mIsQRMode);

                viewHolder = new ViewHolder();
                viewHolder.webview = (WebView)articleView.findViewById(R.id.web_view);

                // Block long clicks on the WebView.
                viewHolder.webview.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return true;
                    }
                });
                articleView.setTag(viewHolder);
                // Registers this adapter as the view's callback, so its navigation, close, click
                // and reading-point calls come back here.
                articleView.initialize(this);
                articleView.setDrawingCacheEnabled(false);
                articleView.getChildAt(0).setDrawingCacheEnabled(false);
            }
            else {
                viewHolder = (ViewHolder)articleView.getTag();
            }

            // The column width is the smaller screen side, so a 1200x1920 screen gives a
            // 1200-pixel column in both orientations.
            int displayWidth = ReaderCommonUIUtils.getRealScreenWidth();
            int displayHeight = ReaderCommonUIUtils.getRealScreenHeight();
            // Ensure webview does not scroll to the side in portrait mode
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.min(displayWidth, displayHeight), ViewGroup.LayoutParams.MATCH_PARENT);
            // Centred, so in landscape the extra width is split evenly as margins on both sides.
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            articleView.getChildAt(0).setLayoutParams(lp);

            // Set the background color
            articleView.getChildAt(0).setBackgroundColor(Color.parseColor(JSHelper.getBackgroundColor(mContext.getSettings())));

            // The guard skips content loading for out-of-range positions; the styled but empty
            // view is still returned.
            if (viewHolder != null && mArticleList != null
                    && position >= 0 && position < mArticleList.size()) {

                // Font Size
                int fontSize = Constants.Settings.FONT_SIZE[mContext.getSettings().getFontSize() - 1];
                // FONT_SIZE is zero-based while the setting starts at 1, so setting 1 selects
                // FONT_SIZE[0].
                viewHolder.webview.getSettings().setDefaultFontSize(fontSize);

                // Font Family
                String fontFamily = getFontFamily();
                viewHolder.webview.getSettings().setStandardFontFamily(fontFamily);

                // Set the scroll bar style
                if (viewHolder.webview.isVerticalScrollBarEnabled()) {
                    viewHolder.webview.setVerticalScrollBarEnabled(false);
                }

                viewHolder.webview.setFocusableInTouchMode(false);

                viewHolder.webview.setFocusable(false);

                int indx = mContext.getSettings().getTypefaceId();
                // Typeface ids are 1-based: id 1 selects element 0 of the available list.
                TypefaceInfo info = mContext.getParameters().getAvaialbaleTypefaces().get(indx-1);

                viewHolder.webview.getSettings().setStandardFontFamily(info.getName());

                // Set the background color
                viewHolder.webview.setBackgroundColor(Color.parseColor(JSHelper.getBackgroundColor(mContext.getSettings())));

                // The ref is stored as the WebView tag; onRun later uses that tag to look up a
                // saved scroll position in points.
                final String ref = mArticleList.get(position).getRef();
                viewHolder.webview.setTag(ref);

                // init overwrites all four task fields, so a pooled task carries nothing over from
                // its previous article.
                FetchHtmlData fetchHtml = getTask();
                fetchHtml.init(viewHolder.webview, ref, articleView, position);
                // Only queues the work; the page appears once LoadHandler receives the finished
                // HTML.
                mContext.addAppTask(fetchHtml);

            }
        } catch (Exception ex) {
            // Any failure is logged and the view is still returned, possibly without content.
            Log.e(TAG, " [DRP]      [failed to get view for position] " + position, ex);
        }
        return articleView;
    }

    @Override
    public void incrementFailedCound(String url) {
        // Adds one to the count for this URL, starting from 0 on its first failure.
        int nbrFailed = getFailedCount(url);

        mFailedCounts.put(url.hashCode(), nbrFailed+1);
    }

    @Override
    public void onChangeArticle(boolean next) {
        if (mHandler != null){
            // Drops any pending 946 message before posting 940 with arg1 set to 1 for next and -1
            // for previous.
            mHandler.removeMessages(946);
            mHandler.obtainMessage(940, next?1:-1, 0).sendToTarget();
        }
    }

    @Override
    public void onClose() {

        if (mHandler != null){
            // Cancels the same pending 946 message that webviewClicked queues, then sends 908
            // through hideTextPreview.
            mHandler.removeMessages(946);
        }

        hideTextPreview();
    }

    @Override
    public void putPoint(String key, ArticleLastReadingPoint point) {
        points.put(key, point);
    }

    @Override
    public void webviewClicked() {
        Message msg = null;
        if (mHandler != null){
            // A zero delay queues the message at once; onChangeArticle and onClose remove pending
            // messages with this same what value.
            msg=mHandler.obtainMessage(946, 0, 0);
            mHandler.sendMessageDelayed(msg, 0);
        }
    }

    /**
     * Copy the article end picture to local directory
     */
    private void createArticleEndImageFile() {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Copies the bundled asset into the app's private files directory; an IOException is
            // logged and the adapter carries on without the file.
            inputStream = mContext.getAssets().open(ARTICLE_END_IMAGE);
            outputStream = mContext.openFileOutput(ARTICLE_END_IMAGE, Context.MODE_PRIVATE);

            IOUtils.copy(inputStream, outputStream);
            inputStream.close();
            outputStream.close();
        } catch (IOException ex) {
            Log.e(TAG, " [DRP]      [Unable to create temporary article end image file] " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            IOUtils.close(inputStream);
            IOUtils.close(outputStream);
        }
    }

    private String getFontFamily() {
        int indx = mContext.getSettings().getTypefaceId();
        // Uses the same 1-based lookup as getView: id 1 maps to element 0.
        TypefaceInfo info = mContext.getParameters().getAvaialbaleTypefaces().get(indx-1);
        return info.getName();

    }

    private void hideTextPreview() {
        if (mHandler != null) {
            // Sent without delay, and only when a handler exists.
            mHandler.sendEmptyMessage(908);
        }


    }

    private class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The message object must be a DataWrapper built by onRun.
            String url = ((DataWrapper)msg.obj).baseUrl;
            String data = ((DataWrapper)msg.obj).data;
            ArticleView view = ((DataWrapper)msg.obj).articleview;

            // Hands both the base URL and the prepared HTML to the ArticleView.
            view.loadUrl(url, data);
        }
    }

    /**
     * Bundles the base URL, finished HTML and target view into one message object for LoadHandler.
     */
    private class DataWrapper {
        public String baseUrl;
        public String data;
        public ArticleView articleview;

        DataWrapper(String baseUrl, String data, ArticleView view) {
            this.baseUrl = baseUrl;
            this.data = data;
            this.articleview = view;
        }
    }


    private class FetchHtmlData extends BaseTask {
        private int position;
        private ArticleView articleview;
        private String url;
        private WebView webview;

        /**
         * Decodes the stream as UTF-8 in 1024-char chunks and closes it afterwards; a null stream
         * yields an empty string.
         */
        public String convertStreamToString(InputStream is) throws IOException {
            if (is != null) {
                Writer writer = new StringWriter();

                char[] buffer = new char[1024];
                try {
                    Reader reader = new BufferedReader(
                            new InputStreamReader(is, "UTF-8"));
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        writer.write(buffer, 0, n);
                    }
                } finally {
                    is.close();
                }
                return writer.toString();
            } else {
                return "";
            }
        }

        public void init(WebView webview, String url, ArticleView view, int position) {
            this.position = position;
            this.articleview = view;
            this.webview = webview;
            this.url = url;
        }


        private String getFontFamiliesCss() {
            List<TypefaceInfo> infos = mContext.getParameters().getAvaialbaleTypefaces();
            String css = new String();
            for(TypefaceInfo info: infos) {
                css += "@font-face { font-family: ";
                css += info.getName();
                css += "; src: url(http://127.0.0.1";
                css += info.getPath();
                css += ");}\n";

            }
            return css;
        }


        @Override
        protected Message getMessage(int what) {
            // Returns null; the task posts its own message from onRun.
            return null;
        }

        @Override
        protected void onRun() throws Throwable {
            // create object and post message
            String url = mStringBuilder.toString() + this.url;

            InputStream is = null;
            try {
                is = ContentReader.getInstance().get("OPS/" + this.url);
                String data = convertStreamToString(is);

                String script = mContext.getJsInjection();

                // The scroll position stays 0 unless a point was saved under this WebView's tag.
                int getScrollY = 0;
                if(webview.getTag() != null){
                    if(points.containsKey(webview.getTag())){
                        getScrollY = points.get(webview.getTag()).getScrollY();
                    }
                }

                // Fills the script's placeholder comments before the script goes into the page;
                // placeholders left unreplaced remain as comments.
                script = script.replace("/*INSERT_FONT_FAMILIES*/", getFontFamiliesCss());

                // Add css image alignment override when image correction is required.
                if (mContext.getParameters().isHtmlImagesCorrectionRequired()) {
                    script = script.replace("/*INSERT_IMG_ALIGN_CENTER*/", mContext.getString(R.string.css_img_align_center));
                }

                // Insert the load complete script, then inject the script into the head.
                script = script.replace("/*INSERT_ON_LOAD*/", JSHelper.getOnLoadCompleteScript(mContext.getSettings(), getScrollY, mContext.getResources().getConfiguration().orientation));
                // String.replace swaps every exact "<head>"; a head tag written differently, such
                // as with attributes, is left alone and no script is injected.
                data = data.replace("<head>", script);

                // Add the end image after the body of the article.
                String endImagePath = "http://127.0.0.1/android_asset/article_end.png";
                // With image correction, the end image points at the file copied in the
                // constructor instead of the asset URL.
                if (mContext.getParameters().isHtmlImagesCorrectionRequired()) {
                    endImagePath = "file://" + mContext.getFilesDir() + "/" + ARTICLE_END_IMAGE;
                }

                // Without feature 27 the turn_page raw resource follows the end image; otherwise
                // only the image is added.
                if (!NookApplication.hasFeature(27)) {
                    String navImgHtml = "<table width=\"100%\"<tr><td align=\"center\" ><br><img src=\"" + endImagePath + "\" /><br><br></td></tr></table>";
                    String navHtml = AndroidUtils.getFromResourceAsString(mContext, R.raw.turn_page);
                    data = data.replace("</body>", navImgHtml + navHtml + "</body>");
                } else {
                    final String navImgHtml = "<table width=\"100%\"<tr><td align=\"center\" ><br><img src=\"" + endImagePath + "\" /><br><br></td></tr></table></body>";
                    data = data.replace("</body>", navImgHtml);
                }

                // Add bottom link the end of the article.
                String prevTitle = "";
                String prevBy = "";
                String nextTitle = "";
                String nextBy = "";
                String bottomLinkHtml = mContext.getResources().getString(R.string.html_article_view_bottom);
                // Non-first articles take the previous title and byline, with nulls turned into
                // ""; the first article hides the previous cell through a CSS placeholder.
                if(position > 0){
                    if(mArticleList.get(position-1) != null){
                        prevTitle = mArticleList.get(position-1).getTitle();
                        prevBy = mArticleList.get(position-1).getByline();
                        prevTitle = prevTitle == null ? "" :prevTitle;
                        prevBy = prevBy == null ? "" :prevBy;
                    }
                }
                else{
                    data = data.replace("/*#bottom_links td.prev visibility*/", "visibility:hidden;");
                }
                // The last article hides the next cell the same way; other articles fill the next
                // title and byline.
                if(position < mArticleList.size()-1){
                    if(mArticleList.get(position+1) != null){
                        nextTitle = mArticleList.get(position+1).getTitle();
                        nextBy = mArticleList.get(position+1).getByline();
                        nextTitle = nextTitle == null ? "" :nextTitle;
                        nextBy = nextBy == null ? "" :nextBy;
                    }
                }
                else{
                    data = data.replace("/*#bottom_links td.next visibility*/", "visibility:hidden;");
                }

                // font size in pt based on default font size
                int defaultFontSize = (int) ReaderCommonUIUtils.getDefaultFontSize(mContext);
                String fontSizeHtml = "font-size: "+defaultFontSize+"pt;";
                // Replaces the CSS placeholder with the default size, e.g. 12 gives "font-size:
                // 12pt;".
                data = data.replace("/*#bottom_links font-size: %%pt;*/", fontSizeHtml);

                bottomLinkHtml = bottomLinkHtml.replace("%%PreviousArticle%%", mContext.getString(R.string.previous_article));
                bottomLinkHtml = bottomLinkHtml.replace("%%NextArticle%%", mContext.getString(R.string.next_article));
                bottomLinkHtml = bottomLinkHtml.replace("%%PreviousTitle%%", prevTitle);
                bottomLinkHtml = bottomLinkHtml.replace("%%NextTitle%%", nextTitle);
                bottomLinkHtml = bottomLinkHtml.replace("%%PreviousByline%%", prevBy);
                bottomLinkHtml = bottomLinkHtml.replace("%%NextByline%%", nextBy);

                // The end image was already placed before the closing body tag, so the links land
                // after it.
                data = data.replace("</body>", bottomLinkHtml + "</body>");

                if (mContext.getParameters().isHtmlImagesCorrectionRequired()){
                    data = data.replace("href=\"css/",  "href=\"file://"+mPath+"/OPS/"+"/css/");
                    data = data.replace("src=\"images/",  "src=\"file://"+mPath+"/OPS/"+"/images/");

                    // Every img tag gets an onload handler calling resize(this).
                    data = data.replace("<img ", "<img onload=\"resize(this);\" ");
                }

                // The local url here is the full base URL, not the task's ref field.
                Message msgData =  mLoadHandler.obtainMessage(1, new DataWrapper(url, data, articleview));
                msgData.sendToTarget();

            } finally {
                if (is != null) {
                    is.close();
                }

                // Runs in finally, so the task returns to the pool even when reading or building
                // fails; it may be reused as soon as this returns.
                returnTask(this);
            }
        }
    }

    protected FetchHtmlData getTask() {
        // An empty pool returns null, in which case a new task is created.
        FetchHtmlData removeFirst = fetchHtmlCache.poll();
        if (removeFirst == null) {
            removeFirst = new FetchHtmlData();
        }

        return removeFirst;
    }

    protected void returnTask(FetchHtmlData task) {
        fetchHtmlCache.offer(task);
    }

    /**
     * getView stores this as the ArticleView tag; its presence marks a view as reusable.
     */
    public static class ViewHolder extends GestureDetector.SimpleOnGestureListener {
        public WebView webview;
    }
}
