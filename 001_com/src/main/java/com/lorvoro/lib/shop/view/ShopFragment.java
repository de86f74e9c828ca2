/*
 * Hosts a web storefront inside a web view and links the page's script to the native screen around
 * it. On the first resume with internet it looks up the current profile off the main path. It then
 * blocks a child profile that lacks shop permission, or builds the store URL from an optional
 * intent extra and the activity's tab position and loads it. Page-finish and page-error callbacks
 * switch between the web view and a loading, error or child-block panel. The page drives titles,
 * header, menus, context menus and errors through JSI, and sends analytics through a "Shop"
 * interface. Sort menus pass through the activity-scoped ShopViewModel: the page supplies options,
 * a picked label updates the current sort value, and an observer sends the mapped value back to
 * the page's callback.
 */
package com.lorvoro.lib.shop.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopProviderHelper;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.AbstractGetCurrentProfileTask;
import com.bn.nook.model.profile.Profile;
import com.bn.nook.model.profile.ProfileUtils;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.ConnectivityWatcher;
import com.bn.nook.util.FormatUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.views.EmptyStateView;
import com.bn.nook.widget.NookTabLayout;
import com.bn.nook.widget.NookWebView;
import com.bn.nook.widget.PopOver;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.ua.MessageLifecycleBroadcastReceiver;
import com.lorvoro.lib.epdcommon.EpdPageKeyEventInterface;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;
import com.lorvoro.lib.epdcommon.view.EpdListView;
import com.lorvoro.lib.epdcommon.view.EpdPageInterface;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.shop.V2.ShopViewModel;
import com.lorvoro.lib.shop.WebStorefrontActivity;
import com.lorvoro.lib.widget.FilterItemAdapter;
import com.lorvoro.styleutils.NookStyle;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.view.BottomBarLayout;
import com.lorvoro.viewutils.ViewUtils;
import com.lorvoro.web.Auth;
import com.lorvoro.web.JSI;
import com.lorvoro.web.ResourceManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopFragment extends Fragment implements JSI.JsiCallback, EpdPageKeyEventInterface,
        SwipeRefreshLayout.OnRefreshListener, ConnectivityWatcher.ChangeListener {

    private static final String TAG = ShopFragment.class.getSimpleName();
    /**
     * Any console message containing one of these phrases is logged as just the phrase plus
     * "(condensed)", instead of the full text with its source line.
     */
    private static final String[] CONSOLE_MESSAGE_SUPPRESSION = {"displayed insecure content"};

    protected NookWebView mNookWebView;
    /**
     * Null until the profile lookup finishes. While it is null, settings is removed from the menu
     * and the child-block check treats the viewer as allowed.
     */
    protected Profile.ProfileInfo mCurrentProfile;
    /**
     * Product opened for the contextual menu. Only one is kept open: it is closed before being
     * replaced and again in onDestroy.
     */
    protected Product mProduct;

    private WebStorefrontActivity mWebStoreFrontActivity;
    private JSI mJSNI;
    private View mLoadingView;
    private ProgressBar mProgress;
    private TextView mLoadingText;
    /**
     * Captured in onPrepareOptionsMenu. The delayed wishlist tip gives up while this is still
     * null.
     */
    private MenuItem mWishlistItem = null;
    /**
     * Seeded from the fragment arguments. It is recomputed before each load, and any tab position
     * other than 0 makes it true.
     */
    private boolean mIsCategoryUrl = false;
    private BottomBarLayout mBottomBarLayout;
    /**
     * Allows the wishlist tip one placement retry per resume; onResume resets it.
     */
    private boolean mTipRetryFlag = false;
    private Context mContext;
    private ConnectivityWatcher mConnectivityWatcher;
    private ShopViewModel mViewModel;
    /**
     * Set when any page finishes and cleared on a load error. onResume starts a full load only
     * while it is false.
     */
    private boolean mPageLoaded;
    private NookTabLayout mTabLayout;
    private EmptyStateView mEmptyState;
    /**
     * Permissions from the last profile lookup. Null means nothing was returned, and the
     * child-block check then allows loading.
     */
    private Profile.PermissionsAndPreferences mPermsOrNull;
    /**
     * Set when connectivity returns while the web view is pausing, so the refresh waits for the
     * next resume.
     */
    private boolean mNeedRefresh = false;
    private SwipeRefreshLayout mPullToRefresh;
    private MenuItem mRefreshItem;
    /**
     * Set by modifyHeader from the page. The next menu prepare hides search and wishlist while it
     * is true.
     */
    private boolean mHideToolsButton;
    /**
     * Hide shows only the web view. Loading, Error and Child show the panel instead, with a
     * spinner, error text or the child-block message.
     */
    protected enum LoadingState {Hide,Loading,Error,Child};
    /**
     * The open sort or filter popup. While it is non-null, showPopupMenu will not open another.
     */
    private PopOver mPopupOverMenu;
    /**
     * Maps each menu label to the value sent back to the page, in the order given by the JSON.
     * convertFilterJson rebuilds it on every menu request.
     */
    private LinkedHashMap<String, String> sortMap;
    /**
     * Paging footer used only for long lists in an EpdListView popup; it is cleared when the popup
     * is dismissed.
     */
    private EpdListFooterView mFooterView;
    /**
     * Can be set before the view exists, so onCreateView applies it to pull-to-refresh as well as
     * setEpdMode.
     */
    private boolean mEpdMode;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a WebStorefrontActivity; any other host throws ClassCastException here.
        mWebStoreFrontActivity = (WebStorefrontActivity) context;
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view;
        // Inflating a layout with a web view fails when the system web view package is missing. In
        // that case the activity shows a dialog, finishes and gets no view. Any other failure is
        // rethrown.
        try {
            view = inflater.inflate(R.layout.webview_layout, container, false);
        } catch (Exception e) {
            String stackTrace = Log.getStackTraceString(e);
            // The check matches the full stack trace text, which includes nested causes, so a
            // missing-package error wrapped in another exception is still caught.
            if (stackTrace.contains("android.content.pm.PackageManager.NameNotFoundException") && stackTrace.contains("com.google.android.webview")) {
                Log.e(TAG, "onCreateView", e);
                LaunchUtils.showErrorDialog(
                        getActivity(),
                        getString(R.string.dialog_shop_error_webview_not_found_title),
                        getString(R.string.dialog_shop_error_webview_not_found_message),
                        0, null, null);
                getActivity().finish();
                return null;
            } else {
                throw e;
            }
        }

        mLoadingView = view.findViewById(R.id.loading_view);
        mProgress = (ProgressBar) mLoadingView.findViewById(R.id.progress);
        mLoadingText = (TextView) mLoadingView.findViewById(R.id.loading_view_text);

        // Scoped to the activity, so the sort state lives as long as the activity rather than this
        // fragment's view.
        mViewModel = new ViewModelProvider(getActivity()).get(ShopViewModel.class);
        // The tab layout and bottom bar belong to the activity's layout, not this fragment's view.
        mTabLayout = (NookTabLayout) mWebStoreFrontActivity.findViewById(R.id.tab_layout);
        mEmptyState = (EmptyStateView) view.findViewById(R.id.empty_state_view);
        mBottomBarLayout = (BottomBarLayout) mWebStoreFrontActivity.findViewById(R.id.bottom_bar);
        MessageLifecycleBroadcastReceiver.build(this, getContext(), mBottomBarLayout);
        mPullToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pulltorefresh);
        if (mPullToRefresh != null) {
            mPullToRefresh.setOnRefreshListener(this);
            // The trigger distance is 2000 pixels, so only a long pull starts a reload.
            mPullToRefresh.setDistanceToTriggerSync(2000);
            mPullToRefresh.setEnabled(!mEpdMode);
        }
        mNookWebView = (NookWebView) view.findViewById(R.id.webview);

        mNookWebView.setFocusable(true);
        mNookWebView.setWebViewClient(new MyWebViewClient());
        mNookWebView.setWebChromeClient(new MyChromeClient());
        // Two bridges are added. "Shop" carries analytics calls, and "JSNI" is the JSI object,
        // which calls back into the JsiCallback methods of this fragment.
        mNookWebView.addJavascriptInterface(new MyJavascriptInterface(mWebStoreFrontActivity), "Shop");

        mJSNI = new JSI(mWebStoreFrontActivity, mNookWebView, this);
        mNookWebView.addJavascriptInterface(mJSNI, "JSNI");

        // Consuming long clicks and then disabling them turns off the web view's default
        // long-press handling.
        mNookWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mNookWebView.setLongClickable(false);
        // The background starts transparent; onPageStarted switches it to white for about:blank or
        // in appliance mode.
        mNookWebView.setBackgroundColor(Color.TRANSPARENT);
        mNookWebView.setBackgroundResource(0);

        mHideToolsButton = false;

        mConnectivityWatcher = new ConnectivityWatcher(getActivity(), this);

        sortMap = null;
        // Runs each time the current sort label changes. The label is mapped through sortMap and
        // passed, in single quotes, to the stored page callback. For example, label "Newest"
        // mapped to "new" calls the callback with 'new'. Nothing is sent when there is no map yet,
        // the label is empty or the label is unknown.
        mViewModel.getCurrentSortValue().observe(getViewLifecycleOwner(), value -> {
            if(sortMap == null || sortMap.get(value) == null || TextUtils.isEmpty(value))
                return;
            mJSNI.callbackWebView(
                    mViewModel.getSuccessCallback().getValue(),
                    "'"+sortMap.get(value)+"'");
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final Bundle arguments = getArguments();

        if (arguments != null) {
            // This only seeds the flag; doLoadIfNeeded and doForceReload overwrite it from the tab
            // position.
            mIsCategoryUrl = arguments.getBoolean("is_category_url");
        }
    }

    /** A store fragment of the front page. */
    public static ShopFragment newInstance() {
        return newInstance(false);
    }

    /** On e-paper, pages turn with the page keys rather than being pulled to refresh. */
    public void setEpdMode(boolean epdMode) {
        mEpdMode = epdMode;
        // The view is null before onCreateView, which then applies mEpdMode itself.
        if (mPullToRefresh != null) {
            mPullToRefresh.setEnabled(!epdMode);
        }
    }

    public boolean getEpdMode() {
        return mEpdMode;
    }

    public static ShopFragment newInstance(boolean isCategoryUrl) {
        ShopFragment fragment = new ShopFragment();
        Bundle args = new Bundle();
        // Stored under "is_category_url", which onCreate reads back.
        args.putBoolean("is_category_url", isCategoryUrl);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onStop() {
        ShopProviderHelper.cleanUpShopProduct(mContext);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (mJSNI != null) {
            // JSI is torn down first. The web view client is then detached before destroy, so page
            // callbacks no longer reach MyWebViewClient. Nulling the field lets posted runnables
            // that check it see that the view is gone.
            mJSNI.onDestroy();
        }
        if (mNookWebView != null) {
            mNookWebView.setWebViewClient(null);
            mNookWebView.destroy();
            mNookWebView = null;
        }
        // Closes the product from the last contextual menu if it is still open.
        if (mProduct != null && !mProduct.isClosed()) {
            mProduct.close();
        }
        if (mConnectivityWatcher != null) {
            mConnectivityWatcher.unregister();
        }

        super.onDestroy();

        NookApplication.watchMemoryLeaks(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // JavaScript and timers stop while the fragment is paused; onResume turns them back on in
        // the opposite order.
        if (mNookWebView != null) {
            mNookWebView.onPause();
            mNookWebView.getSettings().setJavaScriptEnabled(false);
            mNookWebView.pauseTimers();
        }
        // Dismisses any open sort popup so it does not stay on screen while the fragment is
        // paused.
        clearPopoverMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mNookWebView != null) {
            mNookWebView.getSettings().setJavaScriptEnabled(true);
            mNookWebView.onResume();
            mNookWebView.resumeTimers();
        }

        // Needs internet. A load starts while no page has finished; otherwise a refresh deferred
        // by onStateChanged runs now.
        if (mWebStoreFrontActivity.isInternetReachable()) {
            if (!mPageLoaded) {
                doLoadIfNeeded();
            } else if (mNeedRefresh) {
                mNeedRefresh = false;
                onRefresh();
            }
        }
        scheduleRedraw();
        TargetConfiguration.saveCurrentTarget(TargetConfiguration.Target.HOMEHUB_SHOP);
        mBottomBarLayout.setSelected(TargetConfiguration.Target.HOMEHUB_SHOP);
        // Reset before the tip runs, so the wishlist tip gets one placement retry on this resume.
        mTipRetryFlag = false;
        displayWishlistTips();
    }

    // JSI.JsiCallback
    @Override
    public void showGetConnected() {
        mWebStoreFrontActivity.showGetConnectedIfNecessary();
    }

    @Override
    public boolean isPodcastPlaying(String episodeId) {
        return false;
    }

    @Override
    public void goBack() {
        // Back first closes an open filter. If the action bar shows up-navigation, the page
        // handles back through onShellEvent. Otherwise the activity finishes. With no action bar,
        // nothing happens.
        Boolean isShow = mViewModel.getIsFilterShow().getValue();
        if(isShow != null && isShow)
        {
            mViewModel.setIsFilterShow(false);
            return;
        }
        ActionBar actionBar = ((AppCompatActivity) this.getActivity()).getSupportActionBar();
        if(actionBar != null) {
            // The up flag is set by modifyHeader when the page overrides home.
            if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP)
                mWebStoreFrontActivity.mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mJSNI.callbackWebView("onShellEvent", "'back'");
                    }
                });
            else
                getActivity().finish();
        }
    }

    @Override
    public void switchTab(String tabTitle) {
    }

    @Override
    public void invalidateWebview(final int x, final int y) {
        mWebStoreFrontActivity.mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNookWebView == null) {
                    // already destroyed
                    return;
                }
                // Dispatches a synthetic touch-down at the given point and then invalidates, so
                // the web view handles input at that spot and redraws.
                MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
                mNookWebView.dispatchTouchEvent(event);
                mNookWebView.invalidate();
            }
        });
    }

    @Override
    public void playPodcast(String playlistJson, String artist, String album, boolean saveStateFlag, boolean playVideo, boolean shuffleMode) {
    }


    @Override
    public void showContextualMenu(final String ean, final int xCoord, final int yCoord) {
        mWebStoreFrontActivity.mUiHandler.post(() -> {
            if (mProduct != null && !mProduct.isClosed()) {
                mProduct.close();
            }
            // Closes the previous product first, then loads the product for the EAN with the
            // blocking helper. The activity's product handler then builds the menu from it.
            mProduct = Products.newPurchasableProductFromEanBlocking(mContext, ean, mWebStoreFrontActivity.getCloudRequestHandler(), null);
            mWebStoreFrontActivity.getProductHandler().onShowContextMenu(mProduct);
        });
    }

    @Override
    public void modifyHeader(final boolean overrideHome, final String title, final String hexColor, boolean hideTools, boolean hideBottomNav) {
        Log.d(TAG, "modifyHeader : enabled: " + overrideHome + " Title: " + title + " BackgroundColor: " + hexColor + " HideTools: " + hideTools + " HideBottomBar: " + hideBottomNav);
        mWebStoreFrontActivity.mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs later on the UI handler, and the fragment may have been removed by
                // then.
                if(!isAdded())
                    return;
                // set title or show logo icon
                if(mWebStoreFrontActivity.getSupportActionBar() != null) {
                    // A non-empty title always wins. An empty title with overrideHome false resets
                    // to the bookstore label. An empty title with overrideHome true keeps whatever
                    // title is showing.
                    if (!TextUtils.isEmpty(title)) {
                        mWebStoreFrontActivity.setTitle(title);
                    } else if (!overrideHome) {
                        mWebStoreFrontActivity.setTitle(getString(R.string.app_label_bookstore));
                    }
                    NookStyle.setDisplayHomeAsUpEnabled(mWebStoreFrontActivity, overrideHome);
                }
                // show or hide tab layout
                if(overrideHome) {
                    // When home is overridden the tabs are hidden and the web view takes the
                    // activity's scrolled offset. Otherwise the tabs show and the offset is 0.
                    mTabLayout.setVisibility(View.GONE);
                    mNookWebView.setOffset(mWebStoreFrontActivity.getScrolledOffset());
                }
                else {
                    mTabLayout.setVisibility(View.VISIBLE);
                    mNookWebView.setOffset(0);
                }

                // show or hide bottom navigation
                mBottomBarLayout.setVisibility(hideBottomNav ? View.GONE : View.VISIBLE);
                mHideToolsButton = hideTools;
                // Rebuilding the menu makes onPrepareOptionsMenu apply the new mHideToolsButton.
                mWebStoreFrontActivity.invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void showTextOptionsButton(boolean bFlag, String callbackFuncName) {
    }

    @Override
    public void showMenuAsync(String filterJson, int x, int y, int xMax, int yMax, String title,
            String currentValue, String callback) {
        mWebStoreFrontActivity.mUiHandler.post(() -> {
            // Header, callback and current label go into the view model before the options are
            // converted. The observer and the popup then read them, and convertFilterJson also
            // rebuilds sortMap.
            mViewModel.setHeaderTitle(title);
            mViewModel.setSuccessCallback(callback);
            mViewModel.setSortCurrentValue(currentValue);
            mViewModel.setShopSortList(convertFilterJson(filterJson));
            // The page's coordinates are converted to window positions inside showPopupMenu.
            showPopupMenu(mViewModel.getShopsortList().getValue(),x ,y , xMax, yMax);
        });
    }

    @Override
    public void showError() {
        mWebStoreFrontActivity.mUiHandler.post(() -> {
            // Shows the general error panel. Its browse button hides the panel and forces a reload
            // of the store URL.
            mEmptyState.setCategory(EmptyStateView.EmptyStateCategory.GENERAL_ERROR);
            mEmptyState.setVisibility(View.VISIBLE);
            mEmptyState.findViewById(R.id.button_browse).setOnClickListener(view ->{
                mEmptyState.setVisibility(View.GONE);
                doForceReload();
            });
        });
    }

    //Shopfront popmenu - Sort by Filter
    private ArrayList<String> convertFilterJson(String filterList)
    {
        // Expects an array of objects with "label" and "value". For example,
        // [{"label":"Newest","value":"new"}] gives the list ["Newest"] and maps Newest to new.
        // Text that is not an array returns null. A bad later entry keeps the entries before it. A
        // repeated label appears twice in the list, but the map keeps its last value.
        JSONArray filters ;
        JSONObject filter;
        sortMap = new LinkedHashMap();
        ArrayList<String> sortlist = null;

        try {
            filters = new JSONArray(filterList);
            // Capacity is one more than the entry count; only the parsed labels are added.
            sortlist= new ArrayList(filters.length()+1);
            for(int i=0; i < filters.length(); i++) {
                filter = filters.getJSONObject(i);
                sortMap.put(filter.getString("label"),filter.getString("value"));
                sortlist.add(filter.getString("label"));
            }
        } catch (JSONException e){
            Log.d(TAG, "Exception while parsing Filter Json "+e);
        }
        return sortlist;
    }

    /**
     * Repeats every 500 ms while the web view is null and the fragment is added, and stops after
     * the first invalidate.
     */
    private void scheduleRedraw() {
        // Invalidates the web view after a delay, retrying while it is not there
        mWebStoreFrontActivity.mUiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mNookWebView == null) {
                    if (isAdded()) {
                        scheduleRedraw();
                    }
                } else {
                    mNookWebView.invalidate();
                }
            }
        }, 500);
    }

    private void getShopHtmlVersion() {
        Log.d(TAG, "getShopHtmlVersion");
        // Asks the page for its storefront version after every page finish.
        String functionName = "getHtmlShopVersion()";

        ValueCallback<String> callback = new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d(TAG, "Shop Version: " + value);
                // A literal "null" result is skipped; any other result is unescaped before JSI
                // stores it.
                if (!"null".equals(value)) {
                    mJSNI.setHtmlShopVersion(FormatUtils.unEscapeString(value));
                }
            }
        };

        mJSNI.evaluateJavaScript(functionName, callback);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Make sure the profiles menu appears
        if (!SystemUtils.isProfileSwitchable(mContext)) {
            // When the device reports profiles as not switchable and the current profile is an
            // adult, the profiles submenu is added once, right after search.
            if (mCurrentProfile != null) {
                boolean currentProfileIsAdult = !mCurrentProfile.isChild();
                // Check if the current profile is a child and make sure
                // we don't show "Profiles" menu button
                if (currentProfileIsAdult) {
                    if (menu.findItem(R.id.action_profiles_manage) == null) {
                        ProfileUtils.addProfilesSubmenu(menu,
                                menu.findItem(R.id.action_search).getOrder() + 1, true);
                    }
                }
            }
        }

        // Make sure current profile has shop permission
        if (mCurrentProfile != null &&
                !Profile.isSetPermOrPrefBlocking(mContext, mCurrentProfile.getId(), Profiles.CONTENT_URI_PERMISSIONS, "shop")) {
            // A profile without shop permission loses wishlist, settings and search. Otherwise
            // search and wishlist follow mHideToolsButton, and the wishlist item is kept for the
            // tip.
            menu.removeItem(R.id.action_wishlists);
            menu.removeItem(R.id.action_settings);
            menu.removeItem(R.id.action_search);
        } else {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchItem.setVisible(!mHideToolsButton);

            MenuItem wishlistItem = menu.findItem(R.id.action_wishlists);
            wishlistItem.setVisible(!mHideToolsButton);
            mWishlistItem = wishlistItem;
        }

        // there is no profile yet, so no need for settings
        if (mCurrentProfile == null) {
            menu.removeItem(R.id.action_settings);
        }
        // Kept so the sync icon animation can be started and stopped outside the menu callbacks.
        mRefreshItem = menu.findItem(R.id.action_refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean state = false;
        if (id == android.R.id.home) {
            // on up key pressed
            if (EpdUtils.isApplianceMode()) {
                mWebStoreFrontActivity.onBackPressed();
            } else {
                mJSNI.callbackWebView("onShellEvent","'back'");
            }
            state = true;
        } else if(id == R.id.action_profiles_manage) {
            ProfileUtils.onManageProfiles(mWebStoreFrontActivity);
            state = true;
        } else if (id == R.id.action_refresh) {
            // Starts the icon animation, which onPageFinished or onReceivedError stops. The result
            // still comes from the superclass.
            startSyncAnimation();
            onRefresh();
            state = super.onOptionsItemSelected(item);
        } else {
            state = super.onOptionsItemSelected(item);
        }
        return state;
    }


    public JSI getJSNI()
    {
        return mJSNI;
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onRefresh");
        // Shared by pull-to-refresh, the refresh item, the connectivity listener and deferred
        // resume refreshes. It skips the profile lookup and reloads the URL directly.
        doForceReload();
        mWebStoreFrontActivity.invalidateOptionsMenu();
    }

    private void startSyncAnimation() {
        if (mRefreshItem != null) {
            // Swaps in the animated icon and starts it only if the drawable is an
            // AnimationDrawable. stopSyncAnimation ends it by restoring the static icon.
            mRefreshItem.setIcon(R.drawable.bn_ic_ab_sync_anim);
            if (mRefreshItem.getIcon() instanceof AnimationDrawable) {
                ((AnimationDrawable) mRefreshItem.getIcon()).start();
            }
        }
    }

    private void stopSyncAnimation() {
        if (mRefreshItem != null) {
            mRefreshItem.setIcon(R.drawable.bn_ic_ab_sync);
        }
    }

    @Override
    public void onStateChanged(boolean disconnected) {
        if (!disconnected) {
            // When the connection comes back while the web view is pausing, the refresh is
            // deferred to onResume. A disconnect asks the activity to show its get-connected
            // prompt.
            if (mNookWebView.isPausing()) {
                mNeedRefresh = true;
            } else {
                mNeedRefresh = false;
                onRefresh();
            }
        } else {
            showGetConnected();
        }
    }

    private class MyWebViewClient extends NookWebView.NookWebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (mNookWebView != null) {
                // Appliance mode always uses white. Elsewhere only about:blank, which errors load,
                // is white, and real pages stay transparent.
                if (EpdUtils.isApplianceMode()) {
                    mNookWebView.setBackgroundColor(Color.WHITE);
                } else {
                    mNookWebView.setBackgroundColor("about:blank".equalsIgnoreCase(url) ? Color.WHITE : Color.TRANSPARENT);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Marks the page loaded, stops both refresh indicators and picks the child-block panel
            // or the web view. It then sends the activity's connection parameter to the page and
            // reads the page's version.
            mPageLoaded = true;
            if (mPullToRefresh != null) {
                mPullToRefresh.setRefreshing(false);
            }
            stopSyncAnimation();
            LoadingState loadingState = isChildAndNotAllowedToLoadShop(mPermsOrNull) ? LoadingState.Child : LoadingState.Hide;
            updateProgressBar(loadingState);
            mJSNI.callbackWebView("onShellEvent",mWebStoreFrontActivity.mInStoreConnectionParam);
            getShopHtmlVersion();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Clears the loaded flag, stops the indicators, shows the error panel and replaces the
            // failed page with about:blank. It then shows the connect prompt when the internet is
            // unreachable, or the error view otherwise.
            mPageLoaded = false;
            if (mPullToRefresh != null) {
                mPullToRefresh.setRefreshing(false);
            }
            stopSyncAnimation();
            updateProgressBar(LoadingState.Error);
            mNookWebView.loadUrl("about:blank");
            if (mConnectivityWatcher.isInternetUnreachable()) {
                showGetConnected();
            } else {
                showError();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the web view load every navigation itself.
            return false;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            Log.d(TAG, "sIR: " + url);
            // Serves a local copy from ResourceManager when one exists for the URL; otherwise the
            // default network handling applies.
            WebResourceResponse response = ResourceManager.createLocalResourceResponse(url);
            return (response == null) ? super.shouldInterceptRequest(view, url) : response;
        }
    }

    private void setValues(LocalyticsUtils.PurchaseData purchase)
    {
        // Each field falls back to a default when its key is absent: EAN "NA", price 0 and
        // currency "USD". For example, a value of "4.99" for "Price (Num)" gives 4.99f.
        purchase.mEan = purchase.values.containsKey("Product EAN") ? purchase.values.get("Product EAN").toString() : "NA";
        purchase.mPriceNum = purchase.values.containsKey("Price (Num)") ? Float.parseFloat(purchase.values.get("Price (Num)").toString()) : (float) 0.0;
        purchase.mCurrencyCode = purchase.values.containsKey("Currency code") ? purchase.values.get("Currency code").toString() : "USD";
    }

    private class MyChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Only the first matching phrase is used. Returning true marks the message handled, so
            // only this fragment's log line is written for it.
            String message = consoleMessage.message();
            String condensed = null;
            for (String suppress : CONSOLE_MESSAGE_SUPPRESSION) {
                if (message.contains(suppress)) {
                    condensed = suppress;
                    break;
                }
            }
            if (condensed != null) {
                Log.d(TAG, condensed + "(condensed)");
            } else {
                Log.d(TAG, message + " -- from line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
            }
            return true;
        }
    }

    protected void updateProgressBar(LoadingState loadingState) {
        // The web view and the loading panel are never shown together; only Hide shows the web
        // view.
        mNookWebView.setVisibility((loadingState == LoadingState.Hide) ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility((loadingState == LoadingState.Hide) ? View.GONE : View.VISIBLE);
        if (loadingState == LoadingState.Error) {
            mLoadingText.setText(R.string.loading_error);
            mProgress.setVisibility(View.GONE);
        } else if (loadingState == LoadingState.Child) {
            // The child message uses the profile's first name, or an empty name when there is no
            // profile.
            String name = (mCurrentProfile != null) ? mCurrentProfile.getFirstName() : "";
            mLoadingText.setText(getString(R.string.kids_disable_shop_message, name));
            mProgress.setVisibility(View.GONE);
        } else {
            mLoadingText.setText(R.string.loading);
            mProgress.setVisibility(View.VISIBLE);
        }
    }

    public void doLoadIfNeeded() {
        // Tab 0 counts as the front page. The profile task's onPostExecute continues the load.
        mIsCategoryUrl = (mWebStoreFrontActivity.getCurrentTabPosition() != 0) ? true : false;
        new GetCurrentProfileTask(mContext).execute();
    }

    public void clearWebview() {
        Log.d(TAG, "clearWebview ");
        mNookWebView.loadUrl("about:blank");
    }

    private class GetCurrentProfileTask extends AbstractGetCurrentProfileTask {
        public GetCurrentProfileTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(final Holder result) {
            // The result can arrive after the fragment is detached; it is then ignored.
            if (!isAdded()) {
                return;
            }
            final Profile.ProfileInfo profileInfo = (result != null) ? result.profileInfo : null;
            mPermsOrNull = (result != null) ? result.perms : null;
            {
                final String msg = (profileInfo == null) ? "profile null" : "profileId =" + profileInfo.getId() + ", name=" + profileInfo.getFirstName() + ", isChild=" + profileInfo.isChild();
                Log.d(TAG, msg);
            }

            // Passing true always yields a URL. It also consumes any "shop_goto" extra.
            final String urlToLoad = getUrlToLoad(true);

            // force becomes false only when the web view already shows exactly this URL.
            boolean force = true;
            if (mNookWebView != null) {
                String cur = mNookWebView.getUrl();
                if (cur != null && cur.equals(urlToLoad)) {
                    force = false;
                }
            }

            // With the same profile and the same URL, the URL is simply loaded again, and the
            // profile, permission panel and menu are left as they are.
            if ((mCurrentProfile != null) && (profileInfo != null) && (mCurrentProfile.getId() == profileInfo.getId()) && !force) {
                mNookWebView.loadUrl(urlToLoad);
                return;
            }

            // For a new profile or URL, the profile is stored first because the child check reads
            // it. A blocked child sees the block message; otherwise the activity stops handling
            // back itself and the URL is loaded or reloaded.
            mCurrentProfile = profileInfo;
            if (isChildAndNotAllowedToLoadShop(mPermsOrNull)) {
                updateProgressBar(LoadingState.Child);
            } else {
                mWebStoreFrontActivity.setHandleBackInternally(false);
                doLoadIfNeededImpl(urlToLoad, false);
            }

            // Menu items depend on the profile, so the menu is rebuilt.
            mWebStoreFrontActivity.invalidateOptionsMenu();
        }
    }

    private boolean isChildAndNotAllowedToLoadShop(Profile.PermissionsAndPreferences perms) {
        // True only for a child profile whose permissions are known and lack "shop". A missing
        // profile or null permissions allow loading.
        final boolean isChild = ((mCurrentProfile != null) && mCurrentProfile.isChild());
        return (isChild && (perms != null) && !perms.isSet("shop"));
    }

    private void doLoadIfNeededImpl(String urlToLoadOrNull, boolean force) {
        // A null URL does nothing. The URL already shown is reloaded; any other URL first becomes
        // JSI's root URL and is then loaded.
        if (urlToLoadOrNull != null) {
            String cur = mNookWebView.getUrl();
            Log.d(TAG, "doLoadIfNeededImpl: urlToLoadOrNull " + urlToLoadOrNull + " Current Url: " + cur);
            if ((cur != null) && (cur.equals(urlToLoadOrNull))) {
                mNookWebView.reload();
            } else {
                mJSNI.setRootUrl(urlToLoadOrNull);
                mNookWebView.loadUrl(urlToLoadOrNull);
            }
        }
    }

    private String getUrlToLoad(boolean force) {
        boolean shouldReload = force;
        Log.d(TAG, "doLoadIfNeededImpl: forceLoad=" + shouldReload);
        // Reads and removes "shop_goto" from the activity's intent, so a target passed in is used
        // only once. The result is null only when there is no extra and force is false; every
        // caller here passes true.
        Intent intent = mWebStoreFrontActivity.getIntent();
        String goto_param = intent.getStringExtra("shop_goto");
        intent.removeExtra("shop_goto");
        boolean gotoErr = (goto_param == null) && (!shouldReload);
        return (gotoErr) ? null : Auth.buildShopUrl(mContext, goto_param, mIsCategoryUrl);
    }

    private void doForceReload() {
        Log.d(TAG, "doForceReload");
        // Recomputes the category flag from the tab position, as doLoadIfNeeded does, but skips
        // the profile lookup.
        mIsCategoryUrl = (mWebStoreFrontActivity.getCurrentTabPosition() != 0) ? true : false;
        doLoadIfNeededImpl(getUrlToLoad(true), true);
    }

    @Override
    public void onNextPageKeyEvent(KeyEvent event) {
        // Acts only on ACTION_DOWN, so each key press turns one page. It runs script that clicks
        // the page's own page-down control.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mNookWebView.loadUrl("javascript:document.querySelector('.epd-controls .page-down').click()");
        }
    }

    @Override
    public void onPreviousPageKeyEvent(KeyEvent event) {
        // Same as the next-page key, but it clicks the page's page-up control.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mNookWebView.loadUrl("javascript:document.querySelector('.epd-controls .page-up').click()");
        }
    }

    /**
     * Exposed to the page as "Shop"; only the annotated methods can be called from script. The
     * constructor ignores its context.
     */
    public class MyJavascriptInterface {
        public MyJavascriptInterface(Context context) {
        }

        @JavascriptInterface
        public void tagEvent(String eventName) {
            LocalyticsUtils.getInstance().reportEvent(eventName);
        }

        @JavascriptInterface
        public void purchaseEvent(String name, String jsonString, String unitsData, long unitsDay) {

            // Copies every key of the JSON object, as a string, into the shared purchase data,
            // then derives the typed fields. Malformed JSON keeps any keys copied before the
            // failure and skips setValues.
            LocalyticsUtils.PurchaseData purchase = LocalyticsUtils.getInstance().purchaseData;
            try {
                JSONObject jObject = new JSONObject(jsonString);
                Iterator<?> keys = jObject.keys();
                while( keys.hasNext() ) {
                    String hashKey = (String)keys.next();
                    String value = jObject.getString(hashKey);
                    purchase.values.put(hashKey, value);
                }
                setValues(purchase);
            } catch (JSONException e) {

            }
        }

        @JavascriptInterface
        public void tagEvent(String eventName, String jsonToStr, String jsonstrtoint, long millis) {
            // Without attributes, a plain event is reported. List views go to the list report, and
            // other events carry the attributes and millis. In both attribute cases the attributes
            // are also saved.
            if (jsonToStr == null || jsonToStr.isEmpty()) {
                LocalyticsUtils.getInstance().reportEvent(eventName);
            } else {
                if (eventName.equals("List Viewed") || eventName.equals("List of Lists Viewed")) {
                    LocalyticsUtils.getInstance().reportListViewed(eventName, jsonToStr);
                }
                else {
                    LocalyticsUtils.getInstance().reportEvent(eventName, jsonToStr, millis);
                }
                LocalyticsUtils.getInstance().saveAttributes(jsonToStr);
            }
        }

        @JavascriptInterface
        public void tagEvent(String eventName, String jsonToStr, String jsonstrtoint)  {
            // The three-argument form reports with 0 millis.
            tagEvent(eventName, jsonToStr, jsonstrtoint, 0);
        }

        @JavascriptInterface
        public void tagScreen(String screenName) {
            LocalyticsUtils.getInstance().tagScreen(screenName);
        }

        @JavascriptInterface
        public String getMessageId(String eand)
        {
          String messageId = LocalyticsUtils.getInstance().pdpData.mEanToMessageId.get(eand);

           // Returns "NA" when the EAN has no message ID or an empty one.
           return messageId == null || messageId.isEmpty() ? "NA" : messageId;
        }
    }

    private void displayWishlistTips() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The preference defaults to true and is cleared only when the tip is about to show. The
        // check runs 500 ms later on a handler created on this thread.
        if (prefs.getBoolean("pref_shop_wishlist_hint", true)) {
            new Handler().postDelayed(() -> {
                if (mContext == null || !isVisible() || mWishlistItem == null
                        || getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                final View view = getActivity().findViewById(R.id.action_wishlists);

                if (view == null) {
                    return;
                }

                int[] location = new int[2];
                view.getLocationInWindow(location);

                // A zero x or y is taken as not laid out yet. Calling again posts one more delayed
                // check, and the flag stops further retries until the next resume.
                if (location[0] == 0 || location[1] == 0) {
                    // Location not known yet; retry once
                    if (!mTipRetryFlag) {
                        displayWishlistTips();
                        mTipRetryFlag = true;
                    }
                    return;
                }
                // Cleared before showing, so the tip appears at most once.
                prefs.edit().putBoolean("pref_shop_wishlist_hint", false).apply();
                final PopOver popOver = PopOver.createVerticalPopOver(mContext, PopOver.Type.TIP_V5);
                popOver.setMessageOnlyContent(getString(R.string.shop_wishlist_tip_text));
                // Anchors from the item's left edge to its right edge, and from the window top to
                // two-thirds down the item. For example, an item at (900, 40) of size 96x96 gives
                // Rect(900, 0, 996, 104).
                Rect rect = new Rect(location[0], 0, location[0] + view.getWidth(),
                                                    location[1] + view.getHeight() * 2 / 3);

                view.post(() -> popOver.show(view, rect));
            }, 500);
        }
    }

    private void showPopupMenu(List<String> sortList, int x, int y , int xMax, int yMax)
    {
        //Initailise values for the filter menu popup
        boolean isForFilter = mViewModel.getHeaderTitle().getValue().contains("Filter");
        int header_offset = ViewUtils.getActionBarHeight(getActivity());
        int status_offset = ViewUtils.getStatusBarHeight(getActivity());
        //Need handle filter menu display in quill width = screen width
        x = isForFilter ? ((EpdUtils.isDeviceQuill()) ? xMax : x) : x * 3;
        int topX = x;
        // Page coordinates are shifted down by the action bar and status bar heights.
        int topY = y + header_offset + status_offset;
        int bottomX = xMax;
        int bottomY = yMax + header_offset + status_offset;
        int extraOffset = 30;
        int bh = bottomY - topY;
        // The bottom bound goes past bottomY by the span height plus 30. For example, y=100,
        // yMax=300, bar 56 and status 24 give topY=180, bottomY=380 and bottom=610.
        int bottom = bottomY + (bh+extraOffset);

       //do not reinitialize the popup, if already there
        if (mPopupOverMenu != null) {
            return;
        }

        // An empty or missing list, or a detached fragment, opens nothing.
        if (sortList == null || sortList.size() == 0 || getActivity() ==null) {
            return;
        }

        mPopupOverMenu = PopOver.createVerticalPopOver(getActivity(), PopOver.Type.MAIN_V5);
        mPopupOverMenu.setPopupWindowTouchModal(true);

        ListView list = mPopupOverMenu.setContentList((listView, view,
                                                       position, id) -> {
            // A tapped row becomes the current sort label, which makes the observer send its
            // mapped value to the page; the popup then closes.
            mViewModel.setSortCurrentValue(mViewModel.getShopsortList().getValue().get(position));
            mPopupOverMenu.dismiss();
        });
        FilterItemAdapter adapter = new FilterItemAdapter(getContext(),
                R.layout.item_type_filter_layout, R.layout.item_type_filter_layout, sortList, 2,
                sortList.indexOf(mViewModel.getCurrentSortValue().getValue()));
        list.setAdapter(adapter);
        setFilterPopupProperties(list,adapter);
        // Filter popups keep their left offset as the edge distance; sort popups use 0.
        mPopupOverMenu.setEdgeDistance(isForFilter ? topX : 0);
        mPopupOverMenu.setFilterType(isForFilter);
        mPopupOverMenu.show(mNookWebView.getRootView(),
                new Rect(topX, topY, bottomX, bottom), false);
        mPopupOverMenu.setDimBackground();
    }

    private void setFilterPopupProperties(ListView list, FilterItemAdapter
            adapter) {
        // Lists longer than 9 rows get a fixed height of 9 measured rows. On an EpdListView they
        // also get a paging footer; for example, 20 items give 3 pages. Shorter lists wrap their
        // content.
        final int PER_PAGE_COUNT = 9;
        ViewGroup.LayoutParams currentParams = list.getLayoutParams();
        currentParams.width = (int)getResources().getDimension
                (R.dimen.filter_dropdown_width);
        //Set scroolable list height ad footer if items exceeds 9
        if (adapter.getCount() > PER_PAGE_COUNT) {
            // Every row is assumed to be as tall as the first one, measured without constraints.
            View popuptem = adapter.getView(0, null, list);
            popuptem.measure(0, 0);
            int itemHeight = popuptem.getMeasuredHeight();
            currentParams.height = itemHeight * PER_PAGE_COUNT;
            if (list instanceof EpdListView) {
                mFooterView = mPopupOverMenu.getFooterView();
                mFooterView.findViewById(R.id.footer_top_border).setVisibility(View.GONE);
                mFooterView.setBackgroundResource(R.drawable.border);
                ((EpdListView) list).setNoScroll(true);
                ((EpdListView) list).setPerPageCount(PER_PAGE_COUNT);
                ((EpdListView) list).setFooterView(mFooterView);
                mFooterView.setVisibility(View.VISIBLE);
                mFooterView.setPageInterface((EpdPageInterface) list);
                int count = adapter.getCount();
                mFooterView.setTotalPages((int) Math.ceil((float) count / (float) PER_PAGE_COUNT));
                mFooterView.setPageNumber(1);
            }
        }
        else {
            currentParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        list.setLayoutParams(currentParams);

        list.setFocusableInTouchMode(true);
        list.setDivider(null);
        list.setDividerHeight(0);
        // Clearing both fields on dismiss lets the next showPopupMenu open a new popup.
        mPopupOverMenu.setOnDismissListener(() -> {
            mFooterView = null;
            mPopupOverMenu = null;
        });
        mPopupOverMenu.setFocusable(true);
        mPopupOverMenu.setOutsideTouchable(true);
    }

    private void clearPopoverMenu() {
        // Dismissing also runs the dismiss listener; nulling here keeps the field cleared either
        // way.
        if (mPopupOverMenu != null) {
            mPopupOverMenu.dismiss();
            mPopupOverMenu = null;
        }
    }
}
