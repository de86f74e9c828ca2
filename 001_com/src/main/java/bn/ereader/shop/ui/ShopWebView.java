package bn.ereader.shop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import bn.ereader.app.EReaderApp;
import bn.ereader.app.request.AuthTokenRequest;
import bn.ereader.config.Constants;
import bn.ereader.util.AnalyticsParams;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;
import bn.ereader.util.SessionTracker;
import bn.ereader.util.ShopStoreType;
import bn.services.cloudservice.CloudLog;
import shared.lib.common.text.StringUtil;

import java.util.Locale;

/**
 * Web view used for the shop screen
 *
 */
public class ShopWebView extends WebView
{
   // ===============================================================================================
   // Static data
   // ===============================================================================================

   /** The current pending auth token */
   static String pendingToken;

   // ===============================================================================================
   // Private static data
   // ===============================================================================================

   /** Base url for the shop store */
   private static String baseUrl = "https://android.shop.example";

   /** Last time (millis) since an auth token request request was issued */
   private static long lastAuthTime;

   View progressView;

   // ===============================================================================================
   // Construction / initialization
   // ===============================================================================================
   /**
    * Construction
    *
    * @param context
    *           the application's context
    */
   public ShopWebView(Context context)
   {
      super(context);
      WebSettings webSettings = getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
      setWebChromeClient(new ShopWebChromeClient(this));
   }

   // ===============================================================================================
   // Static methods
   // ===============================================================================================

   /**
    * Hide the progress view of the given web view, if it has one
    */
   static void hideProgress(ShopWebView view)
   {
      if (view.progressView != null)
      {
         view.progressView.setVisibility(View.GONE);
      }
   }

   /**
    * Create the base url of the shop for the user's country
    *
    * @return the base url
    */
   private static String buildBaseUrl()
   {
      // We are using the user's country code for the selected shop
      String country = Preferences.getString("countryCode", "US");
      if (StringUtil.equalsIgnoreCase(country, "GB"))
         country = "UK";
      return String.format(baseUrl, country == null ? null : country.toLowerCase());
   }

   /**
    * Extract the auth token that follows "token=" in the given text
    */
   static String extractToken(String text)
   {
      if (!AnalyticsParams.isNullOrEmpty(text))
      {
         int index = text.indexOf("token=");
         if (index >= 0)
         {
            CloudLog.log("ShopWebView", "NOOKLOG: token received");
            return text.substring("token=".length() + index, text.length());
         }
      }
      return "";
   }

   /**
    * Create the shop url for the given auth token
    */
   public final String buildShopUrl(String inToken)
   {
      final Locale locale = AppUtils.getLocale();
      // Use Store Code appended to url if present;
      // otherwise open Store as default
      String urlSuffix = "/store";
      Intent intent = ((Activity) getContext()).getIntent();
      if (intent.hasExtra("EXTRA_CODE"))
      {
         int code = intent.getIntExtra("EXTRA_CODE", ShopStoreType.STORE.ordinal());
         if (code == ShopStoreType.STORE_BOOKS.ordinal())
            urlSuffix += "/books";
         else if (code == ShopStoreType.STORE_MAGAZINES.ordinal())
            urlSuffix += "/magazines";
         else if (code == ShopStoreType.STORE_NEWSPAPERS.ordinal())
            urlSuffix += "/magazines";
      }

      String url = buildBaseUrl();
      url += urlSuffix + "?user_token=" + inToken + "&client_model=" + EReaderApp.getDeviceModel2()
            + "&client_version=" + AppUtils.getVersionName() + "&shop_web_view=true&shop_version=android"
            + "&advanced_debugging=true" + "&source_id=" + Constants.getSourceId() + "&country="
            + Preferences.getString("countryCode", "US") + "&locale=" + locale.getLanguage()
            + "_" + locale.getCountry();

      return url;
   }

   /**
    * Start the process of authenticating against the shop web site and loading the shelfs
    */
   public final void authenticateAndLoad()
   {
      DebugLog.log("ShopWebView", "authenticateAndLoad");

      // Check for a recent pending token
      if (StringUtil.isNotEmpty(pendingToken) && System.currentTimeMillis() - lastAuthTime < 10 * 60 * 1000)
      {
         SessionTracker.prepareWebView(this);
         String url = buildShopUrl(pendingToken);
         if (!StringUtil.equals((CharSequence) url, (CharSequence) getUrl()))
         {
            CloudLog.log("ShopWebView", "Old token: Navigating to shop");
            loadUrl(url);
         }
      }
      else // Get an auth token
      {
         lastAuthTime = System.currentTimeMillis();
         AuthTokenRequest tokenTask = new AuthTokenRequest(EReaderApp.appContext);
         tokenTask.addObserver(new ShopAuthObserver(this));
         tokenTask.sendRequest();
      }
   }

   public final void doSearch(String query)
   {
      DebugLog.log("ShopWebView", "doSearch, query = " + query);

      if (query.equals("bedev"))
      {
         baseUrl = "https://prod-%1$s.dev.shop.example";
         clearHistory();
         authenticateAndLoad();
         return;
      }

      if (query.equals("beprod"))
      {
         baseUrl = "https://android.shop.example";
         clearHistory();
         authenticateAndLoad();
         return;
      }

      if (query.equals("bepreprod"))
      {
         baseUrl = "https://preprod-%1$s.shop.example";
         clearHistory();
         authenticateAndLoad();
         return;
      }

      if (query.equals("belocal"))
      {
         baseUrl = "http://uk.10.219.86.140.xip.io:3000";
         clearHistory();
         authenticateAndLoad();
         return;
      }

      if (StringUtil.startsWith(query, "belocal"))
      {
         String ip = StringUtil.removeStart(query, "belocal");
         baseUrl = "http://uk.10.219.86." + ip + ".xip.io:3000";
         clearHistory();
         authenticateAndLoad();
         return;
      }

      if (StringUtil.startsWith(query, "beurl"))
      {
         String url = StringUtil.removeStart(query, "beurl");
         baseUrl = "https://" + url;
         clearHistory();
         authenticateAndLoad();
         return;
      }

      String searchUrl = buildBaseUrl() + "/s/" + Uri.encode(query) + "?[s]keyword="
            + Uri.encode(query);

      CloudLog.log("ShopWebView", "Search query is: " + searchUrl);
      loadUrl(searchUrl);
   }

   public void setProgress(View inProgress)
   {
      progressView = inProgress;
   }
}
