/*
 * Supplies one ArticleView page per article and builds each page's HTML in a background task.
 * getView reuses or creates a view, styles its WebView from Settings, then initializes a pooled
 * FetchHtmlData task and queues it on the reader engine. The task reads the article from
 * ContentReader and splices in scripts, fonts, an end image and previous/next links. It posts the
 * result to LoadHandler, which loads it into the view. As the views' callback, the adapter also
 * keeps per-URL failure counts and reading points, and relays close, article-change and click
 * events to the activity's UI handler as message codes.
 */
package com.bn.nook.reader.adapters;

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
import com.lorvoro.app.lib.R;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.content.Constants;
import com.bn.nook.reader.content.ContentReader;
import com.bn.nook.reader.lib.model.TypefaceInfo;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.reader.model.Article;
import com.bn.nook.drpcommon.model.ArticleLastReadingPoint;
import com.bn.nook.reader.tasks.BaseTask;
import com.bn.nook.drpcommon.views.ArticleView;
import com.bn.nook.reader.util.JSHelper;
import com.bn.nook.reader.util.Settings;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ArticlesAdapter extends BaseAdapter implements ArticleView.IArticleViewCallback {

    /**
     * Stored as the ArticleView tag; a tag of this type is what marks a view as reusable in
     * getView.
     */
    public static class ViewHolder extends GestureDetector.SimpleOnGestureListener {
        public WebView webview;
    }

    private static final String TAG = ArticlesAdapter.class.getSimpleName();
    private ReaderActivity mContext;

    private String mPath;
    private List<Article> mArticleList;
    private Handler mHandler; 
    /**
     * Pool of idle fetch tasks: getTask takes from it, and each task puts itself back when onRun
     * finishes. A concurrent queue, since tasks return themselves from whatever thread runs them.
     */
    private ConcurrentLinkedQueue<FetchHtmlData> fetchHtmlCache = new ConcurrentLinkedQueue<FetchHtmlData>();

    /**
     * Load failure count per URL, keyed by the URL's hashCode; keys not present read as 0.
     */
    private SparseIntArray mFailedCounts = new SparseIntArray();
    protected boolean mIsQRMode;

    private LoadHandler mLoadHandler;
    private StringBuilder mStringBuilder = new StringBuilder();
    /**
     * Last reading point per article URL, written by the views through putPoint; onRun reads it to
     * restore the scroll offset.
     */
    private Map<String,ArticleLastReadingPoint>  points = new HashMap<String,ArticleLastReadingPoint>();

    public ArticlesAdapter(ReaderActivity context, String path, List<Article> articles, boolean isPDF, int firstPage, boolean isQRMode) {

        mContext = context;
        mPath = path;
        mArticleList = articles;
        mStringBuilder.append("http://127.0.0.1/");
        mStringBuilder.append("OPS/");
        mHandler = mContext.getUIHandler();
        createArticleEndImageFile();
        mIsQRMode = isQRMode;
        // Created without a Looper argument, so it delivers on the thread that ran this
        // constructor; loadUrl then runs there rather than on the thread running the fetch task.
        mLoadHandler = new LoadHandler();
    }



    private class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            String baseUrl = ((DataWrapper)msg.obj).baseUrl;
            String data = ((DataWrapper)msg.obj).data;
            ((DataWrapper)msg.obj).articleview.loadUrl(baseUrl, data);
        }
    }


    private class DataWrapper {
        public String baseUrl;
        public String data;
        public ArticleView articleview;
        DataWrapper(String baseUrl, String data, ArticleView av) {
            this.baseUrl = baseUrl;
            this.data = data;
            this.articleview = av;
        }
    }
    /**
     * Consumes every event, but only ACTION_UP has an effect: it stops the parent from
     * intercepting the gesture and hides the text preview.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch(event.getAction()){
            case MotionEvent.ACTION_UP:
                v.getParent().requestDisallowInterceptTouchEvent(true);
                hideTextPreview();
                break;
            }
            return true;
        }
    };
    
    
    @Override
    public int getFailedCount(String url) {
        // Shares the hash key with incrementFailedCound, so both must keep keying by hashCode.
        return mFailedCounts.get(url.hashCode(), 0);
    }


    @Override
    public int getCount() {
        return mArticleList == null ? 0 : mArticleList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0..size-1 return null rather than throwing.
        return position < 0 || position > mArticleList.size() - 1 ? null
                : mArticleList.get(position);

    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
       ArticleView articleView = (ArticleView) convertView;

        // A recycled view without a tag was not built here, so it is discarded and a new one is
        // created.
        if (articleView != null && articleView.getTag() == null) {
            articleView = null;
        }
         ViewHolder holder = null;
        try {
            if (articleView == null) {
                holder = new ViewHolder();
               articleView = new ArticleView(mContext);
                articleView.setIsQRMode(mIsQRMode);
                holder.webview = (WebView) articleView
                        .findViewById(R.id.web_view);
                // Long clicks are consumed and ignored, so the WebView's own long-press handling
                // never runs.
                holder.webview
                        .setOnLongClickListener(new WebView.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {      
                                return true;
                            }
                        });
                articleView.setTag(holder);
                // initialize receives this adapter, which implements the view's callback interface
                // for failure counts, reading points and navigation events.
                articleView.initialize(this);
                articleView.setDrawingCacheEnabled(false);
                articleView.getChildAt(0).setDrawingCacheEnabled(false);
            } else {
                holder = (ViewHolder) articleView.getTag();
            }

            int width = ReaderCommonUIUtils.getRealScreenWidth();
            int height = ReaderCommonUIUtils.getRealScreenHeight();

            // Content width is the shorter screen side, centred, in either orientation; e.g. a
            // 1200x1920 screen gives a 1200-pixel column in portrait and landscape alike.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.min(width, height),
                FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            articleView.getChildAt(0).setLayoutParams(params);

            articleView.getChildAt(0).setBackgroundColor(
                Color.parseColor(JSHelper.getBackgroundColor(Settings.getInstance())));

            // A position outside the list leaves the view styled but with no content task queued.
            if (holder != null && mArticleList != null
                    && position >= 0 && position < mArticleList.size()) {

                // The font size setting is 1-based: setting 1 reads FONT_SIZE[0].
                int size = Constants.Settings.FONT_SIZE[Settings.getInstance().getFontSize() - 1];

                holder.webview.getSettings().setDefaultFontSize(size);
                String fontFamily = getFontFamily();
                holder.webview.getSettings().setStandardFontFamily(fontFamily);

                if (holder.webview.isVerticalScrollBarEnabled())
                    holder.webview.setVerticalScrollBarEnabled(false);

                holder.webview.setFocusableInTouchMode(false);
                holder.webview.setFocusable(false);

                // The typeface id is 1-based too; this sets the same name getFontFamily returned
                // above.
                TypefaceInfo typefaceInfo = mContext
                        .getParameters().getAvaialbaleTypefaces().get(
                        Settings.getInstance().getTypefaceId() - 1);
                holder.webview.getSettings().setStandardFontFamily(
                    typefaceInfo.getName());

                holder.webview.setBackgroundColor(Color
                        .parseColor(JSHelper.getBackgroundColor(Settings.getInstance())));

                String url = mArticleList.get(position).getRef();
                // This URL tag is what onRun uses to find a stored reading point for this WebView.
                holder.webview.setTag(url);

                // The task runs later on the engine, so getView returns before the article HTML is
                // loaded.
                FetchHtmlData task = getTask();
                task.init(holder.webview, url, articleView, position);
                ReaderActivity.getDrpReaderEngine().addAppTask(task);
             }

        } catch (Exception e) {
            // Any failure is logged and the view built so far is returned, which can be null if
            // constructing the view itself failed.
            Log.e(TAG, " [DRP]      [failed to get view for position] "
                    + position, e);
        }

        return articleView;
    }    

    private void createArticleEndImageFile() {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = mContext.getAssets().open("article_end.png");
            os = mContext.openFileOutput("article_end.png", Context.MODE_PRIVATE);
            IOUtils.copy(is, os);
            is.close();
            os.close();
        } catch (IOException e) {
            // Failure is only logged; the adapter is still constructed.
            Log.e(TAG, " [DRP]      [Unable to create temporary article end image file] " + e.getMessage());
            e.printStackTrace();
        } finally {
            IOUtils.close(is);
            IOUtils.close(os);
        }
    }



    private String getFontFamily() {
        TypefaceInfo typefaceInfo = mContext.getParameters()
                .getAvaialbaleTypefaces()
                .get(Settings.getInstance().getTypefaceId() - 1);

        String fontFamily = typefaceInfo.getName();

        return fontFamily;
    }

    /**
     * Does nothing when the activity supplied no UI handler; the same guard precedes every handler
     * use below.
     */
    private void hideTextPreview() {
        if ( null != mHandler ){
            mHandler.sendEmptyMessage(908);
        }
    }

    @Override
    public void putPoint(String url, ArticleLastReadingPoint point) {
        points.put(url, point);
    }

    @Override
    public ArticleLastReadingPoint getPoint(String url) {
        return points.get(url);
    }



    @Override
    public void incrementFailedCound(String url) {
        // Reads, increments and writes back under the same hash key; a URL's first failure stores
        // 1.
        int count = getFailedCount(url);
        mFailedCounts.put(url.hashCode(), ++count);
    }

 
    @Override
    public void onClose() {
        if ( null != mHandler ){
            // Drops a click message still queued by webviewClicked before hiding the preview, so
            // that click is not delivered after the close.
            mHandler.removeMessages(946);
        }
        hideTextPreview();
    }



    @Override
    public void onChangeArticle(boolean isNext) {
        if ( null != mHandler ){
            mHandler.removeMessages(946);
        }
        if ( null != mHandler ){
            // arg1 carries the direction: 1 for next, -1 for previous. As in onClose, any queued
            // click message is dropped first.
            mHandler.obtainMessage(940, isNext ? 1 : -1, 0).sendToTarget();

        }
    }


    @Override
    public void webviewClicked() {
        if ( null != mHandler ){
            // Posted to the queue rather than handled directly, so an onClose or onChangeArticle
            // that runs before the queue reaches it can still cancel it with removeMessages(946).
            mHandler.sendMessageDelayed(
                    mHandler.obtainMessage(946, 0, 0),
                    0);
        }
    }

    /**
     * Reuses an idle task when the pool has one, otherwise allocates. Callers must call init
     * before queuing, since a reused task still holds its previous page's fields.
     */
    protected FetchHtmlData getTask() {
        FetchHtmlData task;
        task = fetchHtmlCache.poll();
        if (task == null) {
            task = new FetchHtmlData();
        }
        return task;
    }

    protected void returnTask(FetchHtmlData task) {
        fetchHtmlCache.offer(task);
    }

    /**
     * Pooled background job for one article page; init binds it to a WebView, its ArticleView, the
     * article ref and the list position.
     */
    private class FetchHtmlData extends BaseTask {

        private int position;
        private ArticleView articleview;
        private WebView webview;
        private String url;

        public String convertStreamToString(java.io.InputStream is)
                throws IOException {
            // A null stream yields an empty string rather than an exception. Otherwise the text is
            // decoded as UTF-8 in 1024-char chunks, and the stream is closed even if reading
            // fails.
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

        public void init(WebView webview, String url, ArticleView articleview,
                int position) {
            this.position = position;
            this.articleview = articleview;
            this.webview = webview;
            this.url = url;
        }

        @Override
        protected Message getMessage(int result) {
            // No completion message is produced; the finished HTML reaches the view through
            // mLoadHandler instead.
            return null;
        }

        private String getFontFamiliesCss() {
            List<TypefaceInfo> tfList = mContext.getParameters().getAvaialbaleTypefaces();
            String buffer = new String();
            for (TypefaceInfo tf : tfList) {
                buffer +="@font-face { font-family: ";
                buffer +=tf.getName();
                buffer +="; src: url(http://127.0.0.1";
                buffer +=tf.getPath();
                buffer +=");}\n";
            }
            return buffer;
        }

        /**
         * Runs on the engine after getView queues it: loads the article's raw HTML, rewrites it in
         * a fixed order, and posts the result for loading.
         */
        @Override
        protected void onRun() throws Throwable {

            String baseUrl = "";

            baseUrl = mStringBuilder.toString() + url;

            InputStream is = null;
            try {
                ContentReader contentReader = ContentReader.getInstance();
                is = contentReader.get("OPS/" + url);
                String data = convertStreamToString(is);

                // Closed and nulled right after reading so the finally block does not close it
                // again.
                if (null != is) {
                    is.close();
                    is = null;
                }

                String jsInjection = mContext.getJsInjection();
                int scrollPosition = 0;
                // The tag holds the URL set in getView; with no stored point for it, the page
                // starts at scroll offset 0.
                if ( 
                        webview.getTag() != null && 
                        points.containsKey(webview.getTag())
                    ) {
                    scrollPosition = points.get(webview.getTag())
                            .getScrollY();
                }
                // String.replace substitutes every occurrence, so each placeholder is filled
                // wherever the injection template contains it.
                String injection = jsInjection.replace("/*INSERT_FONT_FAMILIES*/", getFontFamiliesCss());

                // When correction is not required, the image-centering placeholder stays in the
                // text unchanged.
                if (mContext.getParameters()
                            .isHtmlImagesCorrectionRequired()) {
                        injection = injection.replace(
                            "/*INSERT_IMG_ALIGN_CENTER*/",
                            mContext.getString(R.string.css_img_align_center));
                }

                    injection = injection.replace(
                        "/*INSERT_ON_LOAD*/",
                        JSHelper.getOnLoadCompleteScript(
                                Settings.getInstance(), scrollPosition));

                // Every <head> tag in the article is replaced by the injection text, placing
                // scripts and styles ahead of the body content.
                data = data.replace("<head>", injection);

                String articleEndImagePath = "";
                if (mContext.getParameters()
                        .isHtmlImagesCorrectionRequired()) {
                    articleEndImagePath = "file://" +
                            mContext.getFilesDir() + "/article_end.png";
                } else {
                    articleEndImagePath = "http://127.0.0.1/android_asset/article_end.png";
                }


                // Without feature 27, the turn_page raw resource is also appended after the end
                // image.
                if (!NookApplication.hasFeature(27)) {
                    data = data.replace(
                        "</body>",
                        "<table width=\"100%\"" + "<tr><td align=\"center\" ><br><img src=\""
                            + articleEndImagePath + "\" /><br><br></td></tr></table>"
                            + AndroidUtils.getFromResourceAsString(mContext, R.raw.turn_page) + "</body>");
                } else {
                    data = data.replace(
                        "</body>",
                        "<table width=\"100%\"" + "<tr><td align=\"center\" ><br><img src=\""
                            + articleEndImagePath + "\" /><br><br></td></tr></table></body>");

                }
                // The later replace targets the </body> re-added just above, so the bottom links
                // land after the end image; the template gets its own closing tag appended so the
                // document still ends with </body>.
                String articleHtmlTemplate = mContext.getResources()
                        .getString(R.string.html_article_view_bottom);

                String previousArticleTitle = "";
                String nextArticleTitle = "";
                String previousArticleByline = "";
                String nextArticleByline = "";

                // Example: with three articles at position 2, the previous title and byline come
                // from article 1 and the next cell is hidden; at position 0 the previous cell is
                // hidden instead. Null titles or bylines become empty strings.
                if (position > 0) {
                    if (mArticleList.get(position - 1) != null) {
                        String title = mArticleList.get(position - 1).getTitle();
                        String byline = mArticleList.get(position - 1).getByline();
                        if (title == null) title = "";
                        if (byline == null) byline = "";
                        previousArticleTitle = title;
                        previousArticleByline = byline;
                    }
                } else {
                    data =  data.replace("/*#bottom_links td.prev visibility*/",
                            "visibility:hidden;");
                }

                if (position < mArticleList.size() - 1) {
                    if (mArticleList.get(position + 1) != null) {
                        String title = mArticleList.get(position + 1).getTitle();
                        String byline = mArticleList.get(position + 1).getByline();
                        if (title == null) title = "";
                        if (byline == null) byline = "";
                        nextArticleTitle = title;
                        nextArticleByline = byline;
                    }
                } else {
                    data = data.replace("/*#bottom_links td.next visibility*/",
                            "visibility:hidden;");
                }

                // Fills the bottom-links font-size placeholder with the reader's default size in
                // points.
                data = data.replace(
                        "/*#bottom_links font-size: %%pt;*/",
                        "font-size: " + ReaderCommonUIUtils.getDefaultFontSize(mContext) + "pt;");

                articleHtmlTemplate = articleHtmlTemplate.replace(
                        "%%PreviousArticle%%",
                        mContext.getString(R.string.previous_article));
                articleHtmlTemplate = articleHtmlTemplate.replace(
                        "%%NextArticle%%", mContext.getString(R.string.next_article));
                articleHtmlTemplate = articleHtmlTemplate.replace(
                        "%%PreviousTitle%%", previousArticleTitle);
                articleHtmlTemplate = articleHtmlTemplate.replace(
                        "%%NextTitle%%", nextArticleTitle);
                articleHtmlTemplate = articleHtmlTemplate.replace(
                        "%%PreviousByline%%", previousArticleByline);
                articleHtmlTemplate = articleHtmlTemplate.replace(
                        "%%NextByline%%", nextArticleByline);
                articleHtmlTemplate += "</body>";

                data = data.replace("</body>", articleHtmlTemplate);

                String imagePathHdr = "";
                if (mContext.getParameters()
                        .isHtmlImagesCorrectionRequired()) {
                    imagePathHdr = "file://";
                    data = data.replace("href=\"css/",
                            "href=\"" + imagePathHdr + mPath + "/OPS/" + "/css/");
                    data = data.replace(
                            "src=\"images/",
                            "src=\"" + imagePathHdr + mPath + "/OPS/" + "/images/");
                    data = data.replace("<img ", "<img onload=\"resize(this);\" ");
                }

                // Hands the finished HTML to LoadHandler, which calls loadUrl on its own thread;
                // the handler does not examine what=1.
                mLoadHandler.obtainMessage(1, new DataWrapper(baseUrl, data, articleview)).sendToTarget();
            } finally {
                if (is != null)
                    is.close();
                // The task returns itself to the pool even when reading or rewriting throws, so
                // tasks are always reused; its fields keep the last page's references until the
                // next init.
                returnTask(this);

            }
        }
    }
}
