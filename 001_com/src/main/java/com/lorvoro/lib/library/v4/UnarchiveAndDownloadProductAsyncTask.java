/*
 * Unarchives a product when needed and, if asked, prepares its download, then acts on the outcome
 * on the UI thread. doInBackground builds a bit mask that holds an unarchive result bit and, for a
 * download, either an SD-card relaunch bit or a not-enough-space bit. It also fills byteToFree,
 * downloadPath and the two storage flags. onPostExecute reads all of these to choose a failure
 * toast, the relaunch dialog, the download-failure dialog, or a confirmed download start.
 */
package com.lorvoro.lib.library.v4;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.DeviceUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.SystemUtils;
import com.lorvoro.lib.library.DownloadFailureAttendant;
import com.lorvoro.lib.library.utils.LibraryUtils;
import com.lorvoro.usage.LocalyticsUtils;

import java.util.ArrayList;

public class UnarchiveAndDownloadProductAsyncTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = UnarchiveAndDownloadProductAsyncTask.class.getSimpleName();
    private Activity mActivity;
    private Product product;
    private String ean;
    private String downloadPath;
    private boolean triggerDownload;
    /**
     * Bytes still missing for the download. It is set only when the space check fails and is read
     * by onPostExecute.
     */
    private long byteToFree = 0;
    private boolean isExternalStorageEnable;
    private boolean isItemDownloadToSDCard;

    private OnProductActionCompleteListener onProductActionCompleteListener;
    /**
     * Bits that are ORed into the returned mask. For example, a successful unarchive with too
     * little space gives 0x02 | 0x08 = 0x0A, which notifies the listener and then shows the
     * download-failure dialog.
     */
    private static final int UNARCHIVE_FAILED = 0x01;
    private static final int UNARCHIVE_SUCCESS = 0x02;
    private static final int REQUIRE_CHECK_SD_CARD = 0x04;
    private static final int REQUIRE_CHECK_DOWNLOAD_SIZE = 0x08;

    public UnarchiveAndDownloadProductAsyncTask(Activity activity, Product product, String downloadPath, boolean triggerDownload, OnProductActionCompleteListener onProductActionCompleteListener) {
        this.mActivity = activity;
        this.product = product;
        this.downloadPath = downloadPath;
        this.triggerDownload = triggerDownload;
        ean = product.getEan();
        this.onProductActionCompleteListener = onProductActionCompleteListener;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int statusResult = 0x00;
        if (product.isArchived()) {
            Log.d(TAG, "Unarchiving " + ean);
            if (Products.updateArchived(NookApplication.getContext(), ean, false) == false) {
                Log.d(TAG, "Failed to unarchive " + ean);
                statusResult |= UNARCHIVE_FAILED;
            } else {
                statusResult |= UNARCHIVE_SUCCESS;
                Log.d(TAG, "Successfully unarchived " + ean);
                LocalyticsUtils.getInstance().libraryModifiedData.isSample = product.isSample() ? "Yes" : "No";
                LocalyticsUtils.reportLibraryModified(LocalyticsUtils.LibraryModifiedAction.UNARCHIVE, ean, "NA", "NA", 1, 0, "NA");
            }
        }

        Context context = NookApplication.getContext();
        // A failed unarchive skips all download preparation, and onPostExecute then stops at the
        // failure toast.
        if (triggerDownload && ((statusResult & UNARCHIVE_FAILED) == 0)) {
            // a newly inserted SD card used as adopted storage requires a relaunch first
            if (Build.VERSION.SDK_INT >= 23 && SystemUtils.isSDCardFirstInserted(context) && LaunchUtils.isAdaptiveStorageSupport(context)) {
                statusResult |= REQUIRE_CHECK_SD_CARD;
            } else {
                isExternalStorageEnable = LaunchUtils.isSdCardEnabled(context) && LaunchUtils.hasSdCardPath(context);
                String externalStoragePath = LaunchUtils.getSdCardPath(context);

                // With no path from the caller, the SD card is used when it is enabled and has a
                // path, otherwise the internal data directory. The chosen path also sets
                // isItemDownloadToSDCard.
                if (TextUtils.isEmpty(downloadPath)) {
                    downloadPath = isExternalStorageEnable ? externalStoragePath : Environment.getDataDirectory().getPath();
                }

                isItemDownloadToSDCard = downloadPath.equals(externalStoragePath);
                long freeSpace = DeviceUtils.getAvailableSpace(downloadPath);
                // Clamping to 0 keeps byteToFree from exceeding the whole requirement when free
                // space comes back negative.
                if (freeSpace < 0) {
                    Log.d(TAG, "It shouldn't return negative value: " + freeSpace);
                    freeSpace = 0;
                }

                long requiredDownloadSize = 0L;
                try {
                    requiredDownloadSize = product.getFileSize() + 10485760L;
                } catch (NullPointerException e) {
                    // no file size known: skip the space check
                }

                // Example: a 50,000,000-byte file needs 60,485,760 bytes including the fixed
                // margin. With 40,000,000 bytes free, byteToFree becomes 20,485,760.
                if (requiredDownloadSize > freeSpace && freeSpace >= 0) {
                    byteToFree = requiredDownloadSize - freeSpace;
                    statusResult |= REQUIRE_CHECK_DOWNLOAD_SIZE;
                }
            }
        }

        return statusResult;
    }

    @Override
    protected void onPostExecute(Integer statusResult) {
        if ((statusResult & UNARCHIVE_FAILED) != 0) {
            Toast.makeText(mActivity, "Failed to unarchive", Toast.LENGTH_LONG).show();
            return;
        }

        // A product that was not archived sets neither unarchive bit, so the listener and sync are
        // skipped and only the download steps below can run.
        if ((statusResult & UNARCHIVE_SUCCESS) != 0) {
            if (onProductActionCompleteListener != null) {
                onProductActionCompleteListener.onActionComplete(true);
            }
            LibraryUtils.onAppInitiatedSync();
        }
        if (!triggerDownload) {
            return;
        }

        if ((statusResult & REQUIRE_CHECK_SD_CARD) != 0) {
            LaunchUtils.launchSDCardRelaunchDialog(mActivity);
        } else if ((statusResult & REQUIRE_CHECK_DOWNLOAD_SIZE) != 0) {
            // The product must be a ParcelableProduct for this cast. The dialog gets the
            // byteToFree and storage flags computed in doInBackground.
            DownloadFailureAttendant.showDownloadFailureDialog((ParcelableProduct) product, new ArrayList<>(), byteToFree, isExternalStorageEnable, isItemDownloadToSDCard, mActivity);
        } else {
            // Reached only when neither check flagged a problem. downloadPath is the resolved
            // path, which may differ from the one the caller passed in.
            Products.triggerDownloadWithUserConfirm(mActivity, ean, product, downloadPath);
        }
    }
}
