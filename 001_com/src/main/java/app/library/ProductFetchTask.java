/*
 * Brings an archived product back in the background and reports the result on the main thread.
 * doInBackground first marks the product unarchived by its EAN. Only when that succeeds does it
 * start a download (if mUpdateNetwork) and release the locker product cache (if mUpdateCache).
 * onPostExecute then passes the outcome and the product to the listener.
 */
package app.library;

import android.content.Context;
import android.os.AsyncTask;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;

/**
 * Brings an archived library product back off the main thread: it is unarchived and, when the
 * network may be used, its file is downloaded again.
 */
public class ProductFetchTask extends AsyncTask<Void, Void, Boolean> {

    private final Context mContext;
    private final Product mProduct;
    private final boolean mUpdateCache;
    private final boolean mUpdateNetwork;
    private final ProductListener mListener;

    public ProductFetchTask(Context context, Product product, String authToken, boolean updateCache,
                            boolean updateNetwork, ProductListener listener) {
        mContext = context.getApplicationContext();
        mProduct = product;
        mUpdateCache = updateCache;
        mUpdateNetwork = updateNetwork;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // If unarchiving fails, both the download and the cache release are skipped, and the task
        // reports false.
        boolean unarchived = Products.updateArchived(mContext, mProduct.getEan(), false);
        if (unarchived && mUpdateNetwork) {
            Products.triggerDownload(mContext, mProduct.getEan(), mProduct);
        }
        if (unarchived && mUpdateCache) {
            Products.releaseLockerProductCache();
        }
        return unarchived;
    }

    @Override
    protected void onPostExecute(Boolean unarchived) {
        // The listener is optional; with none set, the result is dropped.
        if (mListener != null) {
            mListener.onResult(unarchived, mProduct);
        }
    }
}
