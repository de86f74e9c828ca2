package com.bn.nook.util;

import android.content.Context;
import android.database.Cursor;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The products of the user's locker by ean, loaded once in the background on first use, and the
 * local files of books read in store. Until the load is done the cache is not initialized and
 * holds nothing.
 */
public final class LockerEanCache {
    private static final String TAG = "LockerEanCache";

    private static LockerEanCache sInstance;

    /** The ean whose subscription the user is confirming; empty when none. */
    public static String sEanConfirm = "";

    private static final Map<String, String> sInStoreFilePaths = new HashMap<>();
    private static final Set<String> sRequested = new HashSet<>();

    private final Map<String, Product> mProducts = new HashMap<>();
    private volatile boolean mInitialized;

    private LockerEanCache() {
    }

    public static synchronized LockerEanCache getInstance() {
        if (sInstance == null) {
            sInstance = new LockerEanCache();
            final Context context = NookApplication.getContext();
            if (context != null) {
                new Thread(() -> sInstance.load(context), TAG).start();
            }
        }
        return sInstance;
    }

    private void load(Context context) {
        final Map<String, Product> products = new HashMap<>();
        final LibraryDao dao = new LibraryDao(context, false);
        try {
            final Cursor cursor = dao.queryLibraryItems(LibraryDao.DaoMediaType.PRODUCTS, null);
            if (cursor != null) {
                try {
                    for (int i = 0; cursor.moveToPosition(i); i++) {
                        final Product product = Products.newLockerProductFromCursorAtPosition(cursor, i);
                        if (product.isValid()) {
                            products.put(product.getEan(), ParcelableProduct.copyOf(product));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "load: " + e);
        } finally {
            dao.release();
        }
        synchronized (mProducts) {
            mProducts.putAll(products);
        }
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean containsEan(String ean) {
        synchronized (mProducts) {
            return ean != null && mProducts.containsKey(ean);
        }
    }

    /** The locker's product with this ean, or null when the locker does not hold it. */
    public Product get(String ean) {
        synchronized (mProducts) {
            return ean == null ? null : mProducts.get(ean);
        }
    }

    public Product getProduct(String ean) {
        return get(ean);
    }

    /** An ean that the locker already holds can't be bought again. */
    public boolean isPurchasable(String ean) {
        return !containsEan(ean);
    }

    public static synchronized void putInStoreFilePath(String ean, String filePath) {
        sInStoreFilePaths.put(ean, filePath);
        sRequested.remove(ean);
    }

    public static synchronized void removeInStoreFilePath(String ean) {
        sInStoreFilePaths.remove(ean);
        sRequested.remove(ean);
    }

    public static synchronized String getReadInStorePath(String ean) {
        return sInStoreFilePaths.get(ean);
    }

    public static synchronized void clearInStoreFilePaths() {
        sInStoreFilePaths.clear();
        sRequested.clear();
    }

    public static synchronized boolean isRequested(String ean) {
        return sRequested.contains(ean);
    }

    public static synchronized void markRequested(String ean) {
        sRequested.add(ean);
    }
}
