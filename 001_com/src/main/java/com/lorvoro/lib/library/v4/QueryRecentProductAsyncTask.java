/*
 * Loads recently read and recently purchased products in the background and posts them to a
 * LiveData as a two-element list. Index 0 holds recent reads, limited to count and left empty
 * until initial sync has completed, and index 1 holds recent purchases. The result is posted with
 * postValue from the worker thread, so doInBackground returns null and onPostExecute delivers
 * nothing.
 */
package com.lorvoro.lib.library.v4;

import android.os.AsyncTask;

import androidx.lifecycle.MutableLiveData;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.home.widget.activeshelf.ActiveShelfItemManager;

import java.util.ArrayList;

public class QueryRecentProductAsyncTask extends AsyncTask<Void, Void, ArrayList<ArrayList<Product>>> {
    private final ActiveShelfItemManager mManager;
    private final MutableLiveData<ArrayList<ArrayList<Product>>> result;
    private final int count;

    public QueryRecentProductAsyncTask(ActiveShelfItemManager mManager, MutableLiveData<ArrayList<ArrayList<Product>>> result, int count) {
        this.mManager = mManager;
        this.result = result;
        this.count = count;
    }

    @Override
    protected ArrayList<ArrayList<Product>> doInBackground(Void... params) {
        ArrayList<ArrayList<Product>> output = new ArrayList<>();

        ArrayList<Product> recent = SystemUtils.isInitialSyncCompleted(NookApplication.getContext())?
                mManager.queryRecentRead(count) : new ArrayList<>();

        output.add(recent);
        ArrayList<Product> arrayList = (ArrayList<Product>) mManager.queryRecentPurchase();
        output.add(arrayList);
        this.result.postValue(output);
        return null;
    }

    @Override
    protected void onCancelled(ArrayList<ArrayList<Product>> arrayLists) {
        super.onCancelled(arrayLists);
        if (arrayLists != null) {
            arrayLists.clear();
        }
    }
}
