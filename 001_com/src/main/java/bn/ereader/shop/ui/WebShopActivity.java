/*
 * Shows the shop in a web view placed under a custom title bar, and decides which page that view
 * should hold from the launching intent. handleIntent turns a search action, or the EXTRA_URL and
 * EXTRA_QUERY extras, into currentUrl, always with a userToken query parameter added by
 * appendUserToken. reloadPending is set by handleIntent and onStart and consumed once in onResume,
 * which calls authenticateAndLoad on the web view. In debug builds an "inject" broadcast receiver
 * is registered in onResume and unregistered in onPause, so the two calls stay paired. The back
 * key steps through the web view's history before leaving the activity.
 */
package bn.ereader.shop.ui;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvoro.app.lib.R;
import bn.ereader.analytics.cloud.CloudAnalytics;
import bn.ereader.app.CloudServiceListener;
import bn.ereader.app.EReaderApp;
import bn.ereader.app.ui.BnBaseActivity;
import bn.ereader.common.TitleBarHelper;
import bn.ereader.config.Constants;
import bn.ereader.dialogs.AppDialog;
import bn.ereader.util.AppUtils;
import bn.ereader.util.DebugLog;
import bn.ereader.util.Preferences;
import bn.ereader.util.SessionTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebShopActivity extends BnBaseActivity implements View.OnClickListener, CloudServiceListener {
    public static String TAG = "WebShopActivity";
    
    public static String SHOP_HOME_URL = "http://shop.dev.example";
    public static String SEARCH_URL = SHOP_HOME_URL + "/search";

    private static final String SHOP_TAG = "SHOP_TAG";

    /**
     * Last URL chosen by handleIntent, token included; it stays set across new intents, so an
     * intent without a URL keeps the previous page.
     */
    private String currentUrl = null;
    /**
     * True when onResume must call authenticateAndLoad; cleared there so one pending reload runs
     * only once per resume.
     */
    private boolean reloadPending;

    public static AppDialog dialog3;

    /**
     * Cached after the first read from preferences in appendUserToken; once non-null it is never
     * read again.
     */
    private String userToken = null;
    
    /**
     * Registered only while resumed and only in debug builds; see onResume and onPause.
     */
    private BroadcastReceiver injectReceiver = new InjectReceiver(this);
    
    public static String EXTRA_URL = "extra_url";
    public static String EXTRA_QUERY = "extra_query";
    public ShopWebView webView;
    View progressView;

    /**
     * Picks the page to show; called from onCreate after the web view is set up, and again from
     * onNewIntent for each later intent.
     */
    private void handleIntent(Intent intent) {
        final String action = intent.getAction();
        DebugLog.log(TAG, "handleIntent, data = " + intent.getDataString());
        // A search runs straight on the web view and leaves currentUrl and reloadPending
        // unchanged.
        if (Intent.ACTION_SEARCH.equals(action)){
            String query = intent.getStringExtra(SearchManager.QUERY);
            CloudAnalytics.trackEvent("Shop", "search_entered_term_sent", null);
            webView.doSearch(query);
        }
        // this activity is launched with an url
        else if (!b.a.a.c.d.a(intent.getStringExtra(EXTRA_URL))) {
            reloadPending = true;
            String url = intent.getStringExtra(EXTRA_URL);
            
            // If the url to be launched is the shop home page.
            if (url.equalsIgnoreCase(SHOP_HOME_URL)) { 
                currentUrl = appendUserToken(url);
            } else if (url.equalsIgnoreCase(SEARCH_URL)) {
                String keyword = intent.getStringExtra(EXTRA_QUERY);
                if (b.a.a.c.d.a(keyword)) {
                    currentUrl = appendUserToken(SHOP_HOME_URL);
                } else {
                    try {
                        // For keyword "war and peace" this gives SEARCH_URL +
                        // "?userToken=T&keyword=war+and+peace"; if encoding throws, currentUrl
                        // keeps its previous value.
                        currentUrl = appendUserToken(url) + "&keyword=" + URLEncoder.encode(keyword, "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                currentUrl = appendUserToken(url);
            }
        } else { 
            // No search and no URL extra: reload, and fall back to the home page only when nothing
            // was chosen before.
            reloadPending = true;
            if (currentUrl == null) {
                currentUrl = appendUserToken(SHOP_HOME_URL);
            }
        }
    }
    
    private WebViewClient createWebViewClient() {
        return new ShopWebViewClient(this);
    }
    
    /**
     * Appends the user token query parameter to the URL.
     */
    private String appendUserToken(String url) {
        if (userToken==null)
            userToken = Preferences.getString("com.bn.authentication.usertoken", null);

        String userTokenStr = (userToken==null)?"":userToken;
        
        if (DebugLog.DEBUG) {
            DebugLog.log(TAG, "appendStdQueryParameters URL : " + url);
        }
        return (url + "?userToken=" + userTokenStr);
    }

    /**
     * Creates the view on the first call only; later calls return that same view and ignore cxt.
     */
    public final ShopWebView getWebView(Context cxt) {
        if (this.webView == null) {
            this.webView = new ShopWebView(cxt);
            this.webView.setWebViewClient(createWebViewClient());
        }
        
        return this.webView;
    }

    
    @Override
    public void onClick(View v) {
        Intent intent = null;
        
        switch(v.getId()) {
        // Library button for both tablet and Nook.
        case R.id.global_library_imageview:            
            intent = new Intent(this, AppUtils.getLibraryActivity());
            intent.putExtra("INTENT_KEY_FROM_ACTIVITY", TAG);
            startActivity(intent);
            break;
        }
    }

    @Override
    public final void onCloudReady() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        DebugLog.log(TAG, "onCreate");

        // Request a window without a title bar
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        
        // create the custom title bar 
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.global_titlebar, null);
        FrameLayout body = (FrameLayout) v.findViewById(R.id.global_body);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) body.getLayoutParams();
        // The negative top margin pulls the body 10 pixels up under the title bar, and
        // bringToFront keeps the title bar drawn over that overlap.
        params.setMargins(0, -10, 0, 0);
        body.setLayoutParams(params);
        v.findViewById(R.id.global_titlebar_layout).bringToFront();
      
        // The web view must exist before it is added to body.
        getWebView(this);
        progressView = (LinearLayout) inflater.inflate(R.layout.loading_progress, null);
        progressView.setId(R.id.loading_progress);
        DebugLog.log(TAG, "setView, goning progress");
        // The progress view starts hidden and is centered over the web view; it is handed to the
        // web view below through setProgress.
        progressView.setVisibility(View.GONE);
        body.addView(this.webView);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        body.addView(progressView, p);
        v.findViewById(R.id.global_searchbutton).setVisibility(View.VISIBLE);
        // Views are looked up only after this, because findViewById searches the content view set
        // here.
        super.setContentView(v);
        
        // Library button for both tablet and Nook.
        View libView = findViewById(R.id.global_library_imageview);
        if (libView != null) {
            libView.setVisibility(View.VISIBLE);
            libView.setOnClickListener(this);
        }
        
        ImageView shopImage = (ImageView) findViewById(R.id.global_title_imageview);
        if (shopImage != null) {
            shopImage.setTag(SHOP_TAG);
        }
        
        TextView tv = (TextView) findViewById(R.id.global_title_textview);
        TitleBarHelper.applyTitleStyle(true,tv);
        
        View settingsView = findViewById(R.id.global_settingsbutton);
        
        // Tablets color the title bar layout and its parent; other devices color the title bar
        // root and pad its top by 4 pixels.
        if (EReaderApp.isTablet) {
            RelativeLayout tabTitlebar = (RelativeLayout) findViewById(R.id.global_titlebar_layout);
            tabTitlebar.setBackgroundResource(R.drawable.green_bar_header);
            
            RelativeLayout parent = (RelativeLayout) tabTitlebar.getParent();
            parent.setBackgroundColor(0xFFE3E5E8);
            
        } else {
            View titleBarRoot = findViewById(R.id.global_titlebar_root);
            titleBarRoot.setBackgroundResource(R.color.title_green);
            titleBarRoot.setPadding(0, 4, 0, 0);
        }
        
        if (settingsView != null) {
            settingsView.setOnClickListener(new SettingsClickListener(this));
        }
        
        ImageView searchButton = (ImageView) findViewById(R.id.global_searchbutton);
        if (searchButton != null) {
            searchButton.setOnClickListener(new SearchClickListener(this));
        }

        WebSettings webSettings = this.webView.getSettings();
        // enable javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(false);

        // use HTML5 App Cache
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(Constants.APPCACHE_DIR_PATH);

        // Exposes NookJsInterface to page scripts under the name "Nook2Android", which needs
        // JavaScript enabled above.
        this.webView.addJavascriptInterface(new NookJsInterface(this), "Nook2Android");
        this.webView.setWebChromeClient(new WebChromeClient());

        this.webView.setWebViewClient(this.createWebViewClient());
        this.webView.setProgress(this.progressView);
        // handleIntent runs only after the web view is fully configured, since a search intent
        // uses it at once.
        handleIntent(getIntent());
        // Restored state brings back the web view's pages; on a fresh start a reload is requested.
        // onStart sets reloadPending again in both cases, so the first onResume reloads either
        // way.
        if (savedInstanceState != null) {
            DebugLog.log(TAG, "onCreate, restoring webView state");
            this.webView.restoreState(savedInstanceState);
        } else {
            DebugLog.log(TAG, "onCreate, reload");
            reloadPending = true;
        }
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DebugLog.log(TAG, "onKeyDown, canGoBack:" + webView.canGoBack() + ", old url:" + webView.getUrl());
            // Back is consumed only when the web view has history; otherwise the base activity
            // handles it.
            if ( webView.canGoBack()) {
                webView.goBack();
                DebugLog.log(TAG, "onKeyDown, new url:" + webView.getUrl());
                return true;
            }
        }
        
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        DebugLog.log(TAG, "onNewIntent, data = " + intent.getDataString());
        // setIntent makes getIntent return this newer intent, which onResume logs.
        this.setIntent(intent);
        this.handleIntent(intent);
    }

    @Override
    public void onPause(){
        DebugLog.log(TAG, "onPause");
        super.onPause();
        // Must match the debug-only registration in onResume, since unregistering a receiver that
        // was never registered throws.
        if (DebugLog.DEBUG) {
            this.unregisterReceiver(this.injectReceiver);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        DebugLog.log(TAG, "onResume, reload = " + reloadPending);
        DebugLog.log(TAG, "onResume, data = " + getIntent().getDataString());

        if (reloadPending){
            reloadPending = false;
            webView.authenticateAndLoad(); 
        }

        if(DebugLog.DEBUG){
            IntentFilter filter = new IntentFilter("inject");
            this.registerReceiver(injectReceiver,filter);
        }
        
        SessionTracker.trackSession(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.log(TAG, "onSaveInstanceState");
        this.webView.saveState(outState);
    }
    
    @Override
    public void onStart(){
        super.onStart();
        DebugLog.log(TAG, "onStart");
        reloadPending = true;
    }

    @Override
    public void onStop(){
        super.onStop();
        DebugLog.log(TAG, "onStop");
        webView.authenticateAndLoad();
    }
}
