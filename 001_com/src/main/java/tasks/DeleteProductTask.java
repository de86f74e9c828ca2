package tasks;

import app.library.ProductListener;

import com.bn.nook.model.product.Product;
import com.lorvoro.lib.library.v4.DeleteProductAsyncTask;
import com.lorvoro.library.common.dao.LibraryDao;

/**
 * Deletes a product from the account (or a sideloaded one from the device) the way
 * DeleteProductAsyncTask does, for screens that follow the task: the refresh listener hears it
 * start, the listener hears its result with the task, whose result is the deleted product.
 */
public class DeleteProductTask extends DeleteProductAsyncTask {
    private final Product product;
    private final ProductListener listener;
    private final SyncListener refreshListener;

    public DeleteProductTask(LibraryDao libraryDao, Product product, ProductListener listener, SyncListener refreshListener) {
        super(libraryDao, product, null);
        this.product = product;
        this.listener = listener;
        this.refreshListener = refreshListener;
    }

    @Override
    protected void onPreExecute() {
        if (refreshListener != null) {
            refreshListener.onSearchRefresh(this);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if (listener != null) {
            listener.onResult(success, this);
        }
    }

    public Product getResult() {
        return product;
    }
}
