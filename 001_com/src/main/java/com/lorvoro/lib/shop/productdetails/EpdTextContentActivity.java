/*
 * Full-screen activity that shows a product overview or its editorial reviews as HTML in a
 * WebView, paged by a script read from a raw resource. The intent's type extra selects the content
 * by ContentType ordinal. onCreate first builds `pageHead`, a shared style header, which both load
 * methods need. The script reports page numbers through the bridge registered as "Android", which
 * stores them and updates the footer on the UI thread. The footer reads them through the
 * PageProvider methods and turns pages by calling the script's nextPage and prevPage.
 */
package com.lorvoro.lib.shop.productdetails;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bn.nook.util.ResourceUtils;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.PageFooter;

import com.lorvoro.app.lib.R;

public class EpdTextContentActivity extends AppCompatActivity implements PageFooter.PageProvider
{

  private WebView webView;
  private PageFooter footer;
  private String content;
  private PaginationBridge paginationBridge;
  /**
   * Intent extra keys: the type is an int ContentType ordinal, and the content is a string for the
   * overview or a string array for reviews, parallel to the publisher array.
   */
  public static String extraTitle = "extra_title";
  public static String extraContent = "extra_content";
  public static String extraPublisher = "extra_publisher";
  public static String extraType = "extra_type";

  /**
   * Matched by ordinal, so reordering the constants changes what existing intent values mean.
   */
  public enum ContentType
  {
    OVERVIEW, EDITORIAL_REVIEWS
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    // Applied before super.onCreate and setContentView.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    pd.ActivitySetup.prepare(this);

    super.onCreate(savedInstanceState);

    // Paired with EpdUtils.onActivityDestroyed in onDestroy.
    EpdUtils.onActivityCreated();
    setContentView(R.layout.epd_text_context_fragment_layout);

    final WindowManager mWindowManager = getWindowManager();
    final DisplayMetrics displaymetrics = new DisplayMetrics();
    mWindowManager.getDefaultDisplay().getMetrics(displaymetrics);

    // Each size is a pixel dimension cast to int and then divided by scaledDensity, which gives a
    // float. For example, 48 px at scaledDensity 2.0 is written as "24.0px".
    pageHead = "<html><meta name=\"viewport\"\n" + "      content=\"\n" + "          initial-scale = 1.0 ,\n"
        + "          minimum-scale = 1.0 ,\n" + "          maximum-scale = 1.0 ,\n"
        + "          \" /><head><style type=\"text/css\">\n" + "  @font-face {\n" + "    font-family: MundoSans;\n"
        + "    src: url(\"file:///android_asset/fonts/MundoSans-Regular.ttf\")\n" + "  }\n"
        + "  @font-face {\n" + "    font-family: gillsansmtprobook;\n"
        + "    src: url(\"file:///android_asset/fonts/GillSansMTProBook-Regular.ttf\")\n" + "  }\n" + "  p {\n"
        + "    margin-left:" + (int) getResources().getDimension(R.dimen.epd_pdp_text_content_padding_left)
        / displaymetrics.scaledDensity + "px;margin-right:"
        + (int) getResources().getDimension(R.dimen.epd_pdp_text_content_padding_right) / displaymetrics.scaledDensity
        + "px;\n" + "    text-align:left;    font-size:"
        + (int) getResources().getDimension(R.dimen.epd_pdp_overview_info_size) / displaymetrics.scaledDensity + "px;\n"
        + "    font-family: MundoSans;" + " " + " }\n" + "  h1 {" + "    font-family: gillsansmtprobook;" + "    }"
        + "</style></head><body>";

    webView = (WebView) findViewById(R.id.webview);
    configureWebView(webView);

    // A missing type reads as -1 and matches no ordinal, so only the title extra is shown and
    // nothing is loaded into the WebView.
    if (getIntent().getIntExtra(extraType, -1) == ContentType.OVERVIEW.ordinal())
    {
      ((TextView) findViewById(R.id.title)).setText(getString(R.string.pd_overview_title));
      this.content = getIntent().getStringExtra(extraContent);
      loadOverview(content);
    }
    else if (getIntent().getIntExtra(extraType, -1) == ContentType.EDITORIAL_REVIEWS.ordinal())
    {
      ((TextView) findViewById(R.id.title)).setText(getString(R.string.pd_editorial_reviews_title));
      loadEditorialReviews();
    }
    else
    {
      ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(extraTitle));
    }
    findViewById(R.id.close).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        EpdTextContentActivity.this.finish();

      }
    });
    // The bridge calls setupFooter again once the script reports the page count.
    setupFooter();

  }

  private void loadOverview(String content)
  {
    StringBuilder overviewContent = new StringBuilder();
    overviewContent.append(pageHead);
    // The text goes between the p tags as it is, so any markup it contains is rendered.
    String html = "<p>" + content + "</p>";
    overviewContent.append(html);
    html = "<script type=\"text/javascript\">" + ResourceUtils
        .readRawResource(this, R.raw.webview_text_content_pagination) + "</script>";
    overviewContent.append(html);

    html = "</body></html>";
    overviewContent.append(html);
    this.webView.loadDataWithBaseURL("x-data://base", overviewContent.toString(), "text/html", "UTF-8", null);
  }

  /**
   * Needs both arrays: the loop length comes from the publisher array, and each publisher heading
   * is followed by the content entry at the same index.
   */
  private void loadEditorialReviews()
  {
    final String[] publisher = getIntent().getStringArrayExtra(extraPublisher);
    final String[] editorialReviewsContent = getIntent().getStringArrayExtra(extraContent);
    StringBuilder overviewContent = new StringBuilder();
    overviewContent.append(pageHead);
    for (int i = 0; i < publisher.length; i++)
    {
      String h1 = "<h1 style='text-align:center'>" + publisher[i] + "</h1>";
      overviewContent.append(h1);
      String p = "<p>" + editorialReviewsContent[i] + "</p>";
      overviewContent.append(p);

    }

    String s = "<script type=\"text/javascript\">" + ResourceUtils
        .readRawResource(this, R.raw.webview_text_content_pagination) + "</script>";
    overviewContent.append(s);
    overviewContent.append("</body></html>");

    this.webView.loadDataWithBaseURL("x-data://base", overviewContent.toString(), "text/html", "UTF-8", null);
  }

  private void setupFooter()
  {
    footer = (PageFooter) findViewById(R.id.footer);
    footer.setContent(this);
  }

  public String pageHead;

  /**
   * JavaScript is enabled for the pagination script. Links load inside this WebView, long clicks
   * are consumed, and the bridge is exposed to the page as "Android".
   */
  private void configureWebView(WebView webView)
  {
    webView.setWebViewClient(new WebViewClient()
    {

      @Override
      public boolean shouldOverrideUrlLoading(final WebView view, final String url)
      {
        return false;
      }
    });
    webView.setWebChromeClient(new WebChromeClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setUseWideViewPort(true);
    webView.setHorizontalScrollBarEnabled(false);
    webView.setOnLongClickListener(new View.OnLongClickListener()
    {

      @Override
      public boolean onLongClick(View v)
      {
        return true;
      }
    });
    paginationBridge = new PaginationBridge();
    webView.addJavascriptInterface(paginationBridge, "Android");

  }

  /**
   * The script writes its fields through callbacks, which need not run on the UI thread, so footer
   * updates are posted with runOnUiThread.
   */
  class PaginationBridge
  {
    private int totalPages;
    private int currentPage;

    public int getCurrentPageIndex()
    {
      return currentPage;
    }

    public int getTotalPages()
    {
      return totalPages;
    }

    @JavascriptInterface
    public void setCurrentPage(int page)
    {
      currentPage = page;
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          footer.refresh();
        }
      });

    }

    @JavascriptInterface
    public void setPage(int page)
    {
      totalPages = page;
      runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          setupFooter();
        }
      });
    }
  }

  @Override
  public int getCurrentPage()
  {
    // Converts the zero-based index to a page number: a reported index of 0 shows as page 1.
    return paginationBridge.getCurrentPageIndex() + 1;
  }

  @Override
  public int getTotalPage()
  {
    return paginationBridge.getTotalPages();
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event)
  {
    // Every key event goes to the footer's page-key handling first, then normal dispatch
    // continues.
    EpdUtils.handlePageKey(event, footer);
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onNextPage()
  {
    // The script turns the page and then reports the new index through setCurrentPage.
    webView.loadUrl("javascript:nextPage();");
  }

  @Override
  public void onPrevPage()
  {
    webView.loadUrl("javascript:prevPage();");
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();

    EpdUtils.onActivityDestroyed();
  }

  @Override
  public void onPause()
  {
    super.onPause();
    if (webView != null)
    {
      webView.onPause();
      // pauseTimers pauses JavaScript timers for all WebViews in the process; onResume resumes
      // them.
      webView.pauseTimers();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();
    if (webView != null)
    {
      webView.onResume();
      webView.resumeTimers();
    }
  }
}
