/*
 * Resolves a product by EAN on a background thread, asking the cloud catalog first, then the
 * locker, then sideloaded content, and returns it in a ProductHolder. If the constructor is given
 * a holder that already has a valid product, that product is requeried in place and not fetched
 * again. For periodicals the issue is paired with its subscription product. For TV content not
 * found through the locker fallback, an episode is swapped for its season, and the season's
 * episodes are fetched in sequence order. doInBackground records whether the product came from the
 * locker and how much storage it uses, and isLockerProduct and getStorageSpaceConsumed read those
 * values afterwards.
 */
package com.lorvoro.lib.shop.common.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.lorvoro.encore.D;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class AbstractGetProductTask extends AsyncTask<Void, Void, AbstractGetProductTask.ProductHolder> {
    private static final String TAG = AbstractGetProductTask.class.getSimpleName();
    protected final Context mContext;
    private final String mEan;
    private final ProductHolder mProductHolder;
    /**
     * Written on the background thread and read through getStorageSpaceConsumed; it stays 0 unless
     * the resolved product is in the locker or sideloaded.
     */
    private volatile long mStorageSpaceConsumed;
    /**
     * True only when doInBackground found the product through the locker fallback; isLockerProduct
     * returns it for non-sample EANs.
     */
    private boolean mIsLockerProduct;
    private final BnCloudRequestSvcManager mBnCloudRequestSvcManager;

    public AbstractGetProductTask(Context context, BnCloudRequestSvcManager bnCloudRequestSvcManager, String ean, ProductHolder productHolder) {
        mContext = context;
        mBnCloudRequestSvcManager = bnCloudRequestSvcManager;
        mEan = ean;
        mProductHolder = productHolder;
    }

    @Override
    protected final ProductHolder doInBackground(Void... params) {
        if (D.D) Log.d(TAG, "instance = " + this + ", doInBackground+ ean=" + mEan);
        // The holder may be null; then both products start as null and are looked up from mEan.
        Product product = mProductHolder != null ? mProductHolder.product : null;
        Product subscriptionProduct = mProductHolder != null ? mProductHolder.subscriptionProduct : null;
        List<Product> episodeProducts = null;
        mIsLockerProduct = false;

        if (product != null && product.isValid()) {
            // Only requery in place if it is already set.
            product.requery();
        } else if (!TextUtils.isEmpty(mEan)) {

            // first we ONLY check cloud for the product
            product = getProduct(mEan);

            // then if it does not exist in the cloud, we check the locker,
            // and finally sideloaded content
            if (product == null) {
                // Reached only when getProduct returned null, which covers both a missing and an
                // invalid cloud product.
                product = Products.newLockerProductFromEanBlocking(mContext, mEan);
                if (product != null && product.isValid()) {
                    mIsLockerProduct = true;
                } else {
                    // This is the last resort; its result may be null or invalid, and the validity
                    // check below filters that out.
                    product = Products.getSideloadedProduct(mContext, mEan);
                }
            }

        }
        // Every later step needs a valid product; a null or invalid one goes straight into the
        // result unchanged.
        if (product != null && product.isValid()) {
            if (product.isPeriodical()) {
                if (subscriptionProduct != null) {
                    subscriptionProduct.requery();
                } else {
                    // An issue stays the main product and its subscription is fetched by EAN;
                    // otherwise the product is treated as the subscription and moved to
                    // subscriptionProduct, and the issue it names becomes the main product.
                    if (product.isIssue()) {
                        subscriptionProduct = getProduct(product.getSubscriptionEan());
                    } else {
                        Product issue = product;
                        subscriptionProduct = product;
                        // If this fetch fails, product becomes null while subscriptionProduct
                        // still holds the original, which is why the storage check below tests
                        // product for null again.
                        product = getProduct(issue.getIssueEan());
                    }
                }
            } else if (product.isTV() && !mIsLockerProduct) {

                // check if the episode points to a season product
                // always put parent of product item has highest priority
                if (!product.getIsSeason()) {

                    String seasonEan = product.getSeasonEan();
                    // An empty season EAN skips the fetch, so the episode stays the main product.
                    Product parentProduct = !TextUtils.isEmpty(seasonEan) ? getProduct(seasonEan) : null;
                    if (parentProduct != null) {

                        // this means we are an Episode product, so the
                        // season product is used instead
                        product.close();
                        // The episode is closed before the swap because only the season product is
                        // returned.
                        product = parentProduct;
                    }
                }

                // If season product is available,
                // then we get the season ean list and cache the associated
                // product data
                if (product.getIsSeason()) {
                    List<String> eanList = product.getEpisodeEansList();
                    if (eanList != null && !eanList.isEmpty()) {

                        // arranges episode list in the order
                        // of the episode sequence number of the product
                        episodeProducts = new ArrayList<>(eanList.size());
                        // Keyed by episode sequence number, so values come out ascending: EAN A
                        // with sequence 3 and EAN B with sequence 1 give [B, A]. Two episodes with
                        // the same number keep only the one put last.
                        TreeMap<Integer, Product> episodeMap = new TreeMap<>();
                        for (String ean : eanList) {
                            Product episodeProduct = getProduct(ean);
                            if (episodeProduct != null) {
                                // The parcelable copy is stored so the fetched product can be
                                // closed right away.
                                episodeMap.put(episodeProduct.getEpisodeSeqNo(), ParcelableProduct.copyOf(episodeProduct));
                                episodeProduct.close();
                            }
                        }

                        for (Product episodeProduct : episodeMap.values()) {
                            episodeProducts.add(episodeProduct);
                        }
                    }
                }
            }
            // Storage is measured only for content held on the device, meaning in the locker or
            // sideloaded; for a cloud-only product the value stays 0.
            if (product != null && product.isValid() &&  (product.isInLocker() || product.isSideloaded())) {
                mStorageSpaceConsumed = product.computeStorageSpaceConsumed(mContext);
            }
        }

        // On cancel the products are closed but still returned in the holder, and AsyncTask passes
        // that holder to onCancelled instead of onPostExecute.
        if (isCancelled()) {
            if (product != null)
                product.close();
            if (subscriptionProduct != null)
                subscriptionProduct.close();
        }

        if (D.D) Log.d(TAG, "instance = " + this + ", doInBackground- ean=" + mEan);
        return new ProductHolder(product, subscriptionProduct, episodeProducts, mIsLockerProduct, mStorageSpaceConsumed);
    }

    @Override
    protected void onCancelled(ProductHolder productHolder) {
        super.onCancelled(productHolder);
        if (productHolder != null)
            productHolder.close();
    }

    /**
     * Fetches from the cloud; an invalid product is closed and turned into null, so callers only
     * need to test for null.
     */
    private Product getProduct(String ean) {
        final Product product = Products.newPurchasableProductFromEanBlocking(mContext, ean,
                mBnCloudRequestSvcManager, null);
        if (product != null && !product.isValid()) {
            product.close();
            return null;
        } else {
            return product;
        }
    }

    /**
     * For a sample EAN this reports whether the full product it belongs to is in the locker. For
     * any other EAN it returns the flag set by doInBackground, which is false until the task has
     * run.
     */
    public boolean isLockerProduct(){
        Product product = Products.newLockerProductFromEanBlocking(mContext, mEan);
        if ((product != null && product.isValid() && product.isSample())) {
            // If the ean is sample, check the product ean
            // which is the parent full product
            String fullProductEan = product.getProductEan();

            // The sample is closed before the second lookup because only its full-product EAN is
            // needed.
            product.close();

            // check whether the full product which the sample is a part of is
            // already in the locker
            product = Products.newLockerProductFromEanBlocking(mContext, fullProductEan);
            boolean inLocker = product != null && product.isValid();

            if (product != null) product.close();
            return inLocker;
        }

        if(product!=null) product.close();

        return mIsLockerProduct;
    }

    public long getStorageSpaceConsumed() {
        return mStorageSpaceConsumed;
    }

    /**
     * Carries the main product, the subscription and the locker flag in public fields; whoever
     * receives it owns the products.
     */
    public static class ProductHolder {
        public Product product;
        public Product subscriptionProduct;
        public boolean isLockerProduct;

        public ProductHolder(Product product, Product subscriptionProduct, List<Product> episodeProducts, boolean isLockerProduct, long storageSpaceConsumed) {
            this.product = product;
            this.subscriptionProduct = subscriptionProduct;
            this.isLockerProduct = isLockerProduct;
        }

        public void close() {
            if (product != null) {
                product.close();
                // The fields are nulled so that a second close call does nothing.
                product = null;
            }
            if (subscriptionProduct != null) {
                subscriptionProduct.close();
                subscriptionProduct = null;
            }
        }
    }
}
