/*
 * Exposes methods to JavaScript in a web view through the JavascriptInterface annotation. Page
 * script can use them to resize the view, show toasts and error dialogs, query locker, network and
 * in-store state, format dates and times, and open products, searches and shop lists. Every
 * launching method goes through canLaunch, a one-second gate shared by all of them, so a launch
 * request that arrives within a second of the last accepted one is ignored. Layout changes are
 * posted to the web view because script calls arrive off the UI thread.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.CommonLaunchUtils;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.ShopQueryUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.encore.D;

import java.util.Date;
import java.util.Locale;

public class JavaScriptInterface {
  private static final String TAG = JavaScriptInterface.class.getSimpleName();

  private NookWebView mNookWebView;
  private Context mContext;
  private Handler mHandler;
  /**
   * canLaunch sets this flag, and a handler runnable clears it one second later. It is volatile
   * because the script calls and the handler run on different threads.
   */
  private volatile boolean mLaunching = false;

  public JavaScriptInterface(NookWebView nookWebView) {
    mNookWebView = nookWebView;
    mContext = mNookWebView.getContext();
    // The Handler binds to the looper of the thread that runs this constructor. That thread must
    // have a looper, and the canLaunch resets run on it.
    mHandler = new Handler();
  }

  @JavascriptInterface
  public void resize(final float height) {
    mNookWebView.post(new Runnable() {
      @Override
      public void run() {
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        // The script height is scaled by screen density and truncated, e.g. 300 at density 1.5
        // gives 450 pixels. The width is the full display width.
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(metrics.widthPixels, (int) (height * metrics.density));
        mNookWebView.setLayoutParams(params);
      }
    });
  }

  @JavascriptInterface
  public void showToast(String toast) {
    Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
  }

  @JavascriptInterface
  public void showErrorDialog(String title, String message) {
    LaunchUtils.launchErrorDialog(mContext, title, message, 0 , null, null);
  }

  @JavascriptInterface
  public boolean isProductInLocker(String ean) {
    // A null or empty EAN returns false without consulting the cache.
    return !TextUtils.isEmpty(ean) && LockerEanCache.getInstance().containsEan(ean);
  }

  @JavascriptInterface public boolean isConnected() {
    return SystemUtils.isConnectedNoThrowable();
  }

  @JavascriptInterface public String getSoftwareVersion() {
    return DeviceUtils.getTwoDigitSoftwareVersionFromManifest(mContext);
  }

  @JavascriptInterface public static String getDeviceLanguage() {
    return Locale.getDefault().getLanguage();
  }

  @JavascriptInterface public static String getDeviceCountry() {
    return Locale.getDefault().getCountry();
  }

  @JavascriptInterface public String formatDate(long timeInMillisSinceEpoch) {
    return DateFormat.getDateFormat(mContext).format(new Date(timeInMillisSinceEpoch));
  }

  @JavascriptInterface public String formatTime(long timeInMillisSinceEpoch) {
    return DateFormat.getTimeFormat(mContext).format(new Date(timeInMillisSinceEpoch));
  }

  @JavascriptInterface public boolean isConnectedInStore() {
    // Registering a null receiver only returns the current sticky broadcast for this action. A
    // null result means none has been sent, and only a state extra of 1 counts as connected.
    Intent intent = mContext.registerReceiver(null,
        new IntentFilter("com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE"));
    return intent != null && (intent.getIntExtra("EXTRA_BN_INSTORE_SESSION_STATE", 0)
        == 1);
  }

  @JavascriptInterface public boolean openUrl(String url) {
    if (!TextUtils.isEmpty(url)) {
      if (D.D) {
        Log.d(TAG, "openUrl: " + url);
      }
      return CommonLaunchUtils.launchBasedOnHttpUrl(mContext, url);
    }
    return false;
  }

  @JavascriptInterface
  public boolean openProduct(String ean) {
    // The EAN must be non-empty and pass validation before the launch gate is consulted, so
    // invalid input never takes the slot. If the reader launch throws, the method returns false
    // while the slot stays taken until its timer clears it.
    if (!TextUtils.isEmpty(ean) && Products.isValidEan(ean)) {
      if (D.D) {
        Log.d(TAG, "Opening product with ean: " + ean);
      }
      if (canLaunch()) {
        try {
          ReaderUtils.launchReader(mContext, ean, null);
          return true;
        } catch (Exception ex) {
          if (D.D) {
            Log.e(TAG, "Failed to open product with ean: " + ean, ex);
          }
        }
      }
    } else if (D.D) {
      Log.d(TAG, "invalid ean");
    }
    return false;
  }

  @JavascriptInterface
  public void openProductDetails(String ean) {
    if (!TextUtils.isEmpty(ean) && Products.isValidEan(ean)) {
      if (D.D) {
        Log.d(TAG, "launching product details with ean: " + ean);
      }
      if (canLaunch()) {
        LaunchUtils.launchShopProductDetailsActivity(mContext, ean);
      }
    } else if (D.D) {
      Log.d(TAG, "invalid ean");
    }
  }

  @JavascriptInterface
  public void openProductDetailsForEans(String title, String ean, int position) {
    if (!TextUtils.isEmpty(ean)) {
      if (D.D) {
        Log.d(TAG, "openProductDetailsForEans with title: " + title + ", ean: " + ean);
      }
      if (canLaunch()) {

        // The comma-separated list is split, e.g. "111,222" gives two EANs.
        String[] eans = ean.split(",");
        if (eans != null && eans.length > 0) {
          // The intent carries the EAN array, the list title, the starting position and a
          // component from CommonLaunchUtils, and it is started from the web view's context.
          Intent intent = new Intent("com.lorvoro.lib.shop.action.show.details").putExtra("product_details_eans_list",
                  eans).putExtra("product_details_list_title", title).putExtra("product_details_initial_position",
                          position).putExtra("component_name",
                          CommonLaunchUtils.getComponentForUsage(mContext));
          mContext.startActivity(intent);
        } else if (D.D) {
          Log.d(TAG, "openProductDetailsForEans no comma separated eans found");
        }
      }
    } else if (D.D) {
      Log.d(TAG, "openProductDetailsForEans invalid eans");
    }
  }

  @JavascriptInterface
  public void usageLog(String category, String action, String label) { }

  @JavascriptInterface
  public void usageLogLowLatency(int webView, String screenTitle) { }

  @JavascriptInterface
  public void openProductSearch(String query, String name, boolean sortOnPopularity,
      boolean canRead, boolean canBuy, boolean hasDiscount) {
    if (canLaunch()) {
      // The query goes in the query slot with zero price bounds. The keyword variant below passes
      // the keyword both as the keyword and as the display name.
      ShopQueryUtils.openProductSearch(mContext, query, null, 0,
          0, sortOnPopularity, canRead, canBuy, name, hasDiscount,
          null);
    }
  }

  @JavascriptInterface
  public void openProductSearchExtended(String keyword, String storeId,
      boolean sortOnPopularity, boolean canRead, boolean canBuy) {
    // Only takes the launch slot; no search is opened
    canLaunch();
  }

  @JavascriptInterface
  public void openProductSearchForKeyword(String keyword, int minPrice, int maxPrice,
      boolean sortOnPopularity, boolean canRead, boolean canBuy) {
    if (canLaunch()) {
      ShopQueryUtils.openProductSearch(mContext, null, keyword, minPrice, maxPrice,
          sortOnPopularity, canRead, canBuy, keyword, false, null);
    }
  }

  @JavascriptInterface
  public void openProductsForCategory(int categoryId, String categoryName, int minPrice,
      boolean sortOnPopularity, boolean canRead, boolean canBuy) {
    if (canLaunch()) {
      ShopQueryUtils.openProductsForCategory(mContext, categoryId, minPrice,
          sortOnPopularity, canRead, canBuy, categoryName);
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

  /**
   * Returns true at most once per second. The first call claims the slot and schedules its release
   * 1000 ms later, and calls before the release return false. E.g. calls at 0 ms and 400 ms give
   * true then false, and a call at 1100 ms gives true again.
   */
  private boolean canLaunch() {
    if (!mLaunching) {
      mLaunching = true;
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mLaunching = false;
        }
      }, 1000L);
      return true;
    }
    return false;
  }
}
