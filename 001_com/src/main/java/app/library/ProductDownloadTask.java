package app.library;

import android.content.Context;
import android.os.AsyncTask;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;

/**
 * Archives a library product off the main thread: its file leaves the device and the product
 * stays in the library as archived, until a ProductFetchTask brings it back.
 */
public class ProductDownloadTask extends AsyncTask<Void, Void, Boolean> {

    private final Product mProduct;
    private final boolean mUpdateCache;
    private final ProductListener mListener;

    public ProductDownloadTask(Product product, boolean updateCache, ProductListener listener) {
        mProduct = product;
        mUpdateCache = updateCache;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = NookApplication.getContext();
        boolean archived = Products.updateArchived(context, mProduct.getEan(), true);
        if (archived && mUpdateCache) {
            Products.releaseLockerProductCache();
        }
        return archived;
    }

    @Override
    protected void onPostExecute(Boolean archived) {
        if (mListener != null) {
            mListener.onResult(archived, mProduct);
        }
    }
}
