package com.lorvoro.lib.library;

import android.app.Activity;
import android.app.AlertDialog;

import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.util.DeviceUtils;
import com.lorvoro.app.lib.R;

import java.util.ArrayList;

/**
 * Tells the user that a title cannot be downloaded for lack of room, and how much room it needs
 * on the storage it was going to.
 */
public final class DownloadFailureAttendant {

    private DownloadFailureAttendant() {
    }

    /**
     * unarchivedProducts are the titles that came back from the archive with this one and wait
     * for room as well; they are named with it.
     */
    public static void showDownloadFailureDialog(ParcelableProduct product, ArrayList<ParcelableProduct> unarchivedProducts,
            long needFreeSpace, boolean hasSDCard, boolean isItemDownloadToSDCard, Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        StringBuilder titles = new StringBuilder(product.getTitle());
        for (ParcelableProduct other : unarchivedProducts) {
            titles.append(", ").append(other.getTitle());
        }
        String storage = activity.getString(isItemDownloadToSDCard
                ? R.string.download_to_sd_card : R.string.download_to_internal_storage);
        new AlertDialog.Builder(activity)
                .setTitle(titles)
                .setMessage(activity.getString(R.string.not_enough_storage,
                        DeviceUtils.humanReadableByteCount(needFreeSpace, true), storage))
                .setPositiveButton(R.string.ok, null)
                .show();
    }
}
