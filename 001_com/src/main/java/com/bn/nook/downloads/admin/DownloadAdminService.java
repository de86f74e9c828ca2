/*
 * Static helper that reports a failed download. It logs the ean, status and message, then
 * broadcasts the ean, status, request URL, file path and category.
 */
package com.bn.nook.downloads.admin;

import android.content.Context;
import android.content.Intent;

import com.lorvoro.util.AndroidUtils;

/**
 * Tells the app that a download failed ("com.bn.nook.download.FAILED_DOWNLOAD"), with its status;
 * the error message goes to the log only.
 */
public class DownloadAdminService {
    /**
     * Only static methods are offered, so instances are not needed.
     */
    private DownloadAdminService() {
    }

    public static void processFailDownload(Context context, String ean, int status, String errorMessage, String filePath,
            String reqUrl, String category) {
        // DownloadInfo passes a null errorMessage, which then shows in the log as "null".
        com.bn.nook.cloud.iface.Log.d("DownloadAdminService", "download of " + ean + " failed: " + status + " " + errorMessage);
        Intent failed = new Intent("com.bn.nook.download.FAILED_DOWNLOAD");
        failed.putExtra("com.bn.nook.download.FAILED_EAN", ean);
        failed.putExtra("com.bn.nook.download.FAILED_STATUS", status);
        failed.putExtra("com.bn.nook.download.req_base_url", reqUrl);
        failed.putExtra("com.bn.nook.download.downloaded_file_path", filePath);
        failed.putExtra("com.bn.nook.download.category", category);
        AndroidUtils.sendBroadcastForO(context, failed);
    }
}
