/*
 * Loads library products off the main thread and publishes them through the supplied LiveData as a
 * two-element list. Element 0 is the requested page and element 1 is every product from the
 * repository. Until the initial sync has completed, the page is an empty list, but the full list
 * is still loaded.
 */
package app.library;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;

import app.data.LibraryRepository;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.AppSettingsUtils;

import java.util.ArrayList;

public class LoadProductsTask extends AsyncTask<Void, Void, ArrayList<ArrayList<Product>>> {
    private final int pageType;
    private final LibraryRepository repository;
    private final MutableLiveData resultLiveData;

    public LoadProductsTask(LibraryRepository repository, MutableLiveData<ArrayList<ArrayList<Product>>> resultLiveData, int initialPageType) {
        this.repository = repository;
        this.resultLiveData = resultLiveData;
        this.pageType = initialPageType;
    }

    @Override
    protected ArrayList<ArrayList<Product>> doInBackground(Void... params) {
        ArrayList<ArrayList<Product>> list = new ArrayList<>();

        ArrayList<Product> products;
        if (AppSettingsUtils.isInitialSyncCompleted(NookApplication.getContext())) {
            products = this.repository.loadPage(pageType);
        } else {
            products = new ArrayList<>();
        }

        list.add(products);
        list.add((ArrayList<Product>)this.repository.loadAll());
        // postValue is used because this runs on a worker thread, and observers receive the list
        // on the main thread.
        resultLiveData.postValue(list);

        return null;
    }

    @Override
    protected void onCancelled(ArrayList<ArrayList<Product>> list) {
        super.onCancelled(list);
        if (list != null) list.clear();
    }
}
