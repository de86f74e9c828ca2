/*
 * Turns the two broadcasts into writes to the downloads table and then binds the download service
 * through DownloadRequestHandler, which reads the table again. A broadcast with any other action
 * returns before the bind, so it touches neither the table nor the service.
 */
package com.bn.nook.downloads.provider;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.bn.nook.Downloads;
import com.bn.nook.cloud.download.DownloadRequestHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.downloads.CommonConstants;

/**
 * Takes the app's download requests ("com.bn.nook.download.DOWNLOAD_REQUEST", one row of the
 * downloads table each, replacing an earlier row of the same ean) and the pause, resume and cancel
 * of a download ("com.bn.nook.download.DOWNLOAD_CONTROL", control 1, 0 and 2), and has the download
 * service act on them.
 */
public class DownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "NookDownloadManager";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.bn.nook.download.DOWNLOAD_REQUEST".equals(action)) {
            String ean = intent.getStringExtra("com.bn.nook.download.req_ean");
            // Both the request and the control branch match rows by this converted form of the
            // ean, so a control broadcast finds the row that a request wrote for the same ean.
            String title = CommonConstants.constructEanForTitleColumn(ean);
            ContentValues values = new ContentValues();
            values.put("uri", intent.getStringExtra("com.bn.nook.download.req_base_url"));
            values.put("title", title);
            // Missing extras take defaults: destination 10, product type 1 (kept in the extras
            // column as its decimal string, for example "1"), item id 0 and zipped false.
            values.put("destination", intent.getIntExtra("com.bn.nook.download.destination", 10));
            values.put("bn_relative_path", intent.getStringExtra("com.bn.nook.download.realtive_path"));
            values.put("extras", String.valueOf(intent.getIntExtra("com.bn.nook.download.req_product_type", 1)));
            values.put("category", intent.getStringExtra("com.bn.nook.download.category"));
            values.put("media_type", intent.getStringExtra("com.bn.nook.download.req_media_type"));
            values.put("item_id", intent.getLongExtra("com.bn.nook.download.req_item_id", 0));
            values.put("zipped", intent.getBooleanExtra("com.bn.nook.download.req_zipped_content", false));
            // A new row starts pending, so the service's next read of the table can start it.
            values.put("status", Constants.STATUS_PENDING);
            // The delete runs before the insert, so a repeated request for one ean replaces its
            // earlier row instead of adding a second one.
            context.getContentResolver().delete(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, "title=?", new String[] {title});
            context.getContentResolver().insert(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);
            Log.d(TAG, "download requested for " + ean);
        } else if ("com.bn.nook.download.DOWNLOAD_CONTROL".equals(action)) {
            String ean = intent.getStringExtra("com.bn.nook.download.ean");
            // The control defaults to 0, so a control broadcast without that extra is handled as a
            // resume.
            int control = intent.getIntExtra("com.bn.nook.download.EXTRA_CONTROL", 0);
            ContentValues values = new ContentValues();
            values.put("control", control);
            if (control == 0) {
                // resumed: a paused download starts again where it stopped
                values.put("status", Constants.STATUS_PENDING);
            }
            // Only rows whose status is below 200 are changed; a row at 200 or above keeps both
            // its control and its status.
            context.getContentResolver().update(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values,
                    "title=? AND status<200", new String[] {CommonConstants.constructEanForTitleColumn(ean)});
        } else {
            return;
        }
        // Reached by both handled actions: binding the service makes it read the table and act on
        // the rows just written.
        DownloadRequestHandler.getInstance().bindService();
    }
}
