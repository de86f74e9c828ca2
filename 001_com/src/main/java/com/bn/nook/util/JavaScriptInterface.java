package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.bn.nook.model.product.Products;
import com.bn.nook.widget.NookWebView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/*
 *   JavaScriptInterface class used by the web view to interact with the hosting Nook application
 */
public class JavaScriptInterface {

    private static final String TAG = JavaScriptInterface.class.getSimpleName();
    
	private NookWebView mNookWebView;
    private Context mContext;
    private Handler mHandler;
    private volatile boolean mLaunching = false;

    /** Instantiate the interface and set the context */
    public JavaScriptInterface(NookWebView nookWebView) {
        mNookWebView = nookWebView;
        mContext = nookWebView.getContext();
        mHandler = new Handler();
    }
    
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
    
    @JavascriptInterface
    public void showErrorDialog(String title, String message) {
        LaunchUtils.launchErrorDialog(mContext, title, message, 0, null, null);
    }
    
    @JavascriptInterface
    public boolean isProductInLocker(String ean) {
        if (TextUtils.isEmpty(ean)) {
            return false;
        }
        
        return LockerEanCache.getInstance().containsEan(ean);
    }
    
    @JavascriptInterface
    public boolean isConnected() {
        return SystemUtils.isConnectedNoThrowable(mContext);
    }
    
    @JavascriptInterface
    public String getSoftwareVersion() {
        return DeviceUtils.getSoftwareVersion(mContext);
    }
    
    @JavascriptInterface
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
    
    @JavascriptInterface
    public static String getDeviceCountry() {
        return Locale.getDefault().getCountry();
    }
    
    @JavascriptInterface
    public String formatDate(long inTimeInMillis) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        String s = dateFormat.format(new Date(inTimeInMillis));
        return s;
    }
    
    @JavascriptInterface
    public String formatTime(long inTimeInMillis) {
        DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(mContext);
        String s = dateFormat.format(new Date(inTimeInMillis));
        return s;
    }
    
    @JavascriptInterface 
    public boolean isConnectedInStore() {
        boolean result = false;
        // sticky broadcast holding the current in-store session state
        Intent inStoreStickyIntent = mContext.registerReceiver(null, new IntentFilter("com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE"));
        if (null != inStoreStickyIntent) {
            int inStoreState = inStoreStickyIntent.getIntExtra("EXTRA_BN_INSTORE_SESSION_STATE", 0);
            if (inStoreState == 1) {
                result = true;
            }
        }
        return result;
    }
    
    /** To open the given URL */
    @JavascriptInterface
    public boolean openUrl(String url) {
        boolean launched = false;
        if (!TextUtils.isEmpty(url)) {
            launched = CommonLaunchUtils.launchBasedOnHttpUrl(mContext, url);
        }
        return launched;
    }

    /**
     *  pEan - Ean of the Product to be opened in the reader
     *  @return true if the reader was launched
     */
    
    @JavascriptInterface
    public boolean openProduct(String pEan) {
        boolean openned = false;
        if (!TextUtils.isEmpty(pEan) && Products.isValidEan(pEan) && canLaunch()) {
            try {
                ReaderUtils.launchReader(mContext, pEan, null);
                openned = true;
            } catch (Exception e) {
                // launch failed, report false
            }
        }
        return openned;
    }
    
    /** call this to open ProductDetails page of Product */
    @JavascriptInterface
    public void openProductDetails(String pEan) {
        
        if (!TextUtils.isEmpty(pEan) && Products.isValidEan(pEan) && canLaunch()) {
            LaunchUtils.launchShopProductDetailsActivity(mContext, pEan);
        }
    }

    /**
     * Opens product details for a comma separated list of EANs
     * @param listTitle - title of the list
     * @param eans - comma separated EANs
     * @param initialPosition - position of the product shown first
     */
    @JavascriptInterface
    public void openProductDetailsForEans(String listTitle, String eans, int initialPosition) {
        if (!TextUtils.isEmpty(eans) && canLaunch()) {
            String[] eansArray = eans.split(",");
            if (eansArray != null && eansArray.length > 0) {
                Intent intent = new Intent("com.lorvoro.lib.shop.action.show.details")
                        .putExtra("product_details_eans_list", eansArray)
                        .putExtra("product_details_list_title", listTitle)
                        .putExtra("product_details_initial_position", initialPosition)
                        .putExtra("component_name", CommonLaunchUtils.getComponentForUsage(mContext));
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Opens product search for a filter
     * @param pSearchFilter - filter to be passed to shop API
     * @param pName - title to display in the nav bar
     * @param pShowTotalCount - show the total count of results
     * @param pEnableProductTypeSelctor - enable disable filter
     * @param pEnableSortSelector - enable disable sort from dropdown
     * @param goToSearchResultsPage - go to the search results page
     */
    @JavascriptInterface
    public void openProductSearch(String pSearchFilter, String pName, boolean pShowTotalCount, boolean pEnableProductTypeSelctor, boolean pEnableSortSelector, boolean goToSearchResultsPage) {
        if (canLaunch()) {
            ShopQueryUtils.openProductSearch(mContext, pSearchFilter, null, 0, 0, pShowTotalCount, pEnableProductTypeSelctor,
                    pEnableSortSelector, pName, goToSearchResultsPage, null);
        }
    }
    
    @JavascriptInterface
    public void openProductSearchExtended(String pSearchFilter, String pName, boolean pShowTotalCount, boolean pEnableProductTypeSelctor, boolean pEnableSortSelector) {
        if (canLaunch()) {
            // nothing is opened here, only the launch throttle is taken
        }
    }

    /**
     * Opens product search for a keyword
     * @param pSearchQuery - query keyword to be passed to shop API, also used as title
     * @param pSortType - sort type for the shop API
     * @param pProductTypeFilter - product type filter
     * @param pShowTotalCount - show the total count of results
     * @param pEnableProductTypeSelctor - enable disable filter
     * @param pEnableSortSelector - enable disable sort from dropdown
     */
    @JavascriptInterface
    public void openProductSearchForKeyword(String pSearchQuery, int pSortType, int pProductTypeFilter,
            boolean pShowTotalCount, boolean pEnableProductTypeSelctor,
            boolean pEnableSortSelector) {
        if (canLaunch()) {
            ShopQueryUtils.openProductSearch(mContext, null, pSearchQuery, pSortType, pProductTypeFilter,
                    pShowTotalCount, pEnableProductTypeSelctor, pEnableSortSelector, pSearchQuery,
                    false, null);
        }
    }
    
    @JavascriptInterface
    public void openProductsForCategory(int pCategoryId, String pName, int pSortType, boolean pShowTotalCount, boolean pEnableProductTypeSelctor, boolean pEnableSortSelector) {
        if (canLaunch()) {
            ShopQueryUtils.openProductsForCategory(mContext, pCategoryId, pSortType, pShowTotalCount, pEnableProductTypeSelctor, pEnableSortSelector, pName);
        }
    }
        
    @JavascriptInterface
    public void openWishList() {
        if (canLaunch()) {
            ShopQueryUtils.openWishList(mContext);

        }
    }
    
    @JavascriptInterface
    public void openShopRecentlyViewed() {
        if (canLaunch()) {
            ShopQueryUtils.openRecentlyViewed(mContext);
        }
    }
    
    /** Usage logging from the web page; does nothing. */
    @JavascriptInterface
    public void usageLog(String pDevComponent, String pActionType, String pJsonData) {
       
        
    }
    
    /** Low latency usage logging from the web page; does nothing. */
    @JavascriptInterface
    public void usageLogLowLatency(int pCategory, String pJsonData) {
       
        
    }
    
    /** Allows one launch per second; returns false while a launch is throttled. */
    private boolean canLaunch() {
        boolean launching = true;
        if (!mLaunching) {
            mLaunching = true;
            mHandler.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                    mLaunching = false;
                }
            }, 1000L);
        } else {
            launching = false;
        }
        return launching;
    }
}
