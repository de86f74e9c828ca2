/*
 * Renders page thumbnails for one PDF book at a time as a background job driven by launch, pause,
 * resume and cancel intents. A launch opens the book through the shared reader engine, retrying
 * with stored book hashes or a supplied password. A Handler chain then renders five pages per
 * message, 500 ms apart, writing PNGs into a per-book folder until the start page reaches the page
 * count. All progress lives in static fields shared by onHandleWork and the Handler, both of which
 * hold the ThumbnailService class lock. cleanupForBook() closes the book and resets that state,
 * and it must run before manageMediaFiles() because it sets the base folder path.
 */
package com.bn.nook.thumbnailservice;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.lib.util.Constants;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.util.CrashTracker;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.ThumbnailUtils;
import com.draverel.util.Progressable;
import com.lorvoro.lib.epdcommon.EpdUtils;
import com.lorvoro.lib.nookinterfaces.NookCoreContext;
import com.lorvoro.util.AndroidUtils;

import java.io.File;
import java.util.Vector;

public class ThumbnailService extends JobIntentService implements Progressable {

    private static final String TAG = ThumbnailService.class.getSimpleName();

    /**
     * Set by a pause intent; scheduleNextThumbnails() posts no new batch while it is true, though
     * a batch already posted still runs.
     */
    private static boolean sIsPaused = false; // make sure we know if PauseThumbnails intent happens
    private static boolean sIsBookOpen = false;

    /**
     * Current batch window: pages from start up to end, with end capped at sNumPages; filesExist()
     * treats end as exclusive.
     */
    private static int sNumPages;
    private static int sCurrentStartPage;
    private static int sCurrentEndPage;
    private static String sUri;
    private static String sFilename;
    private static String sDirname;
    private static String sPassword;
    /**
     * Base folder for all books, set in cleanupForBook(); each book's images go in a subfolder
     * named after the target file.
     */
    private static String sThumbnailFilePath;

    private static final int WORK_UNIT_SIZE = 5;
    private static final int MSG_FETCH_PAGES = 0x64; //100

    /**
     * Runs one batch per message, and the class lock keeps a batch from overlapping an intent that
     * resets the static state.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_FETCH_PAGES:
                synchronized (ThumbnailService.class) {
                // A 0 result (invalid data or files already present) still advances the batch. A
                // negative result stops the chain, and the book stays open until a launch or
                // cancel intent, or onDestroy(), runs cleanupForBook().
                if (generateThumbnails((String) msg.obj, sFilename, sDirname,
                        sCurrentStartPage, sCurrentEndPage) < 0) {
                    Log.d(TAG, "Error getting thumbnails. Aborting");
                } else {
                    // Example with 12 pages: windows are 0–5, 5–10, then 10–15 capped to 12; the
                    // next advance makes start 15, which is at least 12, so
                    // scheduleNextThumbnails() releases the book.
                    sCurrentStartPage = sCurrentStartPage + WORK_UNIT_SIZE;
                    sCurrentEndPage = sCurrentStartPage + WORK_UNIT_SIZE;
                    if (sCurrentEndPage > sNumPages) {
                        sCurrentEndPage = sNumPages;
                    }
                    scheduleNextThumbnails(sUri);
                }
                }
                break;

            default:
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Hands the intent to JobIntentService under the fixed job id 70000, using the application
     * context.
     */
    public static void enqueueWork(Context context, Intent work) {
        CrashTracker.leaveBreadcrumb(TAG +" enqueueWork");

        enqueueWork(context.getApplicationContext(),
            ThumbnailService.class, 70000, work);
    }

    private void broadcastWeAreDone() {
        Intent intent = new Intent("thumbnailservice_done");
        intent.putExtra("book_uri", sUri);
        AndroidUtils.sendBroadcastForO(this, intent);
    }

    private void scheduleNextThumbnails(String uri) {
        // A pause only stops new posts and keeps the counters, so a resume continues from the same
        // start page.
        if (sCurrentStartPage >= sNumPages) {
            // all pages handled, release the book
            cleanupForBook();
        } else if (!sIsPaused) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_FETCH_PAGES, 0, 0, uri), 500);
        }
    }

    /**
     * Progress callback from the reader engine, registered in onCreate(); at 100 percent it
     * broadcasts done with the current book URI.
     */
    @Override
    public void setThumbnailPctDone(int pct) {
        if (pct == 100) {
            broadcastWeAreDone();
        }
    }

    /**
     * Checks dirName + fileName + "_" + page + ".png" for pages start to end−1 and stops at the
     * first missing file; an empty range counts as found.
     */
    private boolean filesExist(String fileName, String dirName, int start, int end) {
        boolean found = true;
        int i;

        String temp;
        for (i = start; i < end && found; i++) {
            temp = dirName + fileName + "_" + i + ".png";
            if (!new File(temp).exists()) {
                found = false;
            }           
        }

        return found;
    }

    private int generateThumbnails(String uriString, String fileName, String dirName, int start, int end) {
        int result;
            
        // Missing names or an inverted range return 0, which the Handler treats like success and
        // moves past.
        if ((uriString == null) || (fileName == null) || (dirName == null) || (start > end)) {
            Log.d(TAG, "generateThumbnails: Invalid data - returning");
            return 0;
        }

        // Skips rendering when the whole batch is already on disk, broadcasting done if this is
        // the final batch (end equals the page count).
        if (filesExist(fileName, dirName, start, end)) {
            Log.d(TAG, "generateThumbnails: FILES EXIST - returning");
            if (end == sNumPages) {
                broadcastWeAreDone();
            }

            return 0;
        }
        File dir = new File(dirName);
        if (!dir.exists()) {
            // mkdir() creates only the last level; the base folder is made beforehand by
            // cleanupForBook() with mkdirs().
            dir.mkdir();
        }
        // Renders pages start to end into dirName at 192 by 273; a negative status ends the batch
        // chain.
        result = NookApplication.getReaderEngine().createThumbnails(uriString, fileName, dirName, 192.000000, 273.000000, start, end);
        Log.d(TAG, "generateThumbnails: status = " + result);

        return result;
    }

    private void cleanupForBook() {
        // cancel any pending thumbnail generation
        mHandler.removeMessages(MSG_FETCH_PAGES);

        // close any open document
        if (sIsBookOpen) {
            sIsBookOpen = false;
            NookApplication.getReaderEngine().cancelProcessing();
            NookApplication.getReaderEngine().closePDF();
        }

        // reset all state variables to a known state, with no document attached
        sIsPaused = false;
        sNumPages = 0;
        sCurrentStartPage = 0;
        sCurrentEndPage = 0;
        sUri = null;
        sFilename = null;
        sDirname = null;
        sPassword = null;

        // Recomputed on every cleanup so manageMediaFiles() can build the per-book folder from it.
        sThumbnailFilePath = ThumbnailUtils.getThumbnailFolderName(getApplicationContext());
        File thumbDir = new File(sThumbnailFilePath);
        if (!thumbDir.exists()) {
            thumbDir.mkdirs();
        }
    }

    private void manageMediaFiles(String uri) {
        if (uri == null) {
            Log.i(TAG, "manageMediaFiles: null uri, return");
            return;
        }

        sFilename = ThumbnailUtils.extractTargetName(uri);
        // Per-book subfolder, with the trailing separator added here so file paths can be appended
        // directly.
        sDirname = sThumbnailFilePath + sFilename + "/";
        sNumPages = 0;
        sCurrentStartPage = 0;
        sCurrentEndPage = 0;

        // Check for space
        ThumbnailUtils.checkAvailableSpace(getApplicationContext(), sFilename);

        Log.d(TAG, "manageMediaFiles: sFilename = " + sFilename + ", sDirname = " + sDirname);

        // On failure the counters stay 0 and nothing is posted, so the service idles until the
        // next intent.
        if (openBook(uri)) {
            sIsBookOpen = true;
            sNumPages = NookApplication.getReaderEngine().getNumPages();
            // A 3-page book gets a first window of 0 to 3 rather than 0 to 5.
            sCurrentEndPage = sCurrentStartPage + WORK_UNIT_SIZE;
            if (sCurrentEndPage > sNumPages) {
                sCurrentEndPage = sNumPages;
            }
            scheduleNextThumbnails(uri);
        } else {
            Log.d(TAG, "manageMediaFiles: Open PDF failed!");
        }

    }

    private boolean openBook(String uri) {
        int status = NookApplication.getReaderEngine().openPDF(uri);
        // When the first open returns -666, each non-empty stored book hash is tried in turn,
        // stopping at the first one that both sets and opens.
        if (status == -666) {
            Vector<String> hashes = ReaderUtils.getBookHashes(this);
            for (String hash : hashes) {
                if (!TextUtils.isEmpty(hash)) {
                    if (NookApplication.getReaderEngine().setHash(hash) == 0) {
                        status = NookApplication.getReaderEngine().openPDF(uri);
                        if (status == 0) {
                            break;
                        }
                    }
                }
            }
        }
        // Password fallback applies only when opening still fails and the launch intent carried a
        // password.
        if (status != 0 && !TextUtils.isEmpty(sPassword)) {
            if (NookApplication.getReaderEngine().setPassHash(null, sPassword) == 0) {
                status = NookApplication.getReaderEngine().openPDF(uri);
            }
        }

        Log.d(TAG, "openPDF: uri = " + uri + ", status = " + status);

        return status == 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Fails fast when the hosting application cannot supply the core context.
        if (!(getApplication() instanceof NookCoreContext.Getter))
            throw new IllegalArgumentException("Application should implement NookCoreContext.Getter");

        // Monochrome and hash setup run only when the process was not yet initialized; platform
        // init and the thumbnail callback are set on every creation.
        boolean isInit = ReaderApplication.testAndSetInitialized();
        if (Constants.DBG) Log.d(TAG, "onCreate: initialized? " + isInit);
        if (!isInit) {
            // re-calc monochrome
            NookApplication.getReaderEngine().setMonochrome(EpdUtils.isApplianceMode());
        }

        // init rmsdk
        NookApplication.getReaderEngine().doInitPlatform();

        // set AdobeThumbnail
        NookApplication.getReaderEngine().setThumbnailInterface(this);

        Vector<String> hashes = ReaderUtils.getBookHashes(this);
        if (!isInit) {
            // Do Set Hash(...).
            for (String hash : hashes) {
                // Stops at the first hash the engine accepts; failures are logged and the next
                // hash is tried.
                if (!TextUtils.isEmpty(hash)) {
                    int status = NookApplication.getReaderEngine().setHash(hash);
                    if (status == 0) {
                        break;
                    }
                    Log.w(TAG, "onCreate: setHash() return error: " + status);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Takes the same lock as the Handler and onHandleWork so cleanup cannot run mid-batch;
        // platform cleanup follows once the book is closed.
        synchronized (ThumbnailService.class) {
            cleanupForBook();
        }

        // This will release rmsdk resources created during onCreate();
        NookApplication.getReaderEngine().cleanupRmsdkPlatform();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        CrashTracker.leaveBreadcrumb(TAG+" onHandleWork");
        synchronized (ThumbnailService.class) {
        // Intents without an action are ignored.
        if(intent.getAction() == null) {
            return;
        } else if (intent.getAction().equals("com.bn.nook.intent.action.launch.thumbnailservice")) {
            String ean = intent.getStringExtra("com.bn.intent.extra.book.ean");
            // Clears any previous book, so a new launch starts from page 0 and recomputes the base
            // folder.
            cleanupForBook(); // start with clean slate
            sUri = intent.getStringExtra("book_uri");
            sPassword = intent.getStringExtra("book_password");
            Log.d(TAG, "onHandleIntent: LAUNCHING THUMBNAIL SERVICE: " + sUri);
            Log.d(TAG, "onHandleIntent: EAN = " + ean);
            Log.d(TAG, "onHandleIntent: Parent Thread Priority = " + Thread.currentThread().getPriority());
            // Only a non-empty URI opens a book; the lowered priority applies to this worker
            // thread, while later batches run on mHandler's thread.
            if (sUri != null && sUri.length() > 0) {
                // set to lowest priority
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                Log.d(TAG, "onHandleIntent Current Thread Priority = " + Thread.currentThread().getPriority() + " " + Thread.currentThread().getName());
                manageMediaFiles(sUri);
            }
        } else if (intent.getAction().equals("com.bn.nook.intent.action.pause.thumbnailservice")) {
            Log.d(TAG, "onHandleIntent: PAUSING THUMBNAIL SERVICE");
            sIsPaused = true;
        } else if (intent.getAction().equals("com.bn.nook.intent.action.resume.thumbnailservice")) {
            Log.d(TAG, "onHandleIntent: RESUMING THUMBNAIL SERVICE");
            sIsPaused = false;
            // Resume takes the URI from the intent; the start page and file names stay as the last
            // batch left them.
            sUri = intent.getStringExtra("book_uri");
            scheduleNextThumbnails(sUri);
        } else if (intent.getAction().equals("com.bn.nook.intent.action.cancel.thumbnailservice")) {
            Log.d(TAG, "onHandleIntent: CANCELING THUMBNAIL SERVICE");
            // Cancel drops queued batches, closes the book and resets all counters.
            cleanupForBook();
        }
        }
    }
}
