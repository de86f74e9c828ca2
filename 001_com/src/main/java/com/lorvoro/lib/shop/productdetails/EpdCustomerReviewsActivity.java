/*
 * Shows a product's customer reviews as one generated HTML page in a WebView, split into
 * horizontal pages that a footer and the pagination keys step through. Once the cloud handler is
 * ready, a background task loads a review cursor for the product and the chosen sort order. Each
 * time a cursor arrives, the whole page is rebuilt from it, reloaded, and scrolled back to the
 * page remembered in mShouldJumpToPage. Script in the page calls back through the "Android" bridge
 * to report page counts, load more reviews, and send "helpful" votes or abuse reports. Votes and
 * reports are tracked in ReviewFeedback's shared sets, so a rebuilt page still shows which reviews
 * were already handled.
 */
package com.lorvoro.lib.shop.productdetails;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.gpb.util.GPBAppConstants;
import com.bn.nook.widget.StringResourceArrayAdapter;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.PageFooter;
import com.lorvoro.lib.shop.ShopCloudRequestActivity;
import com.lorvoro.lib.shop.common.cloud.AbstractGetCustomReviewsTask;
import com.lorvoro.lib.shop.widget.ReviewFeedback;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.util.AndroidUtils;

import org.json.JSONObject;

public class EpdCustomerReviewsActivity extends
        ShopCloudRequestActivity implements PageFooter.IPageContent {

    private static final String TAG = EpdCustomerReviewsActivity.class.getSimpleName();

    /**
     * Intent extra holding the product EAN used for every review fetch.
     */
    public static String EXTRA_EAN = "extra_ean";
    /**
     * Intent extra holding an int ordinal of ReviewSortOrder, not the enum itself.
     */
    public static String EXTRA_SORT_TYPE = "extra_sort_type";

    /**
     * Zero-based page that onPageFinished scrolls to after each reload. It is 0 after a new fetch
     * and the current page after a "read more".
     */
    private int mShouldJumpToPage = 0;

    private WebView mWebView;
    /**
     * Fixed HTML head with viewport, fonts and CSS, built once in onCreate and put before every
     * page generated by setupCustomerReviews.
     */
    private String mHtmlPrefixTag;
    private PageFooter mFooter;
    private EpdPagenationJavascriptInterface mInterface;

    private String mEan;
    private GPBAppConstants.ReviewSortOrder mSortType =
            GPBAppConstants.ReviewSortOrder.MOST_HELPFUL;

    private Spinner mSortBySpinner;
    private TextView mCurrentSortType;
    private GetCustomerReviewTask mGetCustomerReviewTask;
    private Cursor mReviewsCursor;
    /**
     * Total number of reviews reported by the task. It is compared with the cursor's row count to
     * decide whether the "Read more" button appears.
     */
    private int mTotalReviewCount;
    private AlertDialog mDialog;
    /**
     * Review the open report dialog applies to. It is set on each showReportDialog call because
     * the dialog itself is reused.
     */
    private int mCommentReviewId;
    /**
     * Reason chosen in the report dialog. Null keeps the Send button disabled.
     */
    private GPBAppConstants.ReviewCommentValue mReviewComment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature and flags must be set before super.onCreate and setContentView.
        // Android rejects requestWindowFeature once content has been added.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        NookStyle.apply(this);
        super.onCreate(savedInstanceState);
        EpdUtils.hideStatusBar();
        setContentView(R.layout.epd_customer_reviews_text_fragment_layout);

        WindowManager windowManager = getWindowManager();
        DisplayMetrics mertics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(mertics);

        // Margins are converted from pixels to CSS px by dividing by scaledDensity. A 30px
        // dimension at scaledDensity 1.5 becomes "20.0px", because the int cast applies before the
        // float division.
        mHtmlPrefixTag = "<html><meta name=\"viewport\"\n" +
            "      content=\"\n" +
            "          initial-scale = 1.0 ,\n" +
            "          minimum-scale = 1.0 ,\n" +
            "          maximum-scale = 1.0 ,\n" +
            "          \" /><head><style type=\"text/css\">\n" +
            "  @font-face {\n" +
            "    font-family: MundoSans;\n" +
            "    src: url(\"file:///android_asset/fonts/MundoSans-Regular.ttf\")\n" +
            "  }\n" +
            "  @font-face {\n" +
            "    font-family: Limerock;\n" +
            "    src: url(\"file:///android_asset/fonts/LimeRock-Regular.ttf\")\n" +
            "  }\n" +
            "  p {\n" +
            "    margin-left:" + (int)getResources().getDimension(R.dimen.epd_pdp_text_content_padding_left)/mertics.scaledDensity + "px;" +
            "margin-right:" + (int)getResources().getDimension(R.dimen.epd_pdp_text_content_padding_right)/mertics.scaledDensity + "px;\n" +
            "    text-align:left;" +
            "    font-family: MundoSans;" +
            "  }\n" +
            "  div {\n" +
            "    text-align:center;\n" +
            "  }\n" +
            "  div.feedback {\n" +
            "    text-align:right;\n" +
            "    margin-top:0px;\n" +
            "    margin-bottom:18px;\n" +
            "    margin-right:" + (int)getResources().getDimension(R.dimen.epd_pdp_text_content_padding_right)/mertics.scaledDensity + "px;\n" +
            "  }\n" +
            "  p.bold {\n" +
            "    font-weight: bold;\n" +
            "    margin-top:0px;\n" +
            "    margin-bottom:0px;\n" +
            "    font-family: MundoSans;" +
            "  }\n" +
            "  a.report {\n" +
            "    display:inline-block;\n" +
            "    margin-left:18px;\n" +
            "    margin-right:18px;\n" +
            "    color: #555555;\n" +
            "    font-family: MundoSans;" +
            "  }\n" +
            "</style></head><body>";

        mWebView = (WebView)findViewById(R.id.webview);
        setupWebview(mWebView);

        // Runs before any cursor exists, so the first page only shows the loading spinner.
        setupCustomerReviews();

        View close = findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mEan = getIntent().getStringExtra(EXTRA_EAN);
        // The extra must be a valid ordinal, or the array index throws. Without the extra, the
        // MOST_HELPFUL default is kept.
        mSortType = GPBAppConstants.ReviewSortOrder.values()[getIntent().getIntExtra(
                EXTRA_SORT_TYPE, mSortType.ordinal())];

        mSortBySpinner = (Spinner)findViewById(R.id.sort_by);
        mSortBySpinner.setPopupBackgroundResource(R.drawable.menu_dropdown_panel);

        // Needs mSortType from the intent, so that the spinner starts on the matching row.
        setupRefineDropDown();

        mCurrentSortType = (TextView)findViewById(R.id.current_sort_type);

        setupFooter();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending load and closes the cursor so that no callback renders into a
        // destroyed activity. The status bar hidden in onCreate is shown again afterwards.
        if (mGetCustomerReviewTask != null && !mGetCustomerReviewTask.isCancelled()) {
            mGetCustomerReviewTask.cancel(true);
        }
        if (mReviewsCursor != null && !mReviewsCursor.isClosed()) {
            mReviewsCursor.close();
        }
        super.onDestroy();
        EpdUtils.showStatusBar();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
            mWebView.resumeTimers();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers pauses JavaScript timers for every WebView in the process, including the
        // spinner animation. onResume resumes them.
        if (mWebView != null) {
            mWebView.onPause();
            mWebView.pauseTimers();
        }
    }

    @Override
    public void onNextPage() {
        // Paging runs in page script; the footer only asks for the next or previous page.
        mWebView.loadUrl("javascript:nextPage();");
    }

    @Override
    public void onPrevPage() {
        mWebView.loadUrl("javascript:prevPage();");
    }

    @Override
    public int getTotalPage() {
        // Values are cached by the bridge from the page's own callbacks, so they lag until the
        // script reports them.
        return mInterface.getPages();
    }

    @Override
    public int getCurrentPage() {
        // The script counts pages from 0 and the footer from 1, so script page 2 shows as page 3.
        return mInterface.getCurrentPage() + 1;
    }

    @Override
    protected void onCloudRequestHandlerReady() {
        // The first fetch waits for this callback because the task needs getCloudRequestHandler().
        fetchCustomerReviews(true, mSortType);
    }

    private final AdapterView.OnItemSelectedListener mSortByOnSelectedListener =
            new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The item id is used directly as a ReviewSortOrder ordinal. Selecting the order
            // already shown, including the initial programmatic selection, fetches nothing.
            if (mSortType.ordinal() != (int)id) {
                mSortType = GPBAppConstants.ReviewSortOrder.values()[(int)id];
                fetchCustomerReviews(true, mSortType);
                // This text is replaced right after by setCurrentSortHeader. While the new task
                // has closed the old cursor, the header shows the no-count text.
                mCurrentSortType.setText(ProductDetailsUtil.SORT_OPTIONS[position][0]);
                setCurrentSortHeader();
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Rows come from ProductDetailsUtil.SORT_OPTIONS, where column 0 is a string resource and
     * column 1 a sort ordinal.
     */
    private void setupRefineDropDown() {
        StringResourceArrayAdapter sortAdapter = new StringResourceArrayAdapter(
                this, R.layout.refine_menu_list_item, ProductDetailsUtil.SORT_OPTIONS);
        mSortBySpinner.setAdapter(sortAdapter);
        mSortBySpinner.setOnItemSelectedListener(mSortByOnSelectedListener);
        setCurrentRefinePosition(mSortType.ordinal(),
                ProductDetailsUtil.SORT_OPTIONS, mSortBySpinner);
        mSortBySpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Selects the row whose column 1 equals value. There is no break, so if several rows match,
     * the last one stays selected; if none match, the selection is unchanged.
     */
    private void setCurrentRefinePosition(int value, int[][] resourceArray, Spinner spinnerView) {
        for (int i = 0; i < resourceArray.length; i++) {
            if (resourceArray[i][1] == value) {
                spinnerView.setSelection(i);
            }
        }
    }

    private void setCurrentSortHeader() {
        // With a cursor of 10 rows out of 25 total, the header is formatted with 10 and 25.
        if (hasReviews()) {
            mCurrentSortType.setText(getResources().getString(
                    R.string.showing_reviews_with_count,
                    getCustomerReviewCount(), getTotalReviewCount()));
        } else {
            mCurrentSortType.setText(getResources().getString(R.string.showing_reviews));
        }
    }

    public boolean hasReviews() {
        // False both before the first load and while a new task is loading, because onPreExecute
        // nulls the cursor.
        return mReviewsCursor != null && mReviewsCursor.getCount() > 0;
    }


    public int getTotalReviewCount() {
        return mTotalReviewCount;
    }

    public int getCustomerReviewCount() {
        return (mReviewsCursor == null) ? 0 : mReviewsCursor.getCount();
    }

    /**
     * Regenerates and reloads the whole document from the current cursor on every call, so scroll
     * position is restored afterwards by onPageFinished. A null cursor yields only a visible
     * spinner; an empty cursor yields an empty content block.
     */
    private void setupCustomerReviews() {
        // The content div stays hidden until jumpToPage() has positioned the paginated page.
        String feedbackQuestionMsg = getString(R.string.review_feedback_question);
        String feedbackThankMsg = getString(R.string.review_feedback_thank_you);
        String feedbackYes = getString(R.string.yes);
        String feedbackNo = getString(R.string.no);
        String feedbackReport = getString(R.string.report_review);
        String feedbackReported = getString(R.string.review_reported);
        StringBuilder page = new StringBuilder();
        page.append(mHtmlPrefixTag);
        page.append("<div id='content' style='visibility:hidden'>");
        if (mReviewsCursor != null) {
            if (mReviewsCursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the cursor lacks any of
                // these columns.
                int reviewIdIndex = mReviewsCursor.getColumnIndexOrThrow("review_id");
                int reviewIndex = mReviewsCursor.getColumnIndexOrThrow("review");
                int ratingIndex = mReviewsCursor.getColumnIndexOrThrow("rating");
                int sourceIndex = mReviewsCursor.getColumnIndexOrThrow("author");
                int dateIndex = mReviewsCursor.getColumnIndexOrThrow("date");
                int headlineIndex = mReviewsCursor.getColumnIndexOrThrow("header");
                do {
                    String posterText = ProductDetailsUtil.getCustomerReviewPostInfo(this,
                            mReviewsCursor.getString(sourceIndex),
                            mReviewsCursor.getLong(dateIndex));
                    int reviewId = mReviewsCursor.getInt(reviewIdIndex);
                    // The shared sets outlive this page, so a review voted on or reported earlier
                    // renders in its finished state after a reload.
                    boolean flaged = ReviewFeedback.mYesOrNoSent.contains(reviewId);
                    boolean reported = ReviewFeedback.mReviewReported.contains(reviewId);
                    // Cursor text is HTML-encoded before insertion. Newlines are turned into
                    // breaks only after encoding, so the inserted tags are not escaped.
                    page.append(
                      "<div style='margin-bottom:0px' class='stars' star=\""
                              + String.valueOf(mReviewsCursor.getInt(ratingIndex))
                              + "\"></div>"
                      + "<p style='text-align:center;margin-top:0px'><i>"
                              + htmlEncode(mReviewsCursor.getString(headlineIndex))
                              + "</i></br>"
                      + "<font color='gray'>" + htmlEncode(posterText) + "</font></p>"
                      + "<p>"
                              + htmlEncode(mReviewsCursor.getString(reviewIndex)).replaceAll("\n","</br>")
                              + "</p>");
                    // Element ids carry the review id so that sentYesOrNo and reportedReview can
                    // find this review's message, vote block and report link later.
                    page.append(
                      "<p class='bold' id='review_msg_" + reviewId + "'>"
                              + (flaged ? feedbackThankMsg : feedbackQuestionMsg)
                              + "</p>\n"
                      + "<div class='feedback'>\n"
                    );
                    if (!flaged) {
                        page.append(
                          "  <div id='yesNoBlock_" + reviewId + "' style='display:inline-block;'>\n"
                          + "    <a class='report' id='yes_" + reviewId + "' "
                                  + "onclick='yes(" + reviewId + ")'>" + feedbackYes + "</a>|\n"
                          + "    <a class='report' id='no_" + reviewId + "' "
                                  + "onclick='no(" + reviewId + ")'>" + feedbackNo + "</a>|\n"
                          + "  </div>\n"
                        );
                    }
                    // A reported review gets a link without onclick, so it cannot be reported
                    // again from the page.
                    if (!reported) {
                        page.append(
                          "  <a class='report' id='report_" + reviewId + "' "
                                                       + "onclick='report(" + reviewId + ")'>"
                                                       + feedbackReport + "</a>\n"
                        );
                    } else {
                        page.append(
                          "  <a class='report' id='report_" + reviewId + "'>"
                                                       + feedbackReported + "</a>\n"
                        );
                    }
                    page.append(
                      "</div>\n"
                      + "</br>"
                    );
                } while (mReviewsCursor.moveToNext());
                // "Read more" appears only while rows are missing: 10 rows of 25 show it, 25 of 25
                // do not. Its spinner starts hidden, so init does not animate it.
                if (mReviewsCursor.getCount() < mTotalReviewCount) {
                    page.append("<div id='readmore'>"
                            + "<p style='padding:10px;text-align:center;display:inline-block;"
                            + "outline:#000000 solid medium;' onclick='readMore()'>"
                            + "Read more</p>"
                            + "</div>\n"
                            + "<div><img id='progressimg' style='visibility:hidden'></img></div>\n");
                }
            }
        } else {
            // This spinner has no hidden style, so init starts its animation on load.
            page.append("<div><img id='progressimg'></img></div>");
        }
        page.append("</div>");
        page.append("<script type=\"text/javascript\">");
        // genStar is called before its definition; JavaScript function hoisting makes that work. A
        // rating of 3.7 gives floor 3 full stars and 2 outline stars, always 5 in total for
        // ratings from 0 to 5.
        page.append("genStar('div.stars');"
          + "  function genStar(id) {\n"
          + "    var els = document.querySelectorAll(id);\n"
                  + "    console.log('els = '+els);\n"
          + "    for(var index = 0; index < els.length ; index ++) {\n"
          + "      var el = els[index];\n"
                  + "      console.log(el);\n"
          + "      var max = 5;\n"
          + "      star = el.getAttribute('star');\n"
          + "      var html = \"\";\n"
          + "      for(var i =0; i< Math.floor(star);i++) {\n"
          + "        html += \"<img src='file:///android_asset/image/bn_ic_rate_star_full.png'"
                              + " width='20' height='20' align='middle'>\"\n"
          + "        max--;\n"
          + "      }\n"
          + "      for (var i=0 ; i<max;i++) {\n"
          + "        html += \"<img src='file:///android_asset/image/bn_ic_rate_star_outline.png'"
                              + " width='20' height='20' align='middle'>\"\n"
          + "      }\n"
          + "      el.innerHTML=html;\n"
          + "    }\n"
          + "  }\n");
        // jumpToPage only scrolls and reveals the content when num is below
        // window.nowt_subpager.pages(); otherwise the content stays hidden. Each JS handler calls
        // into the "Android" bridge.
        page.append(
                "function readMore() {\n" +
                "  document.getElementById('readmore').style.visibility = 'hidden';\n" +
                "  imgObj.style.visibility = 'visible';\n" +
                "  progressAnimation();\n" +
                "  Android.fetchMore();\n" +
                "}\n" +
                "function jumpToPage(num) {\n" +
                "  console.log(\"jumpToPage = \"+num+\" \"+window.nowt_subpager.pages());\n" +
                "  if (num < window.nowt_subpager.pages()) {\n" +
                "    scrollTo(window.nowt_subpager.width() * num, 0);\n" +
                "    document.getElementById('content').style.visibility='visible';\n" +
                "    console.log(\"scroll distance = \" + window.nowt_subpager.width() "
                        + "* window.nowt_subpager.currentPage);\n" +
                "    console.log(\"current page = \" "
                        + "+ window.nowt_subpager.currentPage);\n" +
                "    Android.setCurrentPage(window.nowt_subpager.currentPage);\n" +
                "  }\n" +
                "}\n" +
                "function yes(reviewId) {\n" +
                "  Android.feedbackFunction(true, reviewId);\n" +
                "}\n" +
                "function no(reviewId) {\n" +
                "  Android.feedbackFunction(false, reviewId);\n" +
                "}\n" +
                "function report(reviewId) {\n" +
                "  Android.reportFunction(reviewId);\n" +
                "}\n" +
                "function sentYesOrNo(reviewId) {\n" +
                "  document.getElementById('yesNoBlock_'+reviewId).style.visibility='hidden';\n" +
                "  document.getElementById('review_msg_'+reviewId).innerHTML=" +
                JSONObject.quote(feedbackThankMsg) + ";\n" +
                "}\n" +
                "  function reportedReview(reviewId) {\n" +
                "    document.getElementById('report_'+reviewId).innerHTML=" +
                JSONObject.quote(feedbackReported) + ";\n" +
                "  }\n" +
                "  var imgObj = null;\n" +
                "  var animate;\n" +
                "  var progressCount = 0;" +
                "  function init() {\n" +
                "    imgObj = document.getElementById('progressimg');\n" +
                "    if (imgObj.style.visibility != 'hidden') {" +
                "      progressAnimation();" +
                "    }" +
                "  }\n\n" +
                "  function progressAnimation(){\n" +
                "      imgObj.src = 'file:///android_asset/image/spinner_black_0'+" +
                "(progressCount%6)+'.png';\n" +
                "    animate = setTimeout(progressAnimation, 500);\n" +
                "    progressCount++;" +
                "  }" +
                "\n\n" +
                "  window.onload =init;\n");
        // The raw pagination script is inlined into the same script block, after the functions
        // above.
        page.append(AndroidUtils.getFromResourceAsString(this, R.raw.webview_text_content_pagination)
                + "</script>");
        page.append("</body></html>");
        mWebView.loadDataWithBaseURL("x-data://base", page.toString(), "text/html", "UTF-8", null);
    }

    private static String htmlEncode(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }

    private void setupWebview(WebView webView) {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView handle any navigation itself instead of handing
                // it to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after every reload, so a new fetch returns to page 0 and a "read more"
                // reload returns to the page the user was on.
                mWebView.loadUrl("javascript:jumpToPage(" + mShouldJumpToPage + ");");
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // JavaScript is required for the star rendering, pagination and every bridge callback.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setHorizontalScrollBarEnabled(false);
        mInterface = new EpdPagenationJavascriptInterface();
        // The name "Android" must match the object the page script calls, such as
        // Android.fetchMore().
        webView.addJavascriptInterface(mInterface, "Android");
    }

    private void setupFooter() {
        mFooter = (PageFooter) findViewById(R.id.footer);
        // Attaching this activity as content makes the footer query getTotalPage and
        // getCurrentPage.
        mFooter.setContent(this);
    }

    /**
     * With forceFetch false and an existing task and cursor, the same task is asked for more
     * results and the current page is kept. Otherwise any running task is cancelled and a fresh
     * one starts at page 0 with the given sort order.
     */
    private void fetchCustomerReviews(boolean forceFetch,
            GPBAppConstants.ReviewSortOrder sortType) {
        if (!forceFetch && mGetCustomerReviewTask != null && mReviewsCursor != null) {
            mGetCustomerReviewTask.fetchMoreResults();
            mShouldJumpToPage = mInterface.getCurrentPage();
        } else {
            if (mGetCustomerReviewTask != null) {
                mGetCustomerReviewTask.cancel(true);
            }
            mSortType = sortType;
            mGetCustomerReviewTask = new GetCustomerReviewTask(getContentResolver(),
                    getCloudRequestHandler(), mEan, sortType);
            mGetCustomerReviewTask.execute();
            mShouldJumpToPage = 0;
        }
    }

    /**
     * Task whose callbacks manage the activity's cursor: it releases the old cursor before loading
     * and installs the new one afterwards.
     */
    private class GetCustomerReviewTask extends AbstractGetCustomReviewsTask {
        public GetCustomerReviewTask(ContentResolver contentResolver,
                BnCloudRequestSvcManager bncrSvcManager, String ean,
                GPBAppConstants.ReviewSortOrder reviewSortOrder) {
            super(contentResolver, bncrSvcManager, ean, reviewSortOrder);
        }

        @Override
        protected void onPreCloudFetch() {
        }

        @Override
        protected void onPreExecute() {
            // Closing and nulling the cursor here makes hasReviews false until the new result
            // arrives.
            if (mReviewsCursor != null) {
                mReviewsCursor.close();
                mReviewsCursor = null;
            }
        }

        @Override
        protected void onCursorObtained(Cursor cursor) {
            // The total is stored before the cancel check, so even a cancelled task updates it.
            mTotalReviewCount = getTotalReviewCount();
            // A cancelled task's cursor is closed here instead of kept, because nothing else would
            // close it.
            if (!isCancelled()) {
                mReviewsCursor = cursor;
                setCurrentSortHeader();
                setupCustomerReviews();
            } else if (cursor != null) {
                cursor.close();
            }
        }

        @Override
        protected void onError(CloudRequestError cre) {
        }
    }

    /**
     * Sends a helpful or not-helpful vote for one review and updates that review's block on
     * success.
     */
    private class FlagReviewExecutor extends AbstractFlagReviewExecutor {
        private int mReviewId;
        /**
         * Constructor for the basic executor, supplied with the object that creates and sends the
         * actual requests, a review identifier, and whether the review is helpful or not.
         *
         * @param cloudRequestHandler       object that can create the corresponding request
         * @param reviewId                  identifier for the targeted review
         * @param helpful                   true if the review is helpful; false otherwise
         */
        public FlagReviewExecutor(BnCloudRequestSvcManager cloudRequestHandler, int reviewId,
                boolean helpful) {
            super(cloudRequestHandler, reviewId, helpful);
            mReviewId = reviewId;
            // The id is marked as voted as soon as the executor is built, so repeated taps are
            // dropped by the check in feedbackFunction while the request runs.
            ReviewFeedback.mYesOrNoSent.add(mReviewId);
        }

        @Override
        protected void preExecute() {
        }

        @Override
        protected void handleSuccess() {
            mWebView.loadUrl("javascript:sentYesOrNo(" + mReviewId + ");");
        }

        @Override
        protected void handleError() {
            // Removing the id on failure allows the user to vote again.
            ReviewFeedback.mYesOrNoSent.remove(mReviewId);
            Toast.makeText(EpdCustomerReviewsActivity.this, R.string.unable_to_flag_review_feedback_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One dialog is built lazily and reused until Send clears it. Cancel keeps both the dialog and
     * the last chosen reason, so reopening it keeps that choice and Send enabled.
     */
    private void showReportDialog(int reviewId) {
        if (mDialog == null) {
            AlertDialog.Builder builder = new com.lorvoro.app.AlertDialog.Builder(EpdCustomerReviewsActivity.this);
            builder.setTitle(R.string.review_flag_question)
            .setSingleChoiceItems(R.array.review_flag, -1, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list index order must match the order of the R.array.review_flag
                    // entries: index 0 becomes PLOT_SPOILER and index 5 VIOLATE_TERMS. Any other
                    // index clears the reason.
                    switch (which) {
                    case 0:
                        mReviewComment = GPBAppConstants.ReviewCommentValue.PLOT_SPOILER;
                        break;
                    case 1:
                        mReviewComment = GPBAppConstants.ReviewCommentValue.INAPPROPRIATE;
                        break;
                    case 2:
                        mReviewComment = GPBAppConstants.ReviewCommentValue.OFF_TOPIC;
                        break;
                    case 3:
                        mReviewComment = GPBAppConstants.ReviewCommentValue.SPAM;
                        break;
                    case 4:
                        mReviewComment = GPBAppConstants.ReviewCommentValue.UNDERAGE;
                        break;
                    case 5:
                        mReviewComment = GPBAppConstants.ReviewCommentValue.VIOLATE_TERMS;
                        break;
                    default:
                        mReviewComment = null;
                    }
                    mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mReviewComment != null);
                }
            }).setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Uses mCommentReviewId rather than the first caller's id, because the reused
                    // dialog serves whichever review opened it last.
                    new ReportReviewExecutor(getCloudRequestHandler(),
                            mCommentReviewId, mReviewComment).execute();
                    mDialog = null;
                    mReviewComment = null;
                }
            })
            .setNegativeButton(android.R.string.cancel, null);

            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mReviewComment = null;
        }
        mCommentReviewId = reviewId;
        mDialog.show();
        // The button is fetched after show(), because an AlertDialog's buttons are only available
        // once it is shown.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mReviewComment != null ? true : false);
    }

    /**
     * Sends an abuse report for one review with the chosen reason and updates the review's report
     * link on success.
     */
    public class ReportReviewExecutor extends AbstractReportReviewExecutor {
        private int mReviewId;
        public ReportReviewExecutor(BnCloudRequestSvcManager cloudRequestHandler, int reviewId,
                GPBAppConstants.ReviewCommentValue reviewComment) {
            super(cloudRequestHandler, reviewId, reviewComment);
            mReviewId = reviewId;
            // Like votes, reports are marked at once so that reportFunction ignores repeats while
            // the request runs. handleError removes the mark again.
            ReviewFeedback.mReviewReported.add(mReviewId);
        }

        @Override
        protected void preExecute() {
        }

        @Override
        protected void handleSuccess() {
            mWebView.loadUrl("javascript:reportedReview(" + mReviewId + ");");
        }

        @Override
        protected void handleError() {
            ReviewFeedback.mReviewReported.remove(mReviewId);
            Toast.makeText(EpdCustomerReviewsActivity.this, R.string.unable_to_flag_review_feedback_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event also goes to the pagination handler, and then still to the normal
        // dispatch.
        EpdUtils.handlePaginationKeyEvent(event, mFooter);
        return super.dispatchKeyEvent(event);
    }

    class EpdPagenationJavascriptInterface {
        private int mCurrentPage;
        private int mPages;

        @JavascriptInterface
        public void setPage(int index) {
            // Stores the page count reported by the script, then reattaches the footer so that it
            // reads the new total.
            mPages = index;
            EpdCustomerReviewsActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    setupFooter();
                }
            });
        }

        public int getPages() {
            return mPages;
        }

        @JavascriptInterface
        public void setCurrentPage(int index) {
            // Stores the zero-based current page, which getCurrentPage and a later "read more"
            // use.
            mCurrentPage = index;
            EpdCustomerReviewsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFooter.updatePageNum();
                }
            });
        }

        public int getCurrentPage() {
            return mCurrentPage;
        }

        @JavascriptInterface
        public void fetchMore() {
            EpdCustomerReviewsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // forceFetch false appends to the current results and keeps the current page.
                    fetchCustomerReviews(false, mSortType);
                }
            });
        }

        @JavascriptInterface
        public void feedbackFunction(final boolean flag, final int reviewId) {
            EpdCustomerReviewsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignores ids already in the shared voted set, which covers both finished
                    // votes and votes still in flight.
                    if (!ReviewFeedback.mYesOrNoSent.contains(reviewId)) {
                        new FlagReviewExecutor(getCloudRequestHandler(),
                                reviewId, flag).execute();
                    }
                }
            });
        }

        @JavascriptInterface
        public void reportFunction(final int reviewId) {
            EpdCustomerReviewsActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Ignores reviews already reported or being reported, so no dialog opens for
                    // them.
                    if (!ReviewFeedback.mReviewReported.contains(reviewId)) {
                        EpdCustomerReviewsActivity.this.showReportDialog(reviewId);
                    }
                }
            });
        }
    }
}
