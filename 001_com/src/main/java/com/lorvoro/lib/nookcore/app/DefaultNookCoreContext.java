/*
 * Supplies the core reader services from one Android Application. Each getter builds its storage
 * or service implementation on its first call, passing the application context. The dictionary
 * lookup storage also receives this object. Later calls get back the same cached instance. The
 * fields start null and are filled only by their getters, so nothing is created until it is asked
 * for. Downloads go through the inner DownloadAPIImpl, which either opens the Wi-Fi picker or
 * broadcasts a download request built from a product.
 */
package com.lorvoro.lib.nookcore.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ConnectivityWatcher;
import com.lorvoro.lib.nookcore.adapter.AnnotationsStorageImpl;
import com.lorvoro.lib.nookcore.adapter.BookmarksStorageImpl;
import com.lorvoro.lib.nookcore.adapter.DevicePolicyImpl;
import com.lorvoro.lib.nookcore.adapter.DictionaryHistoryStorageImpl;
import com.lorvoro.lib.nookcore.adapter.DictionaryLookupStorageImpl;
import com.lorvoro.lib.nookcore.adapter.LastReadingPointStorageImpl;
import com.lorvoro.lib.nookcore.adapter.ProductFactoryImpl;
import com.lorvoro.lib.nookcore.adapter.ProfilesStorageImpl;
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;
import com.lorvoro.lib.nookinterfaces.BookmarksStorage;
import com.lorvoro.lib.nookinterfaces.DevicePolicy;
import com.lorvoro.lib.nookinterfaces.DictionaryHistoryStorage;
import com.lorvoro.lib.nookinterfaces.DictionaryLookupStorage;
import com.lorvoro.lib.nookinterfaces.DownloadAPI;
import com.lorvoro.lib.nookinterfaces.LastReadingPointStorage;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;
import com.lorvoro.lib.nookinterfaces.ProductFactory;
import com.lorvoro.lib.nookinterfaces.ProductInterface;
import com.lorvoro.lib.nookinterfaces.ProfilesStorage;
import com.lorvoro.lib.nookinterfaces.PurchaseDownloadInstallCallback;
import com.lorvoro.util.AndroidUtils;

public class DefaultNookCoreContext implements NookCoreContext {
    /**
     * Set once by the constructor and never null afterwards, so getApplicationContext can
     * dereference it without a check.
     */
    private Application mApplication = null;
    
    private ProductFactory productFactory;
    
    private AnnotationsStorage mAnnotationsStorage = null;
    
    private BookmarksStorage mBookmarksStorage = null;

    private LastReadingPointStorage mLastReadingPointStorage;
    
    private DownloadAPI mDownloadAPI = null;
    
    private DictionaryHistoryStorage mHistoryStorage = null;
    
    private DictionaryLookupStorage mLookupStorage = null;
    
    private DevicePolicy mDevicePolicy = null;
    
    private ProfilesStorage mProfilesStorage = null;
    
    /**
     * Fails fast on a null application, since every lazy getter reaches the application through
     * getApplicationContext.
     */
    public DefaultNookCoreContext(Application application) {
        if (application == null)
            throw new IllegalArgumentException("application is null");
        mApplication = application;
    }

    public Context getApplicationContext() {
        return mApplication.getApplicationContext();
    }
    
    @Override
    public DictionaryHistoryStorage getDictionaryHistoryStorage() {
        // Lazy creation: the first call builds the storage and every later call returns that same
        // object, so any state it holds is shared by all callers.
        if (mHistoryStorage == null) {
            mHistoryStorage = new DictionaryHistoryStorageImpl(this.getApplicationContext());
        }
        return mHistoryStorage;
    }
    
    @Override
    public DictionaryLookupStorage getDictionaryLookupStorage() {
        if (mLookupStorage == null) {
        	// Unlike the other storages, this one receives this context object as well as the
        	// Android context.
        	mLookupStorage = new DictionaryLookupStorageImpl(
                this.getApplicationContext(), this);
        }
        return mLookupStorage;
    }

    @Override
    public AnnotationsStorage getAnnotationsStorage() {
    	if (mAnnotationsStorage == null) {
    		mAnnotationsStorage = new AnnotationsStorageImpl(this.getApplicationContext());
    	}
    	return mAnnotationsStorage;
    }

    @Override
    public BookmarksStorage getBookmarksStorage() {
    	if (mBookmarksStorage == null) {
    		mBookmarksStorage = new BookmarksStorageImpl(this.getApplicationContext());
    	}
    	return mBookmarksStorage;
    }

    @Override
    public LastReadingPointStorage getLastReadingPointStorage() {
    	if (mLastReadingPointStorage == null) {
    	    mLastReadingPointStorage = new LastReadingPointStorageImpl(this.getApplicationContext());
    	}
    	return mLastReadingPointStorage;
    }

    /** The reader's reading position store: the same storage, by the reader's names. */
    @Override
    public app.provider.ReadingStore getReadingStore() {
        // Returns the same cached instance as getLastReadingPointStorage and creates it if needed.
        // The cast holds because that getter only ever stores a LastReadingPointStorageImpl.
        return (LastReadingPointStorageImpl) getLastReadingPointStorage();
    }

    @Override
    public ProductFactory getProductFactory() {
        if (productFactory == null) {
            productFactory = new ProductFactoryImpl(this.getApplicationContext());
        }
        return productFactory;
    }

    @Override
    public DownloadAPI getDownloadAPI() {
        if (mDownloadAPI == null) {
            // DownloadAPIImpl is an inner, non-static class, so each instance keeps a reference to
            // this context object.
            mDownloadAPI = new DownloadAPIImpl();
        }
        return mDownloadAPI;
    }

    @Override
    public DevicePolicy getDevicePolicy() {
        if (mDevicePolicy == null) {
            mDevicePolicy = new DevicePolicyImpl(this.getApplicationContext());
        }
        return mDevicePolicy;
    }

    @Override
    public ProfilesStorage getProfilesStorage() {
        if (mProfilesStorage == null) {
            mProfilesStorage = new ProfilesStorageImpl(this.getApplicationContext());
        }
        return mProfilesStorage;
    }
    
    private class DownloadAPIImpl implements DownloadAPI {
        @Override
        public void sendDownloadUrlIntent(Context context, ProductInterface prod, String mediaType) {
            // Nothing is sent for a product that cannot be downloaded or is already downloading,
            // so a repeated request does not send a second broadcast.
            if (!prod.isDownloadable() || prod.isDownloading()) {
                return;
            }
            boolean connectivity = false;
            // A fresh ConnectivityWatcher on each call checks reachability at the moment of the
            // request. The boolean is just the inverse of isInternetUnreachable.
            ConnectivityWatcher watcher = new ConnectivityWatcher(context);
            if (watcher.isInternetUnreachable()) {
                connectivity = false;
            } else {
                connectivity = true;
            }
            if (!connectivity) {
                // no connection: let the user pick a Wi-Fi network
                context.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
            } else {
                // The request carries the product's content URL, EAN, format code and type, plus
                // the caller's media type. The item id is always 1 and the category is always
                // bundled.
                Intent intent = new Intent("com.bn.nook.download.DOWNLOAD_REQUEST");
                intent.putExtra("com.bn.nook.download.req_base_url", prod.getContentUrl()).
                    putExtra("com.bn.nook.download.req_ean", prod.getEan()).
                    putExtra("com.bn.nook.download.req_formatcode", prod.getFormatCode()).
                    putExtra("com.bn.nook.download.req_item_id", 1L).
                    putExtra("com.bn.nook.download.req_product_type", prod.getProductType()).
                    putExtra("com.bn.nook.download.req_media_type", mediaType).
                    putExtra("com.bn.nook.download.category", "bundled");
                // Sent as a broadcast through the AndroidUtils helper rather than started as an
                // activity, so a receiver of the DOWNLOAD_REQUEST action does the download.
                AndroidUtils.sendBroadcastForO(context, intent);
            }
        }

        @Override
        public void sendDownloadCancelIntent(Context context, String mediaType) {
            // Cancelling needs only the media type, not a product, and the work is handed to
            // Products.
            Products.sendCancelDownloadIntent(context, mediaType);
        }

        @Override
        public void registerCallback(Context context, PurchaseDownloadInstallCallback purchaseCallback) {
            // Registration is delegated to the object returned by
            // PurchaseDownloadInstallManager.getInstance rather than kept in this class.
            PurchaseDownloadInstallManager.getInstance().registerCallback(context, purchaseCallback);
        }
    }
}
