package com.bn.nook.downloads.provider;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import com.bn.nook.Downloads;
import com.bn.nook.cloud.iface.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The download service that DownloadRequestHandler binds. It updates when it starts, when it is
 * asked to and when the downloads table changes: each update reads the table,
 * keeps one DownloadInfo per row (so a running download sees a pause or cancel written to its
 * row) and starts the downloads that are ready.
 */
public class DownloadService extends Service {
    private static final String TAG = "NookDownloadManager";

    private final Map<Long, DownloadInfo> mDownloads = new HashMap<Long, DownloadInfo>();
    private HandlerThread mThread;
    private Handler mHandler;

    private final ContentObserver mObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            mHandler.post(DownloadService.this::updateFromProvider);
        }
    };

    private final IDownloadRequestHandler.Stub mBinder = new IDownloadRequestHandler.Stub() {
        @Override
        public void update() {
            mHandler.post(DownloadService.this::updateFromProvider);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        getContentResolver().registerContentObserver(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, true, mObserver);
        mHandler.post(this::updateFromProvider);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        mThread.quitSafely();
        super.onDestroy();
    }

    private void updateFromProvider() {
        Set<Long> seen = new HashSet<Long>();
        long now = System.currentTimeMillis();
        // Taken before the table is read: a thread that ends after this has written its final
        // status before it leaves the set, so a row read as running is never started twice.
        Set<Long> running = DownloadHandler.getInstance(this).runningDownloads();
        Cursor cursor = getContentResolver().query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, null, null, null, "_id");
        if (cursor == null) {
            return;
        }
        try {
            DownloadInfo.Reader reader = new DownloadInfo.Reader(getContentResolver(), cursor);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                seen.add(id);
                DownloadInfo info = mDownloads.get(id);
                if (info == null) {
                    info = reader.newDownloadInfo(this);
                    mDownloads.put(id, info);
                } else {
                    reader.updateFromDatabase(info);
                }
                if (info.mControl == 2 && !Constants.isStatusCompleted(info.mStatus)) {
                    // cancelled by the owner: a running thread stops at its next chunk
                    setStatus(info, 490);
                } else if (info.isReadyToStart(now) && !running.contains(id)) {
                    setStatus(info, Constants.STATUS_RUNNING);
                    DownloadHandler.getInstance(this).enqueueDownload(info);
                }
            }
        } finally {
            cursor.close();
        }
        mDownloads.keySet().retainAll(seen);
        Log.d(TAG, "updateFromProvider: " + mDownloads.size() + " downloads");
    }

    private void setStatus(DownloadInfo info, int status) {
        synchronized (info) {
            info.mStatus = status;
        }
        ContentValues values = new ContentValues();
        values.put("status", status);
        getContentResolver().update(info.getAllDownloadsUri(), values, null, null);
    }
}
