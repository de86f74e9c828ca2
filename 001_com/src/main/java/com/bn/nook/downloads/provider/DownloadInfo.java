package com.bn.nook.downloads.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.bn.nook.Downloads;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.downloads.CommonConstants;
import com.bn.nook.downloads.admin.DownloadAdminService;
import com.bn.nook.downloads.admin.LicensePrefs;
import com.bn.nook.downloads.admin.Utility;
import com.lorvoro.util.AndroidUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

/**
 * One row of the downloads table, as the download thread and the service see it. The title column
 * holds the ean with its extension; extras holds the product type ("10" with destination 5 is a
 * system update package).
 */
public class DownloadInfo {
    private static final String TAG = "NookDownloadManager";

    /** The results of {@link #checkCanUseNetwork()}. */
    static final int NETWORK_OK = 1;
    static final int NETWORK_NO_CONNECTION = 2;

    final Context mContext;
    long mId;
    String mUri;
    String mHint;
    String mFileName;
    String mMimeType;
    int mDestination;
    int mControl;
    int mStatus;
    int mNumFailed;
    int mRetryAfter;
    long mLastMod;
    long mTotalBytes;
    long mCurrentBytes;
    String mETag;
    String mTitle;
    String mExtras;
    String mBnRelativePath;
    String mCategory;
    String mMediaType;
    boolean mZipped;

    private DownloadInfo(Context context) {
        mContext = context;
    }

    /** Reads rows of the downloads table into DownloadInfos. */
    public static class Reader {
        private final Cursor mCursor;

        public Reader(ContentResolver resolver, Cursor cursor) {
            mCursor = cursor;
        }

        DownloadInfo newDownloadInfo(Context context) {
            DownloadInfo info = new DownloadInfo(context);
            updateFromDatabase(info);
            return info;
        }

        public void updateFromDatabase(DownloadInfo info) {
            synchronized (info) {
                info.mId = getLong("_id");
                info.mUri = getString("uri");
                info.mHint = getString("hint");
                info.mFileName = getString("_data");
                info.mMimeType = getString("mimetype");
                info.mDestination = (int) getLong("destination");
                info.mControl = (int) getLong("control");
                info.mStatus = (int) getLong("status");
                info.mNumFailed = (int) getLong("numfailed");
                info.mRetryAfter = (int) getLong("method");
                info.mLastMod = getLong("lastmod");
                info.mTotalBytes = getLong("total_bytes");
                info.mCurrentBytes = getLong("current_bytes");
                info.mETag = getString("etag");
                info.mTitle = getString("title");
                info.mExtras = getString("extras");
                info.mBnRelativePath = getString("bn_relative_path");
                info.mCategory = getString("category");
                info.mMediaType = getString("media_type");
                info.mZipped = getLong("zipped") != 0;
            }
        }

        private String getString(String column) {
            return mCursor.getString(mCursor.getColumnIndexOrThrow(column));
        }

        private long getLong(String column) {
            return mCursor.getLong(mCursor.getColumnIndexOrThrow(column));
        }
    }

    public Uri getMyDownloadsUri() {
        return ContentUris.withAppendedId(Downloads.Impl.CONTENT_URI, mId);
    }

    public Uri getAllDownloadsUri() {
        return ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, mId);
    }

    String getEan() {
        return CommonConstants.destructTitleToEan(mTitle);
    }

    /** The request headers of the download: none besides those of the connection. */
    Collection<Pair<String, String>> getHeaders() {
        return Collections.emptyList();
    }

    /** Whether the download may use the network now: {@link #NETWORK_OK} or the reason it may not. */
    int checkCanUseNetwork() {
        return Helpers.isNetworkAvailable(mContext) ? NETWORK_OK : NETWORK_NO_CONNECTION;
    }

    String getLogMessageForNetworkError(int networkError) {
        return networkError == NETWORK_NO_CONNECTION ? "no network connection available"
                : "the network may not be used for this download (" + networkError + ")";
    }

    /** The download waits for Wi-Fi because of its size; the library shows it as paused. */
    void notifyPauseDueToSize(boolean isWifiRequired) {
        Log.d(TAG, "download " + mId + " waits for Wi-Fi, required: " + isWifiRequired);
        sendProgress(mContext, getEan(), 196, mControl, mCurrentBytes, mTotalBytes, mFileName);
    }

    /**
     * Whether the service should start this download now: not paused or cancelled, and pending, or
     * left running by a stopped process, or waiting for a retry whose time has come (the server's
     * Retry-After, else 30 s doubled with each failure in a row), or for a network that is there now.
     */
    boolean isReadyToStart(long now) {
        if (mControl != 0) {
            return false;
        }
        switch (mStatus) {
            case Constants.STATUS_PENDING:
            case Constants.STATUS_RUNNING:
                return true;
            case 194:
                // the server's Retry-After, else 30 s, doubled with each failure in a row
                return now >= mLastMod + (mRetryAfter > 0 ? mRetryAfter : 30000L << Math.min(Math.max(mNumFailed - 1, 0), 10));
            case 195:
            case 196:
                return checkCanUseNetwork() == NETWORK_OK;
            default:
                return false;
        }
    }

    /**
     * Tells the app that the download ended. A finished book gets its licence, is unpacked when
     * its content is zipped, keeps its checksums (products_extra_info) and becomes the title's
     * file in the library; then
     * "com.bn.nook.download.DOWNLOAD_COMPLETED" goes out. A failed one sends
     * "com.bn.nook.download.FAILED_DOWNLOAD" with its status.
     */
    void sendIntentIfRequested(int status, String destPath, String contentMD5) {
        String ean = getEan();
        String path = mFileName;
        if (Constants.isStatusSuccess(status) && path != null) {
            String expectedMD5 = LicensePrefs.getFileMD5(mContext, ean);
            if (!TextUtils.isEmpty(expectedMD5) && contentMD5 != null && !expectedMD5.equalsIgnoreCase(contentMD5)) {
                Log.d(TAG, "checksum of " + ean + " is " + contentMD5 + ", the cloud gave " + expectedMD5);
            }
            try {
                String license = LicensePrefs.getLicense(mContext, ean);
                if (!TextUtils.isEmpty(license)) {
                    String licensed = Utility.appendLicenseToZip(path, license.getBytes(StandardCharsets.UTF_8), ean);
                    if (licensed != null && !new File(licensed).renameTo(new File(path))) {
                        path = licensed;
                    }
                }
                if (mZipped) {
                    Intent extracting = new Intent("com.bn.nook.download.EXTRACTING_BOOK");
                    extracting.putExtra("com.bn.nook.download.downloaded_ean", ean);
                    extracting.putExtra("com.bn.nook.download.downloaded_file_path", path);
                    AndroidUtils.sendBroadcastForO(mContext, extracting);
                    String folder = path.substring(0, path.lastIndexOf('.') > 0 ? path.lastIndexOf('.') : path.length());
                    path = Utility.unzipContent(path, folder, ean);
                }
            } catch (Exception e) {
                Log.d(TAG, "finishing the download of " + ean + " failed", e);
                sendFailure(ean, 492, path);
                return;
            }
            ContentValues checksums = new ContentValues();
            checksums.put("ean", ean);
            checksums.put("fileMd5", LicensePrefs.getFileMD5(mContext, ean));
            checksums.put("licenseMD5", LicensePrefs.getLicenseMD5(mContext, ean));
            checksums.put("keyMD5", LicensePrefs.getKeyMD5(mContext, ean));
            checksums.put("serverContentMD5", contentMD5);
            Uri extraInfo = PeldaVexStore.Docs.ProductsExtraInfo.getContentUri();
            if (mContext.getContentResolver().update(extraInfo, checksums, "ean=?", new String[] {ean}) == 0) {
                mContext.getContentResolver().insert(extraInfo, checksums);
            }
            ContentValues values = new ContentValues();
            values.put("_data", path);
            mContext.getContentResolver().update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values,
                    "ean=?", new String[] {ean});
            Intent done = new Intent("com.bn.nook.download.DOWNLOAD_COMPLETED");
            done.putExtra("com.bn.nook.download.downloaded_ean", ean);
            done.putExtra("com.bn.nook.download.downloaded_file_path", path);
            done.putExtra("com.bn.nook.download.category", mCategory);
            done.putExtra("com.bn.nook.download.req_product_type", productType());
            done.putExtra("com.bn.nook.download.req_media_type", mMediaType);
            AndroidUtils.sendBroadcastForO(mContext, done);
        } else {
            sendFailure(ean, status, destPath != null ? destPath : path);
        }
    }

    private void sendFailure(String ean, int status, String path) {
        DownloadAdminService.processFailDownload(mContext, ean, status, null, path, mUri, mCategory);
    }

    private int productType() {
        try {
            return Integer.parseInt(mExtras);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The progress of a download, as the library's download state listens for it. */
    static void sendProgress(Context context, String ean, int status, int control, long current, long total, String path) {
        Intent progress = new Intent("com.bn.nook.download.broadcast_progress");
        progress.putExtra("com.bn.nook.download.downloading_ean", ean);
        progress.putExtra("com.bn.nook.download.downloading_percent", total > 0 ? (int) (current * 100 / total) : 0);
        progress.putExtra("com.bn.nook.download.downloading_status", status);
        progress.putExtra("com.bn.nook.download.downloading_control", control);
        progress.putExtra("com.bn.nook.download.downloaded_file_path", path);
        AndroidUtils.sendBroadcastForO(context, progress);
    }
}
