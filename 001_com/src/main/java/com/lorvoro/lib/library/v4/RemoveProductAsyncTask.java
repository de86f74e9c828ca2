/*
 * Removes one library product in the background and reports the outcome on the UI thread. Apps get
 * an uninstall request; other products are deleted from the device, announced by a broadcast
 * carrying their EAN, and logged to analytics. onPostExecute passes the Boolean to the optional
 * listener and, for non-app products only, shows a success or failure toast.
 */
package com.lorvoro.lib.library.v4;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.AppsUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.AndroidUtils;

public class RemoveProductAsyncTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = RemoveProductAsyncTask.class.getSimpleName();
    private Product product;
    private OnProductActionCompleteListener onProductActionCompleteListener;

    public RemoveProductAsyncTask(Product product, OnProductActionCompleteListener onProductActionCompleteListener) {
        this.product = product;
        this.onProductActionCompleteListener = onProductActionCompleteListener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context =  NookApplication.getContext();
        // Starts true, so the app path always reports success; that path only sends the uninstall
        // request and never checks its outcome.
        boolean restult = true;
        if (product.isApp()) {
            final String packageName = product.getAppPackageName();
            Log.d(TAG, "Triggering uninstall for " + packageName + " Keeping data: " + false);
            AppsUtils.sendUninstallIntent(context, packageName, false);
        } else {
            restult = Products.removeFromDevice(context, product);
            // The delete broadcast and the analytics report are sent whether or not
            // removeFromDevice succeeded.
            Intent intent = new Intent("com.lorvoro.lib.library.action.DELETE_PRODUCT");
            intent.putExtra("com.lorvoro.lib.library.action.delete.product.ean", product.getEan());
            AndroidUtils.sendBroadcastForO(context, intent);
            LocalyticsUtils.getInstance().libraryModifiedData.isSample = product.isSample() ? "Yes" : "No";
            LocalyticsUtils.reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.CLOUD, product.getEan(), "NA", "NA", 0, 1, "NA");
            Log.d(TAG, "Remove from device result = " + restult + ", " + product);
        }
        return restult;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener is optional, and it is called before any toast appears.
        if (onProductActionCompleteListener != null) {
            onProductActionCompleteListener.onActionComplete(result);
        }
        // Apps get no toast, because their result is always true regardless of what the uninstall
        // does.
        if (!product.isApp()) {
            Context context =  NookApplication.getContext();
            int stringId = result ? R.string.remove_from_device_success : R.string.remove_from_device_failure;
            Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
        }
    }
}
