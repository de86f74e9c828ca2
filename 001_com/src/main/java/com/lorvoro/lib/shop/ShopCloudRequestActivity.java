package com.lorvoro.lib.shop;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.cloud.CloudRequestService;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.BaseAppCompatActivity;
import com.lorvoro.lib.search.SearchManager;
import com.lorvoro.lib.shop.V2.ShopViewModel;

/**
 * The base of the shop's screens: it connects to the cloud request service while the screen
 * exists and tells the subclass once the connection is ready. The screen's state is its
 * ShopViewModel.
 */
public abstract class ShopCloudRequestActivity extends BaseAppCompatActivity implements CloudRequestService.ServiceListener {
    private static final String TAG = "ShopCloudRequestActivity";
    private CloudRequestService mCloudService;
    private boolean mVolumeKeyDown;

    protected ShopViewModel shopViewModel;

    /** Acts on a product that a shop page or list holds out. */
    public interface ProductHandler {
        void onShowContextMenu(Product product);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shopViewModel = new ViewModelProvider(this).get(ShopViewModel.class);
        try {
            CloudRequestService.requestHandler(this, this);
        } catch (Exception e) {
            Log.e(TAG, "cloud request service unavailable", e);
        }
    }

    @Override
    public void onServiceConnectedBnCloudRequestSvc(CloudRequestService service) {
        if (isDestroyed()) {
            service.shutdown();
            return;
        }
        mCloudService = service;
        onCloudServiceReady();
        onCloudRequestHandlerReady();
    }

    @Override
    public void onServiceDisconnectedBnCloudRequestSvc() {
        mCloudService = null;
    }

    /** Called once the cloud request service is connected. */
    protected void onCloudServiceReady() {
    }

    /** Called once the cloud request service is connected, after onCloudServiceReady. */
    protected void onCloudRequestHandlerReady() {
    }

    /** The connected cloud request service, or null before it connects. */
    public CloudRequestService getCloudService() {
        return mCloudService;
    }

    /** Whether the shop's cloud lists (the wishlist, the locker) can be reached from the menus. */
    public boolean isWishlistEnabled() {
        return mCloudService != null;
    }

    public BnCloudRequestSvcManager getCloudRequestHandler() {
        return mCloudService;
    }

    public SearchManager getSearchManager() {
        return SearchManager.getInstance(this);
    }

    /** Opens the search screen for the shop, with the query in its box. */
    public void onSearchRequested(String query) {
        LaunchUtils.startSearchActivity(this, query, 1);
    }

    /**
     * Opens the search screen with the query, for the results of the given source (see
     * LaunchUtils.startSearchActivity).
     */
    public void searchShop(String query, int searchFromType) {
        LaunchUtils.startSearchActivity(this, query, searchFromType);
    }

    /** The shop's action on a product held out by a page or a list: its details open. */
    public ProductHandler getProductHandler() {
        return product -> LaunchUtils.showShopDetails(this, product.getEan());
    }

    /** The view that holds the screen's content. */
    public View getMainView() {
        return findViewById(android.R.id.content);
    }

    /** Whether a volume key, which turns pages, is held down. */
    public boolean isVolumeKeyDown() {
        return mVolumeKeyDown;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mVolumeKeyDown = true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            mVolumeKeyDown = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    public boolean isInternetReachable() {
        return AppSettingsUtils.isNetworkAvailable(this);
    }

    @Override
    protected void onDestroy() {
        if (mCloudService != null) {
            mCloudService.shutdown();
            mCloudService = null;
        }
        super.onDestroy();
    }
}
