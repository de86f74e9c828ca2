/*
 * Home view as a FrameLayout. It hosts a web view of recommended content, a recent-items strip, a
 * gift card view and, on EPD devices, tabs that open the reader, library, shop, search and account
 * screens. The constructor inflates the layout, exposes a JsBridge to page script as "JSNI", and
 * creates a connection monitor whose callback changes what is shown. resumeWeb and pauseWeb
 * bracket visible time, and refreshRecentItems picks visibility from account eligibilities.
 * releaseResources ends use of the web view by nulling it. reloadPending links page loading to
 * refreshing: onPageFinished sets it for a blank or too-short page, and the next
 * refreshRecentItems reloads.
 */
package com.lorvoro.lib.ynt3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import accounts.ProfileHelper;
import accounts.ReaderChecks;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.WifiSettingsHelper;
import com.bn.nook.util.AutoRotateMonitor;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.NookWebView;
import com.lorvoro.lib.epdcommon.EpdUtils;

import com.lorvoro.app.lib.R;

import webbridge.HomeUrls;
import webbridge.JsBridge;
import webbridge.RequestInterceptor;

public class YourNookToday extends FrameLayout implements JsBridge.Listener, View.OnClickListener {
    private Context context;
    /**
     * Set by onPageFinished when the loaded page is under 50 pixels tall or blank. The next
     * refreshRecentItems consumes and clears it, then reloads the home page.
     */
    private boolean reloadPending = false;
    /**
     * Created only when the layout contains the web view. Most methods test it for null, but
     * updateCacheMode and the web client's onReceivedError use it directly and so need it
     * non-null.
     */
    private AutoRotateMonitor connectionMonitor;
    private NookWebView webView;
    private JsBridge jsBridge;
    private ProgressBar progressBar;
    private EmptyStateView emptyStateView;
    private View recentLayout;
    public RecentItemsView recentItems;
    private EmptyStateView recentEmptyView;
    private TextView loadingText;
    public YNTScrollView scrollView;
    private YntGiftCardView giftCardView;
    private View readerTab;
    private View libraryTab;
    private View shopTab;
    private View searchTab;
    private View nookAccountTab;
    /**
     * Returning true consumes the long press, so the web view's default long-press handling never
     * runs.
     */
    private static boolean onWebLongClick(View v) {
        // Disable text selection, copy-paste, etc.
        return true;
    }

    /**
     * Does nothing once releaseResources has nulled the web view. If the web view already shows
     * the home URL it reloads in place; otherwise it navigates there, so a page that moved
     * elsewhere returns home. The bridge is given the home URL either way.
     */
    public void reloadPage() {
        if (webView == null) return;

        final String currentUrl = webView.getUrl();
        final String initialUrl = HomeUrls.getHomeUrl(webView.getContext());

        Log.d("YNT", "reload: now loading " + initialUrl);

        // TextUtils.equals is null-safe. A web view with no URL yet compares unequal to the home
        // URL and gets loadUrl.
        if (TextUtils.equals(currentUrl, initialUrl)) {
            webView.reload();
        } else {
            webView.loadUrl(initialUrl);
        }

        jsBridge.setCurrentUrl(initialUrl);
    }

    /**
     * The bridge is released and the web client detached before destroy(). The field is then
     * nulled, so later reloadPage, pauseWeb, resumeWeb and onTrimMemory calls do nothing.
     */
    public void releaseResources() {
        if (webView != null) {
            jsBridge.release();

            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }

        if (connectionMonitor != null) {
            connectionMonitor.stop();
            connectionMonitor = null;
        }

        if (recentItems != null) {
            recentItems.release();
        }

        if (giftCardView != null) {
            giftCardView.release();
        }
    }

    public YourNookToday(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with this view as root attaches the layout's views as children, so the
        // findViewById calls below search that layout.
        inflate(context, R.layout.your_nook_today, this);

        webView = (NookWebView) findViewById(R.id.web_view);
        loadingText = findViewById(R.id.trying_to_load);
        if (webView != null) {
            // Read from resources and passed to setScrollEnable below to decide whether the web
            // view scrolls itself.
            final boolean returnForm = getResources().getBoolean(R.bool.enable_home_recommended_for_you_scroll);
            // The callback goes to onConnectionChanged, which acts only when the connection is
            // lost.
            connectionMonitor = new AutoRotateMonitor(getContext(), connected -> onConnectionChanged(connected));
            webView.setBackgroundColor(getResources().getColor(R.color.white));

            // Bridge JavaScript and native code:
            webView.setWebChromeClient(new YourNookTodayChromeClient());
            webView.setWebViewClient(new YourNookTodayWebViewClient());
            jsBridge = new JsBridge(context, webView, this);
            // Page script reaches jsBridge as window.JSNI. The bridge calls back into this view
            // through the JsBridge.Listener methods below.
            webView.addJavascriptInterface(jsBridge, "JSNI");

            // Disable scroll bars
            webView.setVerticalScrollBarEnabled(false);   
            webView.setHorizontalScrollBarEnabled(false);

            //  Disable text selection, copy-paste, etc.
            webView.setLongClickable(true);
            webView.setOnLongClickListener(view -> onWebLongClick(view));

            // disable overscroll
            webView.setOverScrollMode(OVER_SCROLL_NEVER);

            webView.setScrollEnable(returnForm);

            emptyStateView = (EmptyStateView) findViewById(R.id.empty_state_view);
            progressBar = (ProgressBar) findViewById(R.id.progress);
            // On EPD devices the bar is hidden here, and onProgressChanged never shows it on those
            // devices.
            if (EpdUtils.isEpdDevice()) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
            if (NookApplication.hasFeature(54)) {
                // Relies on connectionMonitor, which was created a few lines above.
                updateCacheMode();
            }
        }
        // These lookups run even without a web view. refreshRecentItems uses these views without
        // null checks, so the layout must contain them.
        recentLayout = findViewById(R.id.recent_layout);
        recentItems = (RecentItemsView)findViewById(R.id.recent_items);
        recentEmptyView = (EmptyStateView)findViewById(R.id.recent_empty);

        scrollView = (YNTScrollView) findViewById(R.id.ynt_scroll_view);
        if (recentItems != null && scrollView != null) {
            scrollView.setRecentItemsView(recentItems);
        }
        giftCardView = (YntGiftCardView) findViewById(R.id.gift_card_view);

        // Tabs are wired only on EPD devices. Each tab found routes clicks to onClick, which tells
        // them apart by view id.
        if (EpdUtils.isEpdDevice()) {
            Log.d("YNT"," EPD device YNT");
            readerTab = findViewById(R.id.readerTab);
            libraryTab = findViewById(R.id.libraryTab);
            shopTab = findViewById(R.id.shopTab);
            searchTab = findViewById(R.id.searchTab);
            nookAccountTab = findViewById(R.id.nookAccount);

            if (readerTab != null) {
                readerTab.setOnClickListener(this);
            }
            if (libraryTab != null) {
                libraryTab.setOnClickListener(this);
            }
            if (shopTab != null) {
                shopTab.setOnClickListener(this);
            }
            if (searchTab != null) {
                searchTab.setOnClickListener(this);
            }
            if (nookAccountTab != null) {
                nookAccountTab.setOnClickListener(this);
            }
        }
    }

    /**
     * Picks what is visible from the current account's eligibilities, where a null eligibilities
     * object counts as having none. Only internal accounts missing library or shop get reduced
     * layouts. Every other account sees recent items and the web content, with the empty state
     * hidden.
     */
    public void refreshRecentItems() {
        ProfileHelper.Account account = ProfileHelper.getCurrentAccount(getContext().getContentResolver());
        ProfileHelper.Eligibilities eligibilities = ProfileHelper.getEligibilities(getContext() , account.id);
        
        boolean hasRead = eligibilities != null && eligibilities.has("entitleBooks");
        boolean hasViewSideLoaded = eligibilities != null && eligibilities.has("viewSideloaded");
        boolean hasLib = hasRead || hasViewSideLoaded;

        boolean hasShop = eligibilities != null && eligibilities.has("shop");

        boolean isChildAccount = eligibilities != null && eligibilities.has("viewKidsContentOnly");

        boolean isInternalAccount = ProfileHelper.isInternalAccount(context);

        // Examples for an internal account. With shop but no library, it shows the recent layout
        // with its empty view plus the web content. With neither, only the full empty state shows.
        // With library but no shop, recent items show and the empty state replaces the web view.
        if (isInternalAccount && (!hasLib || !hasShop)) {
            if (!hasLib && hasShop) {
                recentLayout.setVisibility(View.VISIBLE);
                recentItems.setVisibility(View.GONE);
                recentEmptyView.setCategory(EmptyStateView.Category.RECENT);
                recentEmptyView.setVisibility(View.VISIBLE);

                //Make sure the recommended items are shown
                if (webView != null) webView.setVisibility(View.VISIBLE);
                emptyStateView.setVisibility(View.GONE);
            }else if(!hasLib && !hasShop){
                recentLayout.setVisibility(View.GONE);
                recentItems.setVisibility(View.GONE);
                recentEmptyView.setVisibility(View.GONE);

                if (webView != null) webView.setVisibility(View.GONE);
                emptyStateView.setCategory(EmptyStateView.Category.RECENT);
                emptyStateView.setVisibility(View.VISIBLE);
            }else {
                recentLayout.setVisibility(View.VISIBLE);
                recentItems.setVisibility(View.VISIBLE);
                recentEmptyView.setVisibility(View.GONE);

                //if the user has library while not shop, only show recent items.
                if (webView != null) webView.setVisibility(View.GONE);
                emptyStateView.setCategory(EmptyStateView.Category.RECENT);
                emptyStateView.setVisibility(View.VISIBLE);
            }
        }else{
            recentLayout.setVisibility(View.VISIBLE);
            recentItems.setVisibility(View.VISIBLE);
            recentEmptyView.setVisibility(View.GONE);

            //if the user has read and shop eligibilities
            if (webView != null) webView.setVisibility(View.VISIBLE);
            emptyStateView.setVisibility(View.GONE);
        }

        // These refreshes run after the visibility choice in every case, including when recent
        // items are hidden.
        if (giftCardView != null) {
            giftCardView.refresh();
        }

        if (recentItems != null) {
            recentItems.refresh();
        }

        // Handles a reload requested by onPageFinished. The flag is cleared before reloading, so
        // one request causes one reload.
        if (reloadPending) {
            reloadPending = false;
            reloadPage();
        }
     }

    public void refreshContent() {
        if (connectionMonitor != null &&
                !connectionMonitor.isConnected()) {
            reloadPage();
        } else {
            showWebContent(false);
        }
    }

    /**
     * true shows the web view and hides the loading text; false shows the loading text and hides
     * the web view. Nothing changes unless both views exist.
     */
    public void showWebContent(boolean triggerError) {

        if (loadingText != null && webView != null) {
            if (triggerError) {
                loadingText.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
            }else {
                loadingText.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
            }
        }
    }

    public void updateCacheMode() {
        if (connectionMonitor.isConnected()) {
            // Prefer cached content
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
    }

    /**
     * Disabling JavaScript, onPause and pauseTimers together stop script and timer work.
     * pauseTimers applies to every WebView in the process, not just this one.
     */
    public void pauseWeb() {
        if (webView != null) {
            // Pause ALL JavaScript
            webView.getSettings().setJavaScriptEnabled(false);
            webView.onPause();
            webView.pauseTimers();
        }
    }

    /**
     * Reverses pauseWeb, then refreshes recent items and visibility, which also performs any
     * pending reload.
     */
    public void resumeWeb() {
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(true);
            if (NookApplication.hasFeature(54)) {
                updateCacheMode();
            }
            webView.onResume();
            webView.resumeTimers();
        }

        refreshRecentItems();
    }

    public void onTrimMemory(int level) {
        Log.d("YNT", "onTrimMemory: " + level);
        CrashTracker.leaveBreadcrumb("YourNookToday.onTrimMemory: " + level);
        if (webView != null) {
            // Level 20 is ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN. At that level and above,
            // loading stops, history is cleared and about:blank replaces the page. A later
            // reloadPage loads the home URL, because about:blank differs from it.
            if (level >= 20) {
                webView.stopLoading();
                webView.clearHistory();
                webView.loadUrl("about:blank");
            }
        }
    }

    public void setQRParentActivityTitle(String title) {
        if (jsBridge != null) {
            jsBridge.setQRParentActivityTitle(title);
        }
    }

    @Override
    public void showGetConnected() {
        showGetConnectedIfNecessary();
    }

    @Override
    public void showError() {
        // Delay the change until any pending actions have completed.
        emptyStateView.post(() -> showErrorState());
    }

    private void onBrowseClicked(View v) {
        emptyStateView.setVisibility(View.GONE);
        reloadPage();
    }

    /**
     * Each call sets a new click listener on the browse button, replacing the previous one.
     * Browsing hides the error state and reloads the home page.
     */
    private void showErrorState() {
        emptyStateView.setCategory(EmptyStateView.Category.GENERAL_ERROR);
        emptyStateView.setVisibility(View.VISIBLE);
        emptyStateView.findViewById(R.id.button_browse).setOnClickListener(v -> onBrowseClicked(v));
    }

    /**
     * Only a lost connection acts here, by showing the web view and hiding the loading text;
     * regaining the connection changes nothing.
     */
    private void onConnectionChanged(boolean isConnected) {
        if (!isConnected) {
            showWebContent(true);
        }
    }

    /**
     * Does nothing without a monitor. On non-EPD devices the dialog path casts the web view's
     * context to Activity, so that context must be an Activity.
     */
    private void showGetConnectedIfNecessary() {
        Log.d("YNT", "showGetConnectedIfNecessary");
        if (connectionMonitor != null) {
            final boolean connected = connectionMonitor.isConnected();
            Log.d("YNT", "showGetConnectedIfNecessary: connected = " + !connected);

            if (connected) {
                if (EpdUtils.isEpdDevice()) {
                    showWebContent(false);
                } else {
                    WifiSettingsHelper.showGetConnectedDialog(
                            (Activity) webView.getContext(),
                            webView.getContext().getString(R.string.app_label_home));
                }
            }
        }
    }

    /**
     * The Listener callbacks from here down to invalidateWebview are empty, so page calls to them
     * have no effect on this view. isPodcastPlaying always reports false.
     */
    @Override
    public void switchTab(String tab) {
    }

    @Override
    public void startYourSubscription() {
    }

    @Override
    public void editFavCategories() {
    }

    @Override
    public void playPodcast(String s, String s1, String s2, boolean z, boolean z1, boolean z2) {
    }

    @Override
    public boolean isPodcastPlaying(String s) {
        return false;
    }

    @Override
    public void openSubcategoriesModal(String s) {
    }

    @Override
    public void closeSubCategoriesModal() {
    }

    @Override
    public void closeModalGotoShop(String s) {
    }

    @Override
    public void showTextOptionsButton(boolean z, String s) {
    }

    @Override
    public void closeFavCatModal(String s, String s1, String s2) {
    }

    @Override
    public void goBack() {
    }

    @Override
    public void modifyHeader(boolean z, String s, String s1, boolean z1, boolean z2) {
    }

    @Override
    public void showMenuAsync(String s, int i, int i1, int i2, int i3, String s1, String s2, String s3) {
    }

    @Override
    public void showContextualMenu(String s, int i, int i1) {
    }

    @Override
    public void invalidateWebview(int i, int i1) {
    }

    /**
     * Tabs are told apart by view id, and an id matching none of them is ignored. The reader opens
     * only when ReaderChecks allows it. Shop and account screens are started by component name
     * within this app's package.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();

        if (id == R.id.readerTab){
            if (ReaderChecks.canOpenReader(getContext())) {
                WifiSettingsHelper.openReader(context, false, true);
            }
        }else if (id == R.id.libraryTab){
            WifiSettingsHelper.openLibrary(context);
        }else if (id == R.id.shopTab) {
            ComponentName compName = new ComponentName(context.getPackageName(), "com.lorvoro.lib.shop.WebStorefrontActivity");
            WifiSettingsHelper.startComponent(context, compName, true, null);
        }else if (id == R.id.searchTab){
            WifiSettingsHelper.openSearch(context);
        }else if (id == R.id.nookAccount){
            ComponentName compName = new ComponentName(context.getPackageName(), "com.lorvoro.app.profiles.ProfileV5Activity");
            WifiSettingsHelper.startComponent(context, compName, true, null);
        }
    }

    private class YourNookTodayWebViewClient extends NookWebView.BaseClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView2, String str) {
            Log.d("YNT", "shouldInterceptRequest: " + str);
            WebResourceResponse response = RequestInterceptor.intercept(str);
            // A null from RequestInterceptor means it has no local response, and the base client
            // handles the request.
            return response == null ? super.shouldInterceptRequest(webView2, str) : response;
        }

        /**
         * This is the older four-argument WebView callback, which reports errors for the main page
         * load.
         */
        @Override
        public void onReceivedError(WebView webView2, int i, String description, String str2) {
            super.onReceivedError(webView2, i, description, str2);
            if (connectionMonitor.isConnected()) {
                showGetConnectedIfNecessary();
            } else {
                showError();
            }
            clearKeepScreenOn();
        }

        @Override
        public void onPageFinished(WebView webView2, String str) {
            super.onPageFinished(webView2, str);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (YourNookToday.this.findViewById(R.id.trying_to_load) != null) {
                YourNookToday.this.findViewById(R.id.trying_to_load).setVisibility(View.GONE);
            }
            // Example: a page that finishes 30 pixels tall, or one NookWebView reports as blank,
            // sets reloadPending, so the next refreshRecentItems reloads it.
            if (webView2.getHeight() < 50
                    || (webView2 instanceof NookWebView) && ((NookWebView) webView2).isBlank()) {
                reloadPending = true;
            }
            // On EPD devices, keep-screen-on is cleared when loading ends, whether the page
            // finished or failed.
            clearKeepScreenOn();
        }
    }

    private class YourNookTodayChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView webView2, String str, String str2, JsResult result) {
            Log.d("YNT", "onJsAlert(): url: " + str + ", message: " + str2 + ", result: " + result);
            // Returning true tells WebView the alert was handled, so no alert dialog is shown.
            return true;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("YNT", "onConsoleMessage(): message: " + consoleMessage.message() + ", line: " + consoleMessage.lineNumber() + " sourceID: " + consoleMessage.sourceId());
            // Returning true marks each console message as handled after it is logged.
            return true;
        }

        @Override
        public void onExceededDatabaseQuota(String str, String str2, long j, long j2, long j3, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the fourth argument as the new quota; for example, 5,000 becomes
            // 10,000.
            quotaUpdater.updateQuota(j2 * 2);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // At 100 the bar is hidden on any device. Below 100 it is updated and shown only on
            // non-EPD devices.
            if (newProgress == 100) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            } else if (progressBar != null && !EpdUtils.isEpdDevice()) {
                progressBar.setProgress(newProgress);
                progressBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Needs a non-null web view. On non-EPD devices nothing changes.
     */
    private void clearKeepScreenOn() {
        if (EpdUtils.isEpdDevice()) {
            setKeepScreenOn(false);
            webView.setKeepScreenOn(false);
        }
    }
}
