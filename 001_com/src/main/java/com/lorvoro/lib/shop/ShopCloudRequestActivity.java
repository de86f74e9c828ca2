package com.lorvoro.lib.shop;

import android.app.Activity;
import android.content.Context;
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
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.v4.ArchiveProductAsyncTask;
import com.lorvoro.lib.library.v4.UnarchiveAndDownloadProductAsyncTask;
import com.lorvoro.library.common.dao.LibraryDao;
import com.lorvoro.lib.shop.V2.ShopViewModel;
import com.lorvoro.view.NookDialog;

import app.library.ProductActionListener;
import app.library.ProductListener;
import media.DownloadQueue;
import tasks.DeleteProductTask;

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

    /**
     * The actions on a product that the library's item handler takes, as the shop runs them:
     * details, open, download, delete.
     */
    public ProductActionListener getActionHandler() {
        return new ProductActionListener() {
            @Override public void onInfo(Product product) { getProductHandler().onShowContextMenu(product); }
            @Override public void onRead(Product product) { LaunchUtils.launchProduct2(ShopCloudRequestActivity.this, product); }
            @Override public void onOpen(Product product, String readAfterInstall, boolean docShownEarlier) { onRead(product); }
            @Override public void onDelete(Product product) { deleteProduct(product, null); }
            @Override public void onInstall(Product product, String readAfterInstall, boolean showUninstall, boolean fromLibrary) { onDownload(product); }
            @Override public void onDownload(Product product) { downloadProduct(product, null, null); }
            @Override public void onSample(Product product) { onInfo(product); }
            @Override public void onSelect(Product product) { onInfo(product); }
        };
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

    /** Asks whether to archive the product (see showArchiveDialog). */
    public void archiveProduct(Product product, ProductListener listener) {
        showArchiveDialog(product, listener);
    }

    /**
     * Asks whether to archive the product; on yes it is archived off the main thread and the
     * listener (this screen when null) hears the result.
     */
    public void showArchiveDialog(Product product, ProductListener listener) {
        new NookDialog.Builder(this)
                .setTitleRes(R.string.archive_item_title)
                .setMessageRes(R.string.archive_item_warning_message)
                .setPositiveButton(R.string.archive, (dialog, which) -> {
                    if (product.isAudiobook()) {
                        DownloadQueue.removeFromQueue(product.getAudioBookId());
                    }
                    new ArchiveProductAsyncTask(product, done -> notifyResult(listener, done)).execute();
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .create().show();
    }

    /**
     * Unarchives the product when it is archived and downloads it to the given folder (null: the
     * default storage); the listener (this screen when null) hears the result.
     */
    public void downloadProduct(Product product, String path, ProductListener listener) {
        new UnarchiveAndDownloadProductAsyncTask(this, product, path, true, done -> notifyResult(listener, done)).execute();
    }

    /**
     * Asks whether to delete the product from the account (a sideloaded one from the device); on
     * yes deleteItem deletes it, or, with a listener, it is deleted and the listener hears the result.
     */
    public void deleteProduct(Product product, ProductListener listener) {
        new NookDialog.Builder(this)
                .setTitleRes(R.string.delete_item_warning_title)
                .setMessage(getString(product.isSideloaded() ? R.string.delete_sideload_item_warning_txt : R.string.delete_locker_item_warning_txt))
                .setPositiveButton(product.isSideloaded() ? R.string.action_delete : R.string.delete_from_account,
                        (dialog, which) -> {
                            if (listener == null) {
                                deleteItem(product, this);
                                return;
                            }
                            if (product.isAudiobook()) {
                                DownloadQueue.removeFromQueue(product.getAudioBookId());
                            }
                            new DeleteProductTask(new LibraryDao(this, false), product, listener::onResult, null).execute();
                        })
                .setNegativeButton(R.string.btn_cancel, null)
                .create().show();
    }

    /** Deletes the product off the main thread; this screen hears the result. */
    protected void deleteItem(Product product, Context context) {
        if (product.isAudiobook()) {
            DownloadQueue.removeFromQueue(product.getAudioBookId());
        }
        new DeleteProductTask(new LibraryDao(context, false), product, this::onResult, null).execute();
    }

    /** Opens the shelves to assign the product (by its EAN or product id) to. */
    public void showMessage(Activity activity, String id) {
        LaunchUtils.assignToShelf(activity, id);
    }

    /** A product task of this screen ended: on success the screen shows the product anew. */
    public void onResult(boolean success, Object result) {
        if (success && !isFinishing()) {
            recreate();
        }
    }

    private void notifyResult(ProductListener listener, boolean success) {
        if (listener != null) {
            listener.onResult(success, null);
        } else {
            onResult(success, null);
        }
    }

    /** Called when the screen's window gains or loses the focus. */
    public void onWindowStateChanged(boolean focused, Object window) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        onWindowStateChanged(hasFocus, getWindow());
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
