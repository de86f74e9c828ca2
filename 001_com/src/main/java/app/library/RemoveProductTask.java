/*
 * Removes a product in the background and reports the outcome to a callback on the main thread.
 * Apps are passed to an uninstall intent and always count as a success. Other products are removed
 * from the device, announced by a delete broadcast carrying their ean, and reported to analytics
 * as a library change.
 */
package app.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ActivityHelper;
import com.bn.nook.util.AppsUtils;
import com.lorvoro.usage.AnalyticsManager;

public class RemoveProductTask extends AsyncTask<Void, Void, Boolean> {
    private Product product;
    private ProductListener callback;

    public RemoveProductTask(Product product, ProductListener callback) {
        this.product = product;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = NookApplication.getContext();
        if (product.isApp()) {
            String packageName = product.getAppPackageName();
            Log.d("RemoveProductAsyncTask", "Triggering uninstall for " + packageName + " Keeping data: false");
            AppsUtils.sendUninstallIntent(context, packageName, false);
            // Returning true reflects only that the uninstall intent was sent, not that the app
            // has been removed.
            return true;
        } else {
            boolean result = Products.removeFromDevice(context, product);
            // The broadcast and the analytics report are sent whether or not removeFromDevice
            // succeeded.
            Intent intent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT");
            intent.putExtra("com.lorvoro.lib.library.action.delete.product.ean", product.getEan());
            ActivityHelper.sendBroadcast(context, intent);
            
            // The sample flag is set on the shared analytics data before the report call.
            AnalyticsManager.getLibraryModifiedData().isSample = product.isSample() ? "Yes" : "No";
            AnalyticsManager.reportLibraryModified("CLOUD", product.getEan(), "NA", "NA", 0, 1, "NA");
            
            // The logged result is the same value that is later passed to the callback.
            Log.d("RemoveProductAsyncTask", "Remove from device result = " + result + ", " + product);
            return result;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback drops the result.
        if (callback != null) {
            callback.onResult(result, this);

        }
    }
}
