/*
 * Archives one product in the background, then removes its local copy on the main thread.
 * doInBackground records an analytics event and sets the product's archived flag. onPostExecute
 * then either asks the system to uninstall an app, keeping none of its data, or deletes the
 * product's file, and requests a library sync. On failure it shows a toast. The listener is told
 * the outcome in both cases.
 */
package com.lorvoro.lib.library.v4;

import android.os.AsyncTask;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.AppsUtils;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.usage.LocalyticsUtils;
import com.lorvoro.util.IOUtils;

public class ArchiveProductAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = ArchiveProductAsyncTask.class.getSimpleName();

    private Product product;
    private OnProductActionCompleteListener onProductActionCompleteListener;

    public ArchiveProductAsyncTask(Product product, OnProductActionCompleteListener listener) {
        this.product = product;
        this.onProductActionCompleteListener = listener;
    }

    /**
     * The analytics report is sent before the archive update, so it is recorded even when the
     * update fails.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        String ean = product.getEan();
        LocalyticsUtils.getInstance().libraryModifiedData.isSample = product.isSample() ? "Yes" : "No";
        LocalyticsUtils.reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.ARCHIVE, ean, "NA", "NA", 0, 1, "NA");
        return Products.updateArchived(NookApplication.getContext(), ean, true);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        String ean = product.getEan();
        // Cleanup runs only after the archived flag was stored, so a failed archive leaves the
        // file or app in place.
        if (success.booleanValue()) {
            String path = product.getLocalFilePath();
            if (product.isApp()) {
                String packageName = product.getAppPackageName();
                Log.d(TAG, "Triggering uninstall for " + packageName + " Keeping data: " + false);
                AppsUtils.sendUninstallIntent(NookApplication.getContext(), packageName, false);
            } else {
                boolean fileDeleted = IOUtils.deleteFile(path);
                Log.d(TAG, "Deleting file " + path + ", success=" + fileDeleted);
            }
            LibraryUtils.onAppInitiatedSync();
        } else {
            Log.d(TAG, "Failed to archive " + ean);
            Toast.makeText(NookApplication.getContext(), "Failed to archive", Toast.LENGTH_LONG).show();
        }

        // Called after the cleanup or the failure toast, with the same result value.
        if (onProductActionCompleteListener != null) {
            onProductActionCompleteListener.onActionComplete(success);
        }

    }

}
