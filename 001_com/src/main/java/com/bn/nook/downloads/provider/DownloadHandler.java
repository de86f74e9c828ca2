package com.bn.nook.downloads.provider;

import android.content.Context;

import com.bn.nook.Downloads;
import com.bn.nook.cloud.iface.Log;

import java.util.HashSet;
import java.util.Set;

/** Runs each download on its own thread, once: a download that runs is not started again. */
class DownloadHandler {
    private static DownloadHandler sInstance;

    private final Context mContext;
    private final Set<Long> mRunning = new HashSet<Long>();

    private DownloadHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    static synchronized DownloadHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadHandler(context);
        }
        return sInstance;
    }

    /** Starts the download unless it runs already; false when it does. */
    synchronized boolean enqueueDownload(DownloadInfo info) {
        if (!mRunning.add(info.mId)) {
            return false;
        }
        Log.d("NookDownloadManager", "starting download " + info.mId + " of " + info.mTitle);
        new DownloadThread(mContext, info).start();
        return true;
    }

    /** The downloads whose threads run now. */
    synchronized Set<Long> runningDownloads() {
        return new HashSet<Long>(mRunning);
    }

    /**
     * The download's thread ended. The service reads the table again, since a change that came
     * while the thread was ending (a retry made due) was passed over as running.
     */
    synchronized void dequeueDownload(long id) {
        mRunning.remove(id);
        mContext.getContentResolver().notifyChange(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null);
    }
}
