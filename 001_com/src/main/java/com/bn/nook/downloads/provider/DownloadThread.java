/*
 * Performs one download on its own thread. It opens an HTTP connection, starts or resumes the
 * destination file, and checks the response status and headers. It then copies the body to the
 * file and records progress and the final outcome in the downloads content provider. run() drives
 * a loop in which executeDownload() performs one request in a fixed order; RetryDownload restarts
 * that request after a redirect, while StopRequestException ends the run with a status code.
 * Per-run data travels in State and per-request header data in InnerState. Downloads that
 * isOtaPackage() selects write through descriptors from a bound remote service, so bindService()
 * must succeed before any destination is opened, and closeDestination() unbinds it afterwards.
 */
package com.bn.nook.downloads.provider;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import com.adobe.adept.client.Base64Util;
import com.bn.nook.Downloads;
import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.download.DownloadRequestHandler;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.downloads.CommonConstants;
import com.bn.nook.downloads.admin.Utility;
import com.bn.nook.util.CrashTracker;
import com.lorvoro.lib.epdcommon.ICacheFileOperator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.SyncFailedException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;

/**
 * Runs an actual download
 */
public class DownloadThread extends Thread {

    private final Context mContext;
    /**
     * Shared with other threads: checkPausedOrCanceled locks on it to read mControl and mStatus,
     * this thread writes mTotalBytes into it from Content-Length, and it is reloaded from the
     * database after completion.
     */
    private final DownloadInfo mInfo;
    private final StorageManager mStorageManager;
    /**
     * Created in processResponseHeaders only for MIME types that DownloadDrmHelper marks for
     * conversion. When set, every written buffer passes through convert(), and cleanupDestination
     * uses its close() result instead of the final status.
     */
    private DrmConvertSession mDrmConvertSession;

    /**
     * Remote interface for the cache-file service, set by the connection callback and cleared by
     * unbindService. Non-null means bound, and the descriptor helpers below dereference it.
     */
    private ICacheFileOperator mCacheFileOperator;
    /**
     * Monitor for mCacheFileOperator: bindService waits on it and onServiceConnected notifies it.
     */
    private Object mServiceLock;
    private CacheFileOperatorConnection mParcelConnection;
    /**
     * Descriptor for a remote-service destination. It is opened by getParcelFileDescriptor, synced
     * in syncDestination and released through the service in closeDestination.
     */
    private ParcelFileDescriptor mFd;

    private final String TAG = DownloadThread.class.getSimpleName();

    /**
     * Read between chunks by checkPausedOrCanceled to force a new connectivity check; volatile so
     * a write from another thread is seen here. Within this class only checkConnectivity writes
     * it, and only to clear it.
     */
    private volatile boolean mPolicyDirty;

    private int mId = 1;

    public DownloadThread(Context context, DownloadInfo info) {
        mContext = context;
        mInfo = info;
        mStorageManager = StorageManager.getInstance(mContext);
        mServiceLock = new Object();
        mFd = null;

        // Maps the download id onto a flow number for CrashTracker user flows. For example, id 12
        // gives 12 % 5 = 2, so mId is 3; only non-negative ids stay within 1 to 5.
        long id = mInfo.mId % 5;
        mId = (int) (id + 1);
    }

    /**
     * State for the entire run() method.
     */
    static class State {
        /**
         * Destination path. Null means no name has been chosen yet or cleanupDestination deleted
         * the file; the value reaches the database as _data.
         */
        public String mFilename;
        public FileOutputStream mStream;
        public String mMimeType;
        /**
         * Set when a failure should be retried later (a 503, or a network error with fewer than
         * five recorded failures); notifyThroughDatabase uses it to choose the numfailed value.
         */
        public boolean mCountRetry = false;
        /**
         * Retry delay in milliseconds after a 503 carrying Retry-After, otherwise 0.
         */
        public int mRetryAfter = 0;
        /**
         * Redirects followed so far; handleRedirect stops the run once five have been followed.
         */
        public int mRedirectCount = 0;
        /**
         * Set only for 301 and 303 redirects and written to the uri column, so later attempts
         * start from the new address.
         */
        public String mNewUri;
        /**
         * True once any body byte has been read; a counted retry with data then resets numfailed
         * to 1 instead of incrementing it.
         */
        public boolean mGotData = false;
        public String mRequestUri;
        /**
         * The -1 default is replaced in the constructor by the stored total, and later by
         * Content-Length.
         */
        public long mTotalBytes = -1;
        public long mCurrentBytes = 0;
        public String mHeaderETag;

        /**
         * Content-MD5 header decoded from base64 and passed through Utility.bytesToHex, or null if
         * the header is absent or cannot be decoded.
         */
        public String mContentMD5;

        /**
         * True when resuming from existing bytes. The request then carries Range and If-Match, 206
         * is the expected status, and response headers are not processed again.
         */
        public boolean mContinuingDownload = false;
        /**
         * Byte count and time of the last progress write; reportProgress throttles against both.
         */
        public long mBytesNotified = 0;
        public long mTimeLastNotification = 0;

        public String mTitle;
        public String mExtra;

        /**
         * Constructor
         */
        public State(DownloadInfo info) {
            // sanitizeMimeType returns null for a null type, which lets the response Content-Type
            // fill the field later.
            mMimeType = sanitizeMimeType(info.mMimeType);
            mRequestUri = info.mUri;
            mFilename = info.mFileName;
            mTotalBytes = info.mTotalBytes;
            mCurrentBytes = info.mCurrentBytes;
            mTitle = info.mTitle;
            mExtra = info.mExtras;
        }
    }

    /**
     * State within executeDownload()
     */
    private static class InnerState {
        public String mHeaderContentLength;
        public String mHeaderContentDisposition;
        public String mHeaderContentLocation;
    }

    /**
     * Raised from methods called by executeDownload() to indicate that the download should be
     * retried immediately.
     */
    private class RetryDownload extends Throwable {

    }

    /**
     * Executes the download in a separate thread
     */
    @Override
    public void run() {
        // Lowest priority keeps the transfer from competing with the app's other threads for CPU.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);

        //For OTA download resume
        if (isOtaPackage()) {
            // For these downloads mInfo is reloaded through DownloadInfo.Reader before State
            // copies its fields, so a resume starts from the stored row.
            Cursor cursor = mContext.getContentResolver().query(mInfo.getMyDownloadsUri(), null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                DownloadInfo.Reader reader = new DownloadInfo.Reader(mContext
                        .getContentResolver(), cursor);
                reader.updateFromDatabase(mInfo);
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        State state = new State(mInfo);
        // Stays 491 unless the loop finishes (200) or a StopRequestException supplies its own
        // status. Any other Throwable, such as the IllegalStateException raised for HTTP 416, also
        // ends as 491.
        int finalStatus = 491; // unknown error
        String errorMsg = null;
        String destPath = null;
        PowerManager.WakeLock wakeLock = null;
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = null;

        try {
            CrashTracker.beginUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION.toString(mId));
            // The partial wake lock and Wi-Fi lock keep the CPU and radio up during the transfer;
            // the finally block releases both whatever the outcome.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NookDownloadManager");
            wakeLock.acquire();
            wifiLock = wm.createWifiLock("NookDownloadManager");
            wifiLock.acquire();
            Log.d("NookDownloadManager", "initiating download for " + mInfo.mUri);
            if (isOtaPackage()) {
                // Must come before the loop, because setupDestinationFile and
                // processResponseHeaders call the remote service for these downloads.
                bindService();
            }
            boolean finished = false;
            // Each pass opens a fresh connection to state.mRequestUri. A redirect throws
            // RetryDownload, which ends the pass without setting finished, so the next pass
            // requests the new address; every other exception leaves the loop.
            while (!finished) {
                Log.d("NookDownloadManager", "Initiating request for download " + mInfo.mId);
                URL url = new URL(state.mRequestUri);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                // A read stalled for 30 seconds raises a SocketTimeoutException, an IOException,
                // which readFromResponse turns into a retry or failure status.
                conn.setReadTimeout(30 * 1000);
                try {
                    executeDownload(state, conn);
                    finished = true;
                } catch (RetryDownload exc) {
                    // fall through
                } finally {
                    // Runs on every pass, redirects included, so each connection is released
                    // before the next one is opened.
                    conn.disconnect();
                }
            }
            Log.d("NookDownloadManager", "download completed for " + mInfo.mUri);
            // Only reached after the whole body was written; forces the data to storage before
            // success is recorded.
            finalizeDestinationFile(state);
            finalStatus = 200;

            //For debug
            try {
                File file = new File(state.mFilename);
                if (file.exists()) {
                    Log.d("NookDownloadManager", "downloaded file size: " + file.length());
                }

            } catch (Exception e) {
                Log.d("NookDownloadManager", "Fail to get downloaded file size:" + e.getMessage());
            }

        } catch (StopRequestException error) {
            // destPath is only filled from a StopRequestException, so it stays null on success; it
            // is passed on to the completion intent.
            destPath = error.mDestPath;
            errorMsg = error.getMessage();
            Log.d("NookDownloadManager", "Aborting request for download " + mInfo.mId + ": " + errorMsg, error);
            finalStatus = error.mFinalStatus;
            CrashTracker.failUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION.toString(mId));

        } catch (Throwable ex) {
            errorMsg = ex.getMessage();
            Log.d("NookDownloadManager", "Exception for id " + mInfo.mId + ": " + errorMsg, ex);
            finalStatus = 491; // unknown error
            CrashTracker.failUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION.toString(mId));

        } finally {
            Log.d("NookDownloadManager", "finalStatus = " + finalStatus);
            // Runs before the completion record is built, so if the file was deleted, the database
            // receives the cleared mFilename as _data.
            cleanupDestination(state, finalStatus);
            DownloadCompleteInfo info = new DownloadCompleteInfo();
            info.status = finalStatus;
            info.destPath = destPath;
            info.countRetry = state.mCountRetry;
            info.retryAfter = state.mRetryAfter;
            info.gotData = state.mGotData;
            info.filename = state.mFilename;
            info.uri = state.mNewUri;
            info.mimeType = state.mMimeType;
            info.errorMsg = errorMsg;
            info.contentMD5 = state.mContentMD5;
            // The database is updated first, then the optional intent is sent, then the download
            // leaves the DownloadHandler queue; the locks are released last.
            notifyDownloadCompleted(info);

            DownloadHandler.getInstance(mContext).dequeueDownload(mInfo.mId);

            if (wakeLock != null) {
                wakeLock.release();
            }
            if (wifiLock != null) {
                wifiLock.release();
            }

        }
        // Sits outside the finally block, so it runs only when that block completes normally.
        mStorageManager.incrementNumDownloadsSoFar();
    }

    /**
     * Fully execute a single download request - setup and send the request, handle the response,
     * and transfer the data to the destination file.
     */
    private void executeDownload(State state, HttpURLConnection conn)
            throws StopRequestException, RetryDownload, IOException {
        InputStream in = null;
        InnerState innerState = new InnerState();
        // One 4 KB buffer is reused for every read of this request.
        byte data[] = new byte[4096];
        CrashTracker.beginUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION_START.toString(mId));
        // Setup comes first so that the resume offset, ETag and expected length are known before
        // the request headers are built.
        setupDestinationFile(state, innerState);
        addRequestHeaders(state, conn);

        // check just before sending the request
        if (state.mCurrentBytes == state.mTotalBytes) {
            // Reached when a resumed file already holds the recorded total, for example 10000 of
            // 10000 bytes. No request is sent, and run then finalizes the download as a success.
            Log.d("NookDownloadManager", "Skipping initiating request for download " + mInfo.mId + "; already completed");
            return;
        }
        // Checked after setup but before connecting, so a disallowed network stops the run without
        // any traffic.
        checkConnectivity();

        sendRequest(state, conn);
        CrashTracker.endUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION_START.toString(mId));
        CrashTracker.beginUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION_CHECK_HEADER.toString(mId));
        // The status is checked before the headers. Redirects throw RetryDownload and 503 or other
        // unexpected codes throw StopRequestException, so header processing normally sees only the
        // expected 200 or 206.
        handleExceptionalStatus(state, innerState, conn);
        Log.d("NookDownloadManager", "received response for " + mInfo.mUri);
        processResponseHeaders(state, innerState, conn);
        CrashTracker.endUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION_CHECK_HEADER.toString(mId));
        try {
            CrashTracker.beginUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION_CONTENT.toString(mId));
            in = openResponseEntity(state, conn);
            transferData(state, innerState, data, in);
            CrashTracker.endUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION_CONTENT.toString(mId));
        } finally {
            // Closing here covers both a normal end of stream and a StopRequestException thrown
            // during the transfer.
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Check the current connectivity of the network.  Throws an exception if the network is
     * unavailable, of if the network is disallowed by the download's policy.
     */
    private void checkConnectivity() throws StopRequestException {
        // checking connectivity will apply current policy
        mPolicyDirty = false;

        // 1 means usable. 3 and 4 also report the size pause to DownloadInfo (true and false) and
        // give 196, 7 gives 498, and every other value gives 195. The message comes from
        // getLogMessageForNetworkError.
        int networkUsable = mInfo.checkCanUseNetwork();
        if (networkUsable != 1) {
            int status = 195;
            switch (networkUsable) {
            case 3:
                mInfo.notifyPauseDueToSize(true);
                status = 196;
                break;

            case 4:
                mInfo.notifyPauseDueToSize(false);
                status = 196;
                break;

            case 7:
                status = 498;
            }

            throw new StopRequestException(status, mInfo.getLogMessageForNetworkError(networkUsable));
        }
    }

    /**
     * Transfer as much data as possible from the HTTP response to the destination file.
     * @param data buffer to use to read data
     * @param entityStream stream for reading the HTTP response entity
     */
    private void transferData(State state, InnerState innerState, byte[] data, InputStream entityStream)
            throws StopRequestException {
        // Order for each chunk: read, mark data as received, write, add to the count, report
        // progress, then check for pause, cancel or policy change. A pause therefore takes effect
        // only after the chunk in hand has been written and counted.
        for ( ; ; ) {
            int bytesRead = readFromResponse(state, data, entityStream);
            // InputStream.read returns -1 only at end of stream; handleEndOfStream then decides
            // whether the byte count is complete.
            if (bytesRead == -1) { // success, end of stream already reached
                handleEndOfStream(state, innerState);
                return;
            }

            state.mGotData = true;
            writeDataToDestination(state, data, bytesRead);
            state.mCurrentBytes += bytesRead;
            reportProgress(state);
            checkPausedOrCanceled();
        }
    }

    /**
     * Called just before the thread finishes, regardless of status, to take any necessary action on
     * the downloaded file.
     */
    private void finalizeDestinationFile(State state) throws StopRequestException {
        // A null name means there is nothing to sync.
        if (state.mFilename != null) {
            syncDestination(state);
        }
    }

    /**
     * Called just before the thread finishes, regardless of status, to clean up any temp files.
     */
    private void cleanupDestination(State state, int finalStatus) {
        // With a DRM session, the session's close() result replaces finalStatus for the delete
        // decision below.
        int conversionResult;
        if (mDrmConvertSession != null) {
            conversionResult = mDrmConvertSession.close(state.mFilename);
        } else {
            conversionResult = finalStatus;
        }

        closeDestination(state);
        // An error result deletes the partial file and clears mFilename. Remote-service downloads
        // are excepted: their partial file stays, and setupDestinationFile appends to it on the
        // next run.
        if ((state.mFilename != null) && Constants.isStatusError(conversionResult) && !isOtaPackage()) {
            (new File(state.mFilename)).delete();
            state.mFilename = null;
        }
    }

    /**
     * Sync the destination file to storage.
     */
    private void syncDestination(State state) {
        FileOutputStream downloadedFileStream = null;
        try {
        	if (isOtaPackage()) {
                if (mFd != null) {
                    // Syncs the descriptor handed out by the remote service; the path itself is
                    // never opened locally.
                    mFd.getFileDescriptor().sync();
                } else {
                    Log.d("NookDownloadManager", "syncDestination: null mFd");
                }
            } else {
                // A second stream is opened in append mode only to reach a file descriptor for
                // sync(); append leaves the content untouched. Every failure is logged and
                // swallowed, so the success status still stands.
                downloadedFileStream = new FileOutputStream(state.mFilename, true);
                downloadedFileStream.getFD().sync();
            }
        } catch (FileNotFoundException ex) {
            Log.d("NookDownloadManager", "file " + state.mFilename + " not found: " + ex);
        } catch (SyncFailedException ex) {
            Log.d("NookDownloadManager", "file " + state.mFilename + " sync failed: " + ex);
        } catch (IOException ex) {
            Log.d("NookDownloadManager", "IOException trying to sync " + state.mFilename + ": " + ex);
        } catch (RuntimeException ex) {
            Log.d("NookDownloadManager", "exception while syncing file: ", ex);
        } finally {
            if (downloadedFileStream != null) {
                try {
                    downloadedFileStream.close();
                } catch (IOException ex) {
                    Log.d("NookDownloadManager", "IOException while closing synced file: ", ex);
                } catch (RuntimeException ex) {
                    Log.d("NookDownloadManager", "exception while closing file: ", ex);
                }
            }
        }
    }

    /**
     * close the destination output stream.
     */
    private void closeDestination(State state) {
        try {
            // close the file
            if (state.mStream != null) {
                // Nulling the stream lets writeDataToDestination reopen it in append mode on its
                // next call.
                state.mStream.close();
                state.mStream = null;
            }
            //close associated ParcelFileDescriptor
            if (isOtaPackage()) {
            	Log.d("NookDownloadManager", "closeDestination: close ParcelFileDescriptor and unbindService()");
                if (mFd != null) {
                    try {
                        // The descriptor is released through the service that issued it, then the
                        // service is unbound. A RemoteException is only logged, so the unbind
                        // still happens.
                        mCacheFileOperator.closeParcelFileDescriptor();
                    } catch (RemoteException e) {
                        Log.d("NookDownloadManager", "Get RemoteException when closing ParcelFileDescriptor: " + e);
                    }
                    mFd = null;
                }
                unbindService();
            }
        } catch (IOException ex) {
            Log.d("NookDownloadManager", "exception when closing the file after download : " + ex);
            // nothing can really be done if the file can't be closed
        } 
    }

    /**
     * Check if current download has been paused or canceled, stopping it if the
     * appropriate action has been taken.
     */
    private void checkPausedOrCanceled() throws StopRequestException {
        // Locked on mInfo because other threads change the control and status fields. mControl 1
        // or 2 stops the run with 193; status 490 stops it with 490.
        synchronized (mInfo) {
            if (mInfo.mControl == 1 || mInfo.mControl == 2) {
                throw new StopRequestException(193,
                        "download paused by owner");
            }
            if (mInfo.mStatus == 490) {
                throw new StopRequestException(490, "download canceled");
            }
        }

        // if policy has been changed, trigger connectivity check
        if (mPolicyDirty) {
            // Connectivity is checked again only when mPolicyDirty is set, not after every chunk.
            checkConnectivity();
        }
    }

    /**
     * Report download progress through the database if necessary.
     */
    private void reportProgress(State state) {
        long now = System.currentTimeMillis();
        // Both limits must pass: more than 4096 new bytes and more than 1500 ms since the last
        // write. At 10000 bytes with 5000 reported 2 s ago it writes; at 8000 bytes after 1 s it
        // waits.
        if (state.mCurrentBytes - state.mBytesNotified > 4096
                && now - state.mTimeLastNotification > 1500) {
            mReportValues.clear();
            mReportValues.put("current_bytes", state.mCurrentBytes);
            mContext.getContentResolver().update(mInfo.getAllDownloadsUri(), mReportValues, null, null);
            state.mBytesNotified = state.mCurrentBytes;
            state.mTimeLastNotification = now;
        }
    }
    /**
     * Reused for every progress write and cleared first; only this thread touches it.
     */
    ContentValues mReportValues = new ContentValues();

    /**
     * Write a data buffer to the destination file.
     * @param data buffer containing the data to write
     * @param bytesRead how many bytes to write from the buffer
     */
    private void writeDataToDestination(State state, byte[] data, int bytesRead)
            throws StopRequestException {
        // Loops only to retry a write after a plain-file IOException, when the stream was open and
        // verifySpace returned; every other path returns or throws.
        while (true) {
            try {
                // A null stream means it was never opened or was closed after the previous write.
                // Remote-service files reopen from a fresh read-write append descriptor, plain
                // files through FileOutputStream in append mode.
                if (state.mStream == null) {
                	if (isOtaPackage()) {
                		getParcelFileDescriptor(state.mFilename, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_APPEND);
                    	state.mStream = new ParcelFileDescriptor.AutoCloseOutputStream(mFd);
                    } else {
                    	state.mStream = new FileOutputStream(state.mFilename, true);
                    }
                }
                // Converted output may differ in length from the input, so the converted array's
                // own length is written. A null result ends the download with 492.
                if (!DownloadDrmHelper.isDrmConvertNeeded(state.mMimeType)) {
                    state.mStream.write(data, 0, bytesRead);
                } else {
                    byte[] convertedData = mDrmConvertSession.convert(data, bytesRead);
                    if (convertedData != null) {
                        state.mStream.write(convertedData, 0, convertedData.length);
                    } else {
                        throw new StopRequestException(492,
                                "Error converting drm data.");
                    }
                }
                return;
            } catch (IOException ex) {
                Log.d("NookDownloadManager", "writeDataToDestination", ex);
                // Remote-service writes fail at once with 492, without any space check.
                if (isOtaPackage()) {
                    throw new StopRequestException(492,
                            "Exception when perform IO operations", ex);
                }
                // couldn't write to file. are we out of space? check.
                if (state.mStream != null) {
                    // verifySpace gets the destination, the path and the expected total. If it
                    // returns without throwing, the loop writes the same buffer again.
                    mStorageManager.verifySpace(mInfo.mDestination, state.mFilename, state.mTotalBytes, state.mTitle, state.mExtra);
                } else {
                    throw new StopRequestException(492,
                            "while opening destination file: " + ex.toString(), ex);
                }
            } finally {
                // Runs after every attempt, successful or not, so for destination 0 the file is
                // closed after each chunk and reopened for the next. Remote-service downloads use
                // destination 5, so their descriptor is never closed here.
                if (mInfo.mDestination == 0) {
                    closeDestination(state);
                }
            }
        }
    }

    /**
     * check if the entire file has been downloaded
     */
    private void handleEndOfStream(State state, InnerState innerState) throws StopRequestException {
        // The final count is stored before the length check, so a failed run keeps its resume
        // offset.
        ContentValues values = new ContentValues();
        values.put("current_bytes", state.mCurrentBytes);
        // Without Content-Length (a chunked response), the received count becomes the total.
        if (innerState.mHeaderContentLength == null) {
            values.put("total_bytes", state.mCurrentBytes);
        }
        mContext.getContentResolver().update(mInfo.getAllDownloadsUri(), values, null, null);

        // On a resume, setupDestinationFile fills mHeaderContentLength with the stored total, so
        // the full size is compared rather than the range size. Example: 1000 expected and 800
        // received with an ETag gives the status from getFinalStatusForHttpError; without an ETag
        // it gives 489.
        final boolean lengthMismatched = (innerState.mHeaderContentLength != null)
                && (state.mCurrentBytes != Long.parseLong(innerState.mHeaderContentLength));
        if (lengthMismatched) {
            if (cannotResume(state)) {
                throw new StopRequestException(489,
                        "mismatched content length");
            } else {
                throw new StopRequestException(getFinalStatusForHttpError(state),
                        "closed socket before end of file");
            }
        }
    }

    /**
     * A resume needs an ETag to send as If-Match. With no bytes yet a restart loses nothing, so
     * the run is fatal only when bytes exist and no ETag does.
     */
    private boolean cannotResume(State state) {
        return state.mCurrentBytes > 0 && state.mHeaderETag == null;
    }

    /**
     * read some data from the HTTP response stream, handling I/O errors.
     * @param data buffer to use to read data
     * @param entityStream stream for reading the HTTP response entity
     * @return the number of bytes actually read or -1 if the end of the stream has been reached
     */
    private int readFromResponse(State state, byte[] data, InputStream entityStream)
            throws StopRequestException {
        try {
            return entityStream.read(data);
        } catch (IOException ex) {
            logNetworkState();
            // The count reached is saved before the decision below, so a later retry can resume
            // from it.
            ContentValues values = new ContentValues();
            values.put("current_bytes", state.mCurrentBytes);
            mContext.getContentResolver().update(mInfo.getAllDownloadsUri(), values, null, null);
            if (cannotResume(state)) {
                String message = "while reading response: " + ex.toString()
                + ", can't resume interrupted download with no ETag";
                throw new StopRequestException(489, message, ex);
            } else {
                throw new StopRequestException(getFinalStatusForHttpError(state),
                        "while reading response: " + ex.toString(), ex);
            }
        }
    }

    /**
     * Open a stream for the HTTP response entity, handling I/O errors.
     * @return an InputStream to read the response entity
     */
    private InputStream openResponseEntity(State state, HttpURLConnection conn)
            throws StopRequestException {
        try {
            return conn.getInputStream();
        } catch (IOException ex) {
            logNetworkState();
            throw new StopRequestException(getFinalStatusForHttpError(state),
                    "while getting entity: " + ex.toString(), ex);
        }
    }

    private void logNetworkState() {
        Log.d("NookDownloadManager", "Net " + (Helpers.isNetworkAvailable(mContext) ? "Up" : "Down"));
    }

    /**
     * Deletes every file in the destination directory whose name is the base name (without
     * extension) of the given file, or that name followed by '.' or '-'.
     */
    private void deleteDuplicatedFiles(String filename) {
        if (filename == null) {
            return;
        }

        String name = filename;
        // The directory is stripped, then the extension. For example, "/sdcard/x/book.epub" gives
        // "book", and every file in /sdcard/x named "book", "book.*" or "book-*" is deleted. That
        // includes the target itself, but not names such as "bookmarks.txt". The match is
        // case-sensitive.
        int index = filename.lastIndexOf('/');
        if (index >= 0) {
            name = filename.substring(index + 1);
        }

        index = name.lastIndexOf('.');
        if (index >= 0) {
            name = name.substring(0, index);
        }

        // The path must contain a '/': without one, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException.
        String dirName = filename.substring(0, filename.lastIndexOf('/'));
        final String checkName = name;
        File dir = new File(dirName);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The base name must end at the name's end, a '.' or a '-'.
                return filename.equals(checkName) || filename.startsWith(checkName + ".") || filename.startsWith(checkName + "-");
            }
        });

        // listFiles returns null when the directory does not exist or cannot be read.
        if (files == null) {
            return;
        }

        for (File f : files) {
            // A failed delete is only logged. The download goes on, and the target is then opened
            // with truncation.
            if (!f.delete()) {
                Log.d(TAG, "Delete duplicate files:" + f.getAbsolutePath());
            }
        }
     }

    /**
     * Read HTTP response headers and take appropriate action, including setting up the destination
     * file and updating the database.
     */
    private void processResponseHeaders(State state, InnerState innerState, HttpURLConnection conn)
            throws StopRequestException {
        if (state.mContinuingDownload) {
            // ignore response headers on resume requests
            return;
        }

        readResponseHeaders(state, innerState, conn);
        if (DownloadDrmHelper.isDrmConvertNeeded(state.mMimeType)) {
            // The session must exist before any data is written, since writeDataToDestination
            // calls convert() on it for these types; if none can be opened, the run stops with
            // 406.
            mDrmConvertSession = DrmConvertSession.open(mContext, state.mMimeType);
            if (mDrmConvertSession == null) {
                throw new StopRequestException(406,
                        "Mimetype " + state.mMimeType + " can not be converted.");
            }
        }
        final String headerContentDisposition = innerState.mHeaderContentDisposition;
        final String headerContentLocation = innerState.mHeaderContentLocation;
        final String mimeType = state.mMimeType;
        final int destination = mInfo.mDestination;
        // A missing Content-Length is passed to generateSaveFile as 0.
        final long contentLength = innerState.mHeaderContentLength == null
                ? 0L
                : Long.parseLong(innerState.mHeaderContentLength);

        state.mFilename = Helpers.generateSaveFile(
                mInfo.mUri, mInfo.mHint, headerContentDisposition,
                headerContentLocation, mimeType, destination, contentLength,
                mStorageManager, mInfo.mBnRelativePath, mInfo.mTitle, mInfo.mExtras, !isOtaPackage(), true);
        // Runs before the destination is opened, so stale copies under the same base name are gone
        // before writing starts.
        deleteDuplicatedFiles(state.mFilename);

        if (isOtaPackage()) {
            Log.d("NookDownloadManager", "processResponseHeaders: Download OTA package to system cache partition");

            // Create and truncate: a fresh download always starts from an empty cache file, unlike
            // the append mode used on a resume.
            getParcelFileDescriptor(state.mFilename, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            state.mStream = new ParcelFileDescriptor.AutoCloseOutputStream(mFd);
        } else {
            try {
                // The one-argument FileOutputStream truncates, so any earlier content at this path
                // is discarded.
                state.mStream = new FileOutputStream(state.mFilename);
            } catch (FileNotFoundException exc) {
                throw new StopRequestException(492,
                        "while opening destination file: " + exc.toString(), exc);
            }
        }
        Log.d("NookDownloadManager", "writing " + mInfo.mUri + " to " + state.mFilename);
        // Path, ETag and total are stored before any data arrives, so an interrupted run can
        // resume with them.
        updateDatabaseFromHeaders(state, innerState);
        // check connectivity again now that we know the total size
        checkConnectivity();
    }

    /**
     * Update necessary database fields based on values of HTTP response headers that have been
     * read.
     */
    private void updateDatabaseFromHeaders(State state, InnerState innerState) {
        ContentValues values = new ContentValues();
        values.put("_data", state.mFilename);
        if (state.mHeaderETag != null) {
            values.put("etag", state.mHeaderETag);
        }
        if (state.mMimeType != null) {
            values.put("mimetype", state.mMimeType);
        }

        // readResponseHeaders sets both totals from Content-Length. A mismatch is only logged, and
        // the State value is the one stored.
        if( mInfo.mTotalBytes != state.mTotalBytes )
            Log.w(TAG, "updateDatabaseFromHeaders: Inconsistent total bytes in DownloadInfo("+mInfo.mTotalBytes+") and State("+state.mTotalBytes+") for EAN: "+CommonConstants.destructTitleToEan(mInfo.mTitle));
        values.put("total_bytes", state.mTotalBytes);

        if (state.mContentMD5 != null) {
            values.put("content_md5", state.mContentMD5);
        }
        mContext.getContentResolver().update(mInfo.getAllDownloadsUri(), values, null, null);
    }

    /**
     * Read headers from the HTTP response and store them into local state.
     */
    private void readResponseHeaders(State state, InnerState innerState, HttpURLConnection conn)
            throws StopRequestException {
        String header = conn.getHeaderField("Content-Disposition");
        if (header != null) {
            innerState.mHeaderContentDisposition = header;
        }
        header = conn.getHeaderField("Content-Location");
        if (header != null) {
            innerState.mHeaderContentLocation = header;
        }
        // A MIME type already known from the request takes precedence over the response
        // Content-Type.
        if (state.mMimeType == null) {
            header = conn.getContentType();
            if (header != null) {
                state.mMimeType = sanitizeMimeType(header);
            }
        }
        header = conn.getHeaderField("ETag");
        if (header != null) {
            state.mHeaderETag = header;
        }
        String transferEncoding = null;
        header = conn.getHeaderField("Transfer-Encoding");
        if (header != null) {
            transferEncoding = header;
        }
        // Content-Length is ignored whenever any Transfer-Encoding header is present. When it is
        // used, it sets the total in both State and mInfo.
        if (transferEncoding == null) {
            header = conn.getHeaderField("content-length");
            innerState.mHeaderContentLength = header;
            if (header != null) {
                // Long.parseLong throws NumberFormatException on a malformed value. Nothing here
                // catches it, so run ends with 491.
                state.mTotalBytes = mInfo.mTotalBytes = Long.parseLong(header);
            }
        } else {
            Log.d("NookDownloadManager", "ignoring content-length because of xfer-encoding");
        }

        header = conn.getHeaderField("Content-MD5");
        if (header != null) {
            try {
                // The header carries base64 bytes, which are stored in the form Utility.bytesToHex
                // produces. Decode errors are reported through Log.bugReport and leave mContentMD5
                // null.
                byte[] b = Base64Util.decode(header);
                state.mContentMD5 = Utility.bytesToHex(b);
            } catch (Exception e) {
                Log.bugReport(NookApplication.getContext(), TAG, "Fail to convert server Content-MD5:" + header);
                Log.bugReport(NookApplication.getContext(), TAG, e.toString());
            }
        }

        Log.d("NookDownloadManager", "Content-Disposition: " + innerState.mHeaderContentDisposition);
        Log.d("NookDownloadManager", "Content-Length: " + innerState.mHeaderContentLength);
        Log.d("NookDownloadManager", "Content-Location: " + innerState.mHeaderContentLocation);
        Log.d("NookDownloadManager", "Content-Type: " + state.mMimeType);
        Log.d("NookDownloadManager", "ETag: " + state.mHeaderETag);
        Log.d("NookDownloadManager", "Transfer-Encoding: " + transferEncoding);
        Log.d("NookDownloadManager", "Content-MD5:" + state.mContentMD5);

        // The size must be known from either Content-Length or chunked encoding. For example, no
        // Content-Length with Transfer-Encoding gzip stops with 495; with chunked the download
        // continues and handleEndOfStream sets the total.
        boolean noSizeInfo = innerState.mHeaderContentLength == null
                && (transferEncoding == null
                        || !transferEncoding.equalsIgnoreCase("chunked"));
        if (noSizeInfo) {
            throw new StopRequestException(495,
                    "can't know size of download, giving up");
        }
    }

    /**
     * Check the HTTP response status and handle anything unusual (e.g. not 200/206).
     */
    private void handleExceptionalStatus(State state, InnerState innerState, HttpURLConnection conn)
            throws StopRequestException, RetryDownload, IOException {
        int responseCode = conn.getResponseCode();
        Log.d("NookDownloadManager", "recevd_status = " + responseCode + ", mContinuingDownload = " + state.mContinuingDownload);
        // A resume asks for a range, so 206 is the success code then. A 200 on a resume goes to
        // handleOtherStatus and becomes 489.
        final int expectResponseCode = state.mContinuingDownload ? 206 : 200;
        // A 503 is handled as a retry only while fewer than five failures are recorded; after that
        // it falls through to handleOtherStatus.
        if (responseCode == 503 && mInfo.mNumFailed < 5) {
            handleServiceUnavailable(state, conn);

        } else if (responseCode == 301 || responseCode == 302 || responseCode == 303
                || responseCode == 307) {
            // handleRedirect either throws or returns when there is no Location header.
            handleRedirect(state, conn, responseCode);
            CrashTracker.endUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION.toString(mId));
        } else if (responseCode == expectResponseCode) {
            CrashTracker.endUserflow(CrashTracker.USER_FLOW.DOWNLOAD_OPERATION.toString(mId));
        } else {
            handleOtherStatus(state, innerState, responseCode);
        }
    }

    private void handleOtherStatus(State state, InnerState innerState, int responseCode)
        throws StopRequestException {
        final int status;
        // A 416 throws IllegalStateException, which run catches and records as 491.
        if (responseCode == 416) {
            throw new IllegalStateException("Http Range request failure: totalBytes = " +
                    state.mTotalBytes + ", bytes recvd so far: " + state.mCurrentBytes);
        } else if (Constants.isStatusError(responseCode)) {
            // Codes that Constants.isStatusError accepts pass through as the final status.
            // Remaining 3xx codes, such as 304, become 493.
            status = responseCode;
        } else if (responseCode >= 300 && responseCode < 400) {
            status = 493; // unhandled redirect
        } else if (state.mContinuingDownload && responseCode == 200) {
            status = 489; // cannot resume
        } else {
            status = 494; // unhandled HTTP code
        }
        throw new StopRequestException(status, "http error " +
                responseCode + ", mContinuingDownload: " + state.mContinuingDownload);
    }

    /**
     * Handle a 3xx redirect status.
     */
    private void handleRedirect(State state, HttpURLConnection conn, int responseCode)
            throws StopRequestException, RetryDownload {
        Log.d("NookDownloadManager", "got HTTP redirect " + responseCode);
        // Checked before the increment, so five redirects are followed and the sixth stops the run
        // with 497.
        if (state.mRedirectCount >= 5) {
            throw new StopRequestException(497, "too many redirects");
        }
        String header = conn.getHeaderField("Location");
        // Without Location nothing is changed, and control returns to handleExceptionalStatus.
        if (header == null) {
            return;
        }
        Log.d("NookDownloadManager", "Location :" + header);

        String newUri;
        try {
            newUri = new URI(mInfo.mUri).resolve(new URI(header)).toString();
        } catch(URISyntaxException ex) {
            Log.d("NookDownloadManager", "Couldn't resolve redirect URI " + header + " for " + mInfo.mUri);
            throw new StopRequestException(495, "Couldn't resolve redirect URI");
        }
        ++state.mRedirectCount;
        state.mRequestUri = newUri;
        if (responseCode == 301 || responseCode == 303) {
            // use the new URI for all future requests (should a retry/resume be necessary)
            state.mNewUri = newUri;
        }
        // Caught by run's loop, which reconnects to state.mRequestUri; the body of the 3xx
        // response is never read.
        throw new RetryDownload();
    }

    /**
     * Handle a 503 Service Unavailable status by processing the Retry-After header.
     */
    private void handleServiceUnavailable(State state, HttpURLConnection conn)
            throws StopRequestException {
        Log.d("NookDownloadManager", "got HTTP response code 503");
        // Marks the failure as a counted retry, so numfailed grows unless data was already
        // received.
        state.mCountRetry = true;
        String header = conn.getHeaderField("Retry-After");
        if (header != null) {
            try {
                Log.d("NookDownloadManager", "Retry-After :" + header);
                // The seconds are clamped to 30 through 86400, a random 0 to 30 seconds is added,
                // and the sum is converted to milliseconds. Example: Retry-After 10 becomes 30,
                // then 30 to 60 s, so 30000 to 60000 ms. A negative value gives 0 with no jitter.
                state.mRetryAfter = Integer.parseInt(header);
                if (state.mRetryAfter < 0) {
                    state.mRetryAfter = 0;
                } else {
                    if (state.mRetryAfter < 30) {
                        state.mRetryAfter = 30;
                    } else if (state.mRetryAfter > 86400) {
                        state.mRetryAfter = 86400;
                    }
                    state.mRetryAfter += Helpers.sRandom.nextInt(30 + 1);
                    state.mRetryAfter *= 1000;
                }
            } catch (NumberFormatException ex) {
                // ignored - retryAfter remains 0
            }
        }
        // Always stops the run with 194, whether or not the header was usable; the delay travels
        // in state.mRetryAfter.
        throw new StopRequestException(194,
                "got 503 Service Unavailable, will retry later");
    }

    /**
     * Send the request to the server, handling any I/O exceptions.
     */
    private void sendRequest(State state, HttpURLConnection conn) throws StopRequestException {
        try {
            conn.connect();
        } catch (IllegalArgumentException ex) {
            // An IllegalArgumentException from connect is final with 495, whereas I/O errors go
            // through getFinalStatusForHttpError.
            throw new StopRequestException(495,
                    "while trying to execute request: " + ex.toString(), ex);
        } catch (IOException ex) {
            logNetworkState();
            throw new StopRequestException(getFinalStatusForHttpError(state),
                    "while trying to execute request: " + ex.toString(), ex);
        }
    }

    private int getFinalStatusForHttpError(State state) {
        // Same network mapping as checkConnectivity but without the size-pause notice: 3 or 4 give
        // 196, 7 gives 498, and any other unusable value gives 195. On a usable network, fewer
        // than five failures mark a retry and give 194, otherwise 495. Example: mNumFailed 4 gives
        // 194; 5 gives 495.
        final int networkUsable = mInfo.checkCanUseNetwork();
        if (networkUsable != 1) {
            switch (networkUsable) {
                case 3:
                case 4:
                    return 196;
                case 7:
                    return 498;
                default:
                    return 195;
            }
        } else if (mInfo.mNumFailed < 5) {
            state.mCountRetry = true;
            return 194;
        } else {
            Log.d("NookDownloadManager", "reached max retries for " + mInfo.mId);
            return 495;
        }
    }

    /**
     * Prepare the destination file to receive data.  If the file already exists, we'll set up
     * appropriately for resumption.
     */
    private void setupDestinationFile(State state, InnerState innerState)
            throws StopRequestException {
        // A stored file name means an earlier run got as far as choosing a destination. An empty
        // one starts fresh, and processResponseHeaders picks the name.
        boolean haveRunThreadBefore = !TextUtils.isEmpty(state.mFilename);
        if (haveRunThreadBefore) {
            Log.d("NookDownloadManager", "have run thread before for id: " + mInfo.mId +
                ", and state.mFilename: " + state.mFilename);

            // Resuming writes to a path read from the database, so the path is validated before
            // any file operation.
            if (!Helpers.isFilenameValid(mContext, state.mFilename)) {
                throw new StopRequestException(492,
                        "found invalid internal destination filename");
            }

            // We're resuming a download that got interrupted - move past the file that already
            // exists.
            File dstFile = new File(state.mFilename);

            if (isOtaPackage()) {
                // The length is asked from the remote service; a result of -1 is treated as 0.
                long fileLength = getFileLength(state.mFilename);
                if (fileLength == -1) {
                    fileLength = 0;
                }

                Log.d("NookDownloadManager", "resuming download for OTA package, id: " + mInfo.mId +
                        ", and starting with file of length: " + fileLength);
                // A non-empty file is appended to and an empty one is created or truncated; either
                // way the download is marked as continuing, at offset 0 in the empty case.
                getParcelFileDescriptor(state.mFilename, fileLength > 0 ?
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_APPEND :
                        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                                | ParcelFileDescriptor.MODE_TRUNCATE);
                state.mStream = new ParcelFileDescriptor.AutoCloseOutputStream(mFd);
                state.mCurrentBytes = fileLength;
                // The stored total stands in for Content-Length, since response headers are
                // skipped on a resume; -1 means unknown and leaves the field null.
                if (mInfo.mTotalBytes != -1) {
                    innerState.mHeaderContentLength = Long.toString(mInfo.mTotalBytes);
                }
                state.mHeaderETag = mInfo.mETag;
                state.mContinuingDownload = true;
                Log.d("NookDownloadManager", "resuming download for OTA package, id: " + mInfo.mId +
                        ", state.mCurrentBytes: " + state.mCurrentBytes +
                        ", and setting mContinuingDownload to true: ");

            } else {
                if (dstFile.exists()) {
                    Log.d("NookDownloadManager", "resuming download for id: " + mInfo.mId +
                            ", and state.mFilename: " + state.mFilename);
                    long fileLength = dstFile.length();
                    // Zero bytes means nothing to resume; clearing mFilename sends the run through
                    // name generation again.
                    if (fileLength == 0) {
                        // The download hadn't actually started, we can restart from scratch
                        dstFile.delete();
                        state.mFilename = null;
                        Log.d("NookDownloadManager", "resuming download for id: " + mInfo.mId +
                                ", BUT starting from scratch again: ");

                    } else if (mInfo.mETag == null) {
                        // Without a stored ETag the request cannot carry If-Match, so the partial
                        // file is deleted and the run stops with 489.
                        dstFile.delete();
                        throw new StopRequestException(489,
                                "Trying to resume a download that can't be resumed");
                    } else {
                        // All right, we'll be able to resume this download
                        Log.d("NookDownloadManager", "resuming download for id: " + mInfo.mId +
                                ", and starting with file of length: " + fileLength);
                        try {
                            // Append mode keeps the existing bytes, and new data lands after them
                            // at offset fileLength.
                            state.mStream = new FileOutputStream(state.mFilename, true);
                        } catch (FileNotFoundException exc) {
                            throw new StopRequestException(492,
                                    "while opening destination for resuming: " + exc.toString(), exc);
                        }
                        state.mCurrentBytes = fileLength;
                        if (mInfo.mTotalBytes != -1) {
                            innerState.mHeaderContentLength = Long.toString(mInfo.mTotalBytes);
                        }
                        state.mHeaderETag = mInfo.mETag;
                        state.mContinuingDownload = true;
                        Log.d("NookDownloadManager", "resuming download for id: " + mInfo.mId +
                                ", state.mCurrentBytes: " + state.mCurrentBytes +
                                ", and setting mContinuingDownload to true: ");
                    }
                }
            }

        }

        // Destination 0 keeps no stream open between writes: the stream opened for the resume is
        // closed here, and writeDataToDestination reopens it in append mode.
        if (state.mStream != null && mInfo.mDestination == 0) {
            closeDestination(state);
        }
    }

    /**
     * Add custom headers for this download to the HTTP request.
     */
    private void addRequestHeaders(State state, HttpURLConnection conn) {
        // Caller-supplied headers are set first, so the If-Match and Range values below replace
        // any header of the same name.
        for (Pair<String, String> header : mInfo.getHeaders()) {
            conn.setRequestProperty(header.first, header.second);
        }

        if (state.mContinuingDownload) {
            final String headerETag = state.mHeaderETag;
            if (headerETag != null) {
                conn.setRequestProperty("If-Match", headerETag);
                Log.d("NookDownloadManager", "addRequestHeaders: eTag:" + state.mHeaderETag +", uri: " + mInfo.mUri);
            }
            // An open-ended range from the current offset. With 5000 bytes on disk it sends
            // bytes=5000-, and 206 is the only status accepted as success.
            conn.setRequestProperty("Range", "bytes=" + state.mCurrentBytes + "-");
            Log.d("NookDownloadManager", "Adding Range header: " + "bytes=" + state.mCurrentBytes + "-");
            Log.d("NookDownloadManager", "  totalBytes = " + state.mTotalBytes);
        }
    }

    /**
     * Snapshot of the run's outcome, built in run's finally block and passed to the database and
     * intent steps.
     */
    private class DownloadCompleteInfo {
        int status;
        String destPath;
        boolean countRetry;
        int retryAfter;
        boolean gotData;
        String filename;
        String uri;
        String mimeType;
        String errorMsg;
        String contentMD5;
    }

    /**
     * Tell the initiating app's DownloadListener that the download has completed.
     */
    private void notifyDownloadCompleted(DownloadCompleteInfo info) {
        // Update the database
        notifyThroughDatabase(info);
        // Send broadcast message if requested
        if (Constants.isStatusCompleted(info.status) || isOtaPackage()) {
            Log.d("NookDownloadManager", "notifyDownloadCompleted, status:" + info.status + ", uri:" + info.uri +", filename:" + info.filename);            
            // Remote-service downloads send the intent for every final status, failures included;
            // other downloads send it only when Constants.isStatusCompleted accepts the status.
            mInfo.sendIntentIfRequested(info.status, info.destPath, info.contentMD5);
        }
    }

    /**
     * Update the database to indicate that the download has completed.
     */
    private void notifyThroughDatabase(DownloadCompleteInfo info) {
        ContentValues values = new ContentValues();
        values.put("status", info.status);
        values.put("_data", info.filename);
        if (info.uri != null) {
            values.put("uri", info.uri);
        }
        values.put("mimetype", info.mimeType);
        values.put("lastmod", System.currentTimeMillis());
        // The retry delay in milliseconds is stored in the method column.
        values.put("method", info.retryAfter);
        // numfailed becomes 0 when no retry is counted, 1 when a counted retry came after some
        // data, and otherwise the stored count plus one. Example: with mNumFailed 2, a 503 before
        // any data stores 3.
        if (!info.countRetry) {
            values.put("numfailed", 0);
        } else if (info.gotData) {
            values.put("numfailed", 1);
        } else {
            values.put("numfailed", mInfo.mNumFailed + 1);
        }
        if (!TextUtils.isEmpty(info.errorMsg)) {
            values.put("errorMsg", info.errorMsg);
        }
        mContext.getContentResolver().update(mInfo.getAllDownloadsUri(), values, null, null);

        // Reloads the row into mInfo, so it reflects the values just written.
        Cursor cursor = mContext.getContentResolver().query(mInfo.getMyDownloadsUri(), null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            DownloadInfo.Reader reader = new DownloadInfo.Reader(mContext.getContentResolver(), cursor);
            reader.updateFromDatabase(mInfo);
        }
        if (cursor != null) {
            cursor.close();
        }
        // A completed download frees a slot, so the oldest queued download is started.
        if (Constants.isStatusCompleted(info.status)) {
            downloadFromQueue(mContext);
        }
    }

    /**
     * Moves the oldest queued download (status 99) to pending (status 190) and triggers the
     * download request handler.
     */
    private synchronized void downloadFromQueue(Context context) {
        Log.d("NookDownloadManager","In downloadFromQueue()");
        Uri allDownloads = Downloads.Impl.CONTENT_URI;
        String[] projection = new String[] {
                "_id"
        };
        Cursor cursor = null;

        try {
            // Rows with status 99 are sorted by lastmod ascending, and only the first, the oldest,
            // is moved to 190.
            cursor = context.getContentResolver().query(allDownloads, projection,
                    "status = ?",
                    new String[]{String.valueOf(99)}, "lastmod");
            if (cursor != null) {
                Log.d("NookDownloadManager","Before Enqueing, cursor queued count :" + cursor.getCount());
                if (cursor.moveToFirst()) {
                    int nColumnIdIndex = cursor.getColumnIndex("_id");

                    int ColumnId =  cursor.getInt(nColumnIdIndex);

                    Log.d("NookDownloadManager","ColumnID =" + ColumnId);

                    Uri downloads= ContentUris.withAppendedId((Downloads.Impl.CONTENT_URI), ColumnId);
                    ContentValues values = new ContentValues();
                    values.put("status", 190);
                    int count = context.getContentResolver().update(downloads, values, null, null);
                    Log.d("NookDownloadManager", "Changing status-Enqueing, status updated row count :" + count );
                    // The handler is bound only when the row was actually updated.
                    if( count > 0 ){
                        DownloadRequestHandler.getInstance().bindService();
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Whether this download is an OTA package stored in the cache partition.
     */
    private boolean isOtaPackage() {
        // Both conditions are needed: extras equal to "10" and destination 5. The result switches
        // file access to the remote service throughout the class.
        if(TextUtils.isEmpty(mInfo.mExtras))return false;
        
        if (mInfo.mExtras.equals("10") &&
                mInfo.mDestination == 5) {
            return true;
        }
        return false;
    }

    /**
     * Its callbacks run on the main thread; onServiceConnected publishes the interface under
     * mServiceLock and wakes the waiting bindService.
     */
    private class CacheFileOperatorConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            synchronized(mServiceLock) {
                Log.d("NookDownloadManager", "DownloadThread(" + this + "): onServiceConnected");
                mCacheFileOperator = ICacheFileOperator.Stub.asInterface(binder);
                mServiceLock.notifyAll();
            }
        }

        /**
         * Disconnection only logs; mCacheFileOperator keeps its old value until unbindService
         * clears it.
         */
        public void onServiceDisconnected(ComponentName comp) {
            Log.d("NookDownloadManager", "DownloadThread(" + this + "): onServiceDisconnected");
        }
    }

    private void bindService() throws StopRequestException {
        synchronized(mServiceLock) {
            try {
                // If already bound, no second bind is made.
                if (mCacheFileOperator == null) {
                    Log.d("NookDownloadManager", "bindService");
                    Intent intent = new Intent("com.lorvoro.intent.action.GET_PARCEL_FILE_DESCRIPTOR");

                    mParcelConnection = new CacheFileOperatorConnection();
                    intent.setComponent(new ComponentName(com.bn.nook.core.Constants.PARTNER_PACKAGE_NAME,
                                                          com.bn.nook.core.Constants.OTA_SERVICE_CLASS_NAME));
                    if (!mContext.bindService(intent, mParcelConnection,
                                              Context.BIND_AUTO_CREATE)) {
                            throw new StopRequestException(
                                    492, "bindService failed");
                    }
                    // A single wait of up to 1000 ms. wait releases mServiceLock, so the callback
                    // can enter; an interrupt is swallowed and falls through to the null check
                    // below.
                    mServiceLock.wait(1000);
                }
            } catch (InterruptedException e) {
            }
        }
        // Still null after the wait means the callback did not arrive in time, and the run stops
        // with 492.
        if (mCacheFileOperator == null) {
            throw new StopRequestException(492,
                    "Cannot bindService in 1000 ms");
        }
    }

    private void unbindService() {
        synchronized(mServiceLock) {
            if (mCacheFileOperator != null) {
                Log.d("NookDownloadManager", "DownloadThread(" + mParcelConnection + "): unbindService");
                try {
                    // An IllegalArgumentException from unbindService is logged, and both fields
                    // are cleared anyway, so a later bindService starts over.
                    mContext.unbindService(mParcelConnection);
                } catch(IllegalArgumentException e) {
                    Log.d("NookDownloadManager", "Error when unbindService."+ e.toString() );
                }
                mCacheFileOperator = null;
                mParcelConnection = null;
            }
        }
    }

    private long getFileLength(String filename) throws StopRequestException {
        long fileLength = 0;
        try {
            // On a RemoteException the service is unbound first, then the run stops with 492.
            fileLength = mCacheFileOperator.getFileLength(filename);
        } catch(RemoteException e) {
            unbindService();
            throw new StopRequestException(492,
                    "Get RemoteException when getting file length", e);
        }

        return fileLength;
    }

    private void getParcelFileDescriptor(String filename, int mode) throws StopRequestException {
        try {
            // Replaces mFd. A null descriptor or a RemoteException unbinds the service and stops
            // the run with 492.
            mFd = mCacheFileOperator.getParcelFileDescriptor(filename, mode);
            if (mFd == null) {
                unbindService();
                throw new StopRequestException(492, "null ParcelFileDescriptor");
            }
        } catch(RemoteException e) {
            unbindService();
            throw new StopRequestException(492,
                    "Get RemoteException when getting ParcelFileDescriptor", e);
        }
    }

    /**
     * Removes the unnecessary mime-type appendages to find an extension that the
     * downloads manager knows about. Specifically, changes "text/plain; charset=iso-8859-1" into
     * "text/plain".
     */
    private static String sanitizeMimeType(String mimeType) {
        try {
            // Locale.ENGLISH keeps lowercasing independent of the device language. For example,
            // "Application/PDF;x=1" becomes "application/pdf". A null input throws
            // NullPointerException here, which is caught below to return null.
            mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);

            final int semicolonIndex = mimeType.indexOf(';');
            if (semicolonIndex != -1) {
                mimeType = mimeType.substring(0, semicolonIndex);
            }
            return mimeType;
        } catch (NullPointerException npe) {
            return null;
        }
    }
}
