/*
 * Downloads quick-read articles and podcasts into a private app directory, serves them from there,
 * and opens them in the reader. downloadFile first checks a name mapping kept in shared
 * preferences and the file on disk; if the item is missing, it frees space and queues a
 * QRAsyncFileDownload task. At most MAX_ASYNC_TASK_COUNT tasks run at once. Each task reports back
 * through downloadCompletedCallback, which records the stored file name, lowers the running count
 * and starts the next queued task. Client listeners in callbackLst get the completed, error and
 * progress events. Cleanup methods delete files and remove their mappings so the two stay in step.
 */
package com.lorvoro.web;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Formatter;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.NookProperties;
import com.lorvoro.app.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class QRDownloadManager {
    /**
     * Upper bound checked in startNextAsyncTask; any further requests wait in
     * pendingAsyncTaskList.
     */
    public static int MAX_ASYNC_TASK_COUNT = 2;
    /**
     * 150 MiB, which is 157,286,400 bytes: the most that prepareSpaceForFileDownload lets the
     * article directory hold before it evicts old files.
     */
    public static long QR_ARTICLE_DIR_MAX_SIZE = 150 * 1024 * 1024;
    private static final String TAG = QRDownloadManager.class.getSimpleName();
    private static QRDownloadManager singletonInstance;
    /**
     * While true, getQRArticleDir always picks the private internal "qr-articles" directory and
     * never checks external storage.
     */
    private static boolean USE_INTERNAL_STORAGE = true;
    /**
     * Orders files oldest-modified first, so deleteOldFiles evicts the oldest files first; it
     * returns the sign of the difference rather than casting the long.
     */
    public static Comparator<File> LAST_MODIFIED_COMPARATOR = new Comparator<File>() {

        @Override
        public int compare(File file1, File file2) {
            long diff = file1.lastModified() - file2.lastModified();
            if (diff == 0) {
                return 0;
            } else if (diff < 0) {
                return -1;
            }
            return 1;
        }
    };

    // Observable pattern: for dispatching AsyncTask events.
    private List<IQRClientCallback> callbackLst = new ArrayList<IQRClientCallback>(5);
    /**
     * Context used for preferences, directories, strings and starting activities; getInstance
     * supplies the application context.
     */
    private Context context;

    //Cache for pending async tasks that are queued.
    private List<QRAsyncTaskData> pendingAsyncTaskList = new ArrayList<QRAsyncTaskData>(10);
    //Keep track of number of running async tasks
    private int runningAsyncTaskCount = 0;

    //Callback from QRAsyncFileDownload to this class for dispatching messages
    private IQRDownloadCompleted downloadCompletedCallback = new IQRDownloadCompleted() {

        @Override
        public void downloadCompleted(String reqId, String fileName, File file) {
            setEpubFileName(fileName, file.getName());
            // Each finished, failed or cancelled task must free its slot, or the queue would stall
            // once the limit is reached.
            runningAsyncTaskCount--;
            startNextAsyncTask();
        }

        @Override
        public void errorDownloadingFile(String reqId, String fileName, Exception e) {
            runningAsyncTaskCount--;
            startNextAsyncTask();
        }

        @Override
        public void downloadCancelled(String reqId) {
            runningAsyncTaskCount--;
            startNextAsyncTask();
        }
    };

    protected QRDownloadManager(Context context) {
        this.context = context;
    }

    /**
     * Lazily creates the one shared instance, so every caller shares the queue, running count and
     * listener list.
     */
    public static QRDownloadManager getInstance() {
        if (singletonInstance == null) {
            singletonInstance = new QRDownloadManager(NookApplication.getContext());
        }
        return singletonInstance;
    }

    /**
     * Reports through callbackLst: missing names and any exception become an error callback, and
     * an item already on disk completes at once without a task. cdnUrl ending in ".mp3" marks a
     * podcast, which skips the size check on disk and the space preparation.
     */
    public void downloadFile(final String reqId, final String cdnUrl, String obfuscatedFileName, long fileSize) {
        try {
            if (obfuscatedFileName == null) {
                QRAsyncFileDownload
                        .callErrorDownloadingFile(
                                callbackLst,
                                reqId,
                                new IllegalArgumentException(context
                                        .getString(R.string.error_qr_null_download_params)));
            } else {
                String epubFileName = getEpubFileName(obfuscatedFileName);
                if (epubFileName != null) {
                    // Only a cached file whose size matches fileSize counts (podcasts need only
                    // exist), so a partial or changed file is downloaded again.
                    File file = getFile(epubFileName, fileSize, isPodcastUrl(cdnUrl));
                    if (file != null) { //If the article exists then no need to spawn a new task to download. 
                        QRAsyncFileDownload.callDownloadCompleted(callbackLst, reqId, obfuscatedFileName, file);
                        return;
                    }
                }

                File qrArticleDir = getQRArticleDir(context);

                //Skip space allocation for podcasts
                if ((!isPodcastUrl(cdnUrl))
                        && (false == prepareSpaceForFileDownload(qrArticleDir, fileSize))) {
                    // Raised when even evicting old files cannot make room for fileSize bytes.
                    QRAsyncFileDownload.callErrorDownloadingFile(
                            callbackLst,
                            reqId,
                            new OutOfStorageSpace(context
                                    .getString(R.string.error_qr_not_enoughspace, obfuscatedFileName)));
                } else {
                    QRDownloadData qrDownloadDataObj = new QRDownloadData();
                    qrDownloadDataObj.uri = Uri.parse(getSmaServerUrl(context) + obfuscatedFileName);
                    qrDownloadDataObj.cdnUrl = cdnUrl;
                    qrDownloadDataObj.articleDir = qrArticleDir;
                    qrDownloadDataObj.obfuscatedFileName = obfuscatedFileName;
                    if (isPodcastUrl(cdnUrl)) {
                        qrDownloadDataObj.isPodcastDownload = true;
                    }

                    QRAsyncFileDownload qrAsyncFileDownloadObj = new QRAsyncFileDownload(reqId, callbackLst,
                            downloadCompletedCallback, fileSize);

                    QRAsyncTaskData qrAsyncTaskData = new QRAsyncTaskData();
                    qrAsyncTaskData.qrDownloadDataObj = qrDownloadDataObj;
                    qrAsyncTaskData.qrAsyncFileDownloadObj = qrAsyncFileDownloadObj;

                    // Queued first and then started if a slot is free; otherwise it waits until a
                    // running task reports back.
                    pendingAsyncTaskList.add(qrAsyncTaskData);
                    startNextAsyncTask();
                }
            }

        } catch (Exception e) {
            QRAsyncFileDownload.callErrorDownloadingFile(callbackLst, reqId, e);
        }
    }

    public boolean isQRFileDownloaded(String obfuscatedFileName, long fileSize) {
        String epubFileName = getEpubFileName(obfuscatedFileName);
        // A fileSize of 0 is treated as a podcast, so only existence is checked; any other size
        // must match the stored file's length.
        File file = getFile(epubFileName, fileSize, fileSize == 0);
        if (file != null) {
            return true;
        }
        return false;
    }

    public String getEpubFileName(String obfuscatedFileName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("obfuscatedFileNameSharedPreference",
                Context.MODE_PRIVATE);
        if (sharedPreferences.contains(obfuscatedFileName)) {
            return sharedPreferences.getString(obfuscatedFileName, null);
        }
        return null;
    }

    /**
     * Returns null for a null name, a missing file, a length mismatch on a non-podcast, or any
     * exception while resolving the directory.
     */
    public File getFile(String epubFileName, long fileSize, boolean isPodcast) {
        if (epubFileName == null) {
            return null;
        }

        File ret = null;

        try {
            File qrArticleDir = getQRArticleDir(context);

            File file = new File(qrArticleDir, epubFileName);
            if (isPodcast) {
                if (file.exists()) {
                    ret = file;
                }
            } else {
                if ((file.exists()) && (fileSize == file.length())) {
                    ret = file;
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Errror", e); //$NON-NLS-1$
        }

        return ret;

    }

    /**
     * Existence-only lookup with no size check, used when the caller already knows the stored file
     * name.
     */
    public File getFile(String epubFileName) {
        if (epubFileName == null) {
            return null;
        }

        File ret = null;

        try {
            File qrArticleDir = getQRArticleDir(context);

            File file = new File(qrArticleDir, epubFileName);
            if (file.exists()) {
                ret = file;
            }

        } catch (Exception e) {
            Log.e(TAG, "Errror", e); //$NON-NLS-1$
        }

        return ret;

    }

    /**
     * Returns true only if every file was deleted (an empty directory gives true); any exception
     * gives false. Mappings are removed only for files that were actually deleted.
     */
    public boolean clear() {
        boolean ret = false;
        try {
            //Delete all files in the directory
            File qrArticleDir = getQRArticleDir(context);
            boolean allDeleted = true;
            for (File file : qrArticleDir.listFiles()) {
                String fileName = file.getName();
                boolean deleteFile = file.delete();
                allDeleted = (allDeleted && deleteFile);
                if (deleteFile) {
                    removeEpubFileName(fileName, context);
                }
            }
            ret = allDeleted;
        } catch (Exception e) {
            Log.e(TAG, "Errror", e); //$NON-NLS-1$
        }
        return ret;
    }

    public void launchReaderForQRArticle(String reqId, String obfuscatedFileName,
                                         String ean, long fileSize, boolean podcastDownloadCancelled) {
        String epubFileName = getEpubFileName(obfuscatedFileName);

        // Always checks the size, even for podcast names, so a file whose length differs from
        // fileSize is not opened.
        File file = getFile(epubFileName, fileSize, false);

        if ((file != null) && (!podcastDownloadCancelled)) {//If there is a file associated with the epub  ID and
            //the podcast download was not cancelled, then launch reader. 
            sendLaunchIntent(file, ean);
        }
    }

    public void launchReaderForQRArticle(String epubFileName, String ean) {
        File file = getFile(epubFileName);

        if (file == null) {
            return;
        }
        sendLaunchIntent(file, ean);
    }

    /**
     * Opens the file in the reader activity in quick-read mode, passing the article's ean and an
     * empty extra-paths array; NEW_TASK is needed because the context may not be an activity.
     */
    private void sendLaunchIntent(File file, String ean) {
        //File provided and bring up reader.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(ReaderUtils.readerPackageName, "com.bn.nook.drpreader.DRPReaderActivity"); //$NON-NLS-1$
        intent.setDataAndType(Uri.fromFile(file), "application/drp"); //$NON-NLS-1$

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("drp_quick_read_mode", true);
        intent.putExtra("drp_qr_article_ean", ean);
        intent.putExtra("drp_qr_article_paths", new String[0]);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * A device property overrides the built-in default server address.
     */
    public static String getSmaServerUrl(Context context) {
        String url;

        url = NookProperties.getPropertyOrNull(context, "com.bn.device.qr.sma_server"); //$NON-NLS-1$

        if (url == null) {
            url = "https://sma.reader.example/quickreads/link_translate?ref="; //$NON-NLS-1$
        }

        return url;
    }

    /**
     * Same property-or-default lookup as getSmaServerUrl, for the article share address.
     */
    public static String getShareServerUrl(Context context) {
        String url;

        url = NookProperties.getPropertyOrNull(context, "com.bn.device.qr.readouts"); //$NON-NLS-1$
        if (url == null) {
            url = "https://www.bookstore.example/readouts/article/"; //$NON-NLS-1$
        }

        return url;
    }

    /**
     * Returns 0 when the directory cannot be read.
     */
    public static long getDirSize(Context context) {
        long ret = 0;
        try {
            File qrArticleDir = getQRArticleDir(context);
            ret = getDirSize(qrArticleDir);
        } catch (Exception e) {
            Log.e(TAG, "Errror", e); //$NON-NLS-1$
        }
        return ret;
    }

    /**
     * The number of quick read articles kept on the device.
     */
    public static int getArticleCount(Context context) {
        // Counts regular files only; if listing fails partway, the count reached so far is
        // returned.
        int count = 0;
        try {
            for (File file : getQRArticleDir(context).listFiles()) {
                if (file.isFile()) {
                    count++;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Errror", e); //$NON-NLS-1$
        }
        return count;
    }

    /**
     * Listeners added here receive every event of every download, whatever their request id.
     */
    public void addClientCallback(IQRClientCallback callback) {
        callbackLst.add(callback);
    }

    public void removeClientCallback(IQRClientCallback callback) {
        callbackLst.remove(callback);
    }

    /**
     * Keeps the directory under both the 150 MiB cap and half the free space, evicting if needed,
     * then confirms the file still fits. Example: 100 MB used plus a 60 MB file gives 160 MB,
     * which is over the cap, so deleteOldFiles must free at least 60 MB.
     */
    private boolean prepareSpaceForFileDownload(File qrArticleDir, long fileSize) {
        boolean ret = true;

        long usedSize = getDirSize(qrArticleDir);
        long availableSize = qrArticleDir.getFreeSpace();

        if (((usedSize + fileSize) <= QR_ARTICLE_DIR_MAX_SIZE)
                && (((usedSize + fileSize) <= (availableSize / 2)))) {
            ret = true;
        } else {
            ret = deleteOldFiles(qrArticleDir, fileSize);
        }

        // Do a final check of available space
        if (ret) {
            // Eviction only counts freed bytes, so the real free space on the volume is checked
            // again here.
            ret = fileSize <= qrArticleDir.getFreeSpace();
        }

        return ret;
    }

    /**
     * Deletes oldest files until the freed total reaches fileSize. Example: with files of 20, 30
     * and 40 MB and a need of 45 MB, it deletes 20 and 30 (50 freed), stops before the 40, and
     * returns true.
     */
    private boolean deleteOldFiles(File qrArticleDir, long fileSize) {
        long sizeOfFilesDeleted = 0;

        // Sort files by Last Modified
        File[] files = qrArticleDir.listFiles();
        Arrays.sort(files, LAST_MODIFIED_COMPARATOR);

        boolean ret = false;

        for (File file : files) {
            if (fileSize <= sizeOfFilesDeleted) {
                ret = true;
                break;
            } else { // continue deleting old files
                sizeOfFilesDeleted = sizeOfFilesDeleted + file.length();
                String fileName = file.getName();
                file.delete();
                removeEpubFileName(fileName, context);
            }
        }
        // Covers the case where the last file deleted reaches the target: the loop then ends
        // without the break that sets ret.
        return ret || (fileSize <= sizeOfFilesDeleted);
    }

    /**
     * Adds up the lengths of direct child files only; subdirectories are not counted.
     */
    private static long getDirSize(File dir) {
        long size = 0;
        for (File file : dir.listFiles()) {
            if (file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    private static File getQRArticleDir(Context context) {
        File file = null;

        if (USE_INTERNAL_STORAGE || ((isExternalStorageWritable())
                && (isExternalStorageReadable()))) {
            if (USE_INTERNAL_STORAGE) {
                file = context.getDir("qr-articles", Context.MODE_PRIVATE);
            } else {
                file = context
                        .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/qr-articles");
            }
            // Make sure the directory exists.
            if (!file.mkdirs()) {
                Log.e(TAG, "Directory not created"); //$NON-NLS-1$
            }
        }
        return file;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    private static void removeEpubFileName(String fileName, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("obfuscatedFileNameSharedPreference",
                Context.MODE_PRIVATE);
        Map<String, ?> sharedPreferenceMap = sharedPreferences.getAll();
        for (String key : sharedPreferenceMap.keySet()) {
            Object value = sharedPreferenceMap.get(key);
            if (value.equals(fileName)) {

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove(key);
                editor.commit();
            }
        }
    }

    private void setEpubFileName(String obfuscatedFileName, String epubFileName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("obfuscatedFileNameSharedPreference",
                Context.MODE_PRIVATE);
        if (!sharedPreferences.contains(obfuscatedFileName)) //don't override already existing value.
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(obfuscatedFileName, epubFileName);
            editor.commit();
        }
    }

    /**
     * Starts queued tasks in first-in first-out order. Using the thread-pool executor lets up to
     * MAX_ASYNC_TASK_COUNT tasks run in parallel instead of one after another.
     */
    private void startNextAsyncTask() {
        //Keep track of how many running tasks are there and don't exceed the limit. Otherwise,
        //start the next task and keep track of the count.
        if ((runningAsyncTaskCount < MAX_ASYNC_TASK_COUNT) && (pendingAsyncTaskList.size() > 0)) {
            // The count is raised before the task starts and lowered only in
            // downloadCompletedCallback.
            runningAsyncTaskCount++;
            QRAsyncTaskData qrAsyncTaskDataObj = pendingAsyncTaskList.remove(0);

            qrAsyncTaskDataObj.qrAsyncFileDownloadObj.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new QRDownloadData[]{qrAsyncTaskDataObj.qrDownloadDataObj});
        }
    }

    /**
     * The message shows the current directory size; OK clears through the singleton, not through
     * this instance.
     */
    public void showWarningDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Set the dialog title
        builder.setTitle(R.string.clear_qr_article_title)
                // Set the dialog message
                .setMessage(context.getString(R.string.clear_qr_articles_message,
                        Formatter.formatFileSize(context, QRDownloadManager.getDirSize(context))))
                .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    dialog.dismiss();
                });
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
            dialog.dismiss();
            QRDownloadManager.getInstance().clear();
        });
        AlertDialog confirmDialog = builder.create();
        confirmDialog.show();
    }

    public void deletePodcast(String obfuscatedFileName) {
        try {
            File qrArticleDir = getQRArticleDir(context);
            String fileName = obfuscatedFileName + ".mp3";
            File file = new File(qrArticleDir, fileName);
            file.delete();
            removeEpubFileName(fileName, context);
        } catch (Exception e) {
            Log.e(TAG, "Error deleting podcast", e);
        }
    }

    /**
     * Internal channel from each download task back to this manager, which uses it to free the
     * slot and record the name mapping.
     */
    public interface IQRDownloadCompleted {
        void downloadCompleted(String reqId, String obfuscatedFileName, File file);

        void errorDownloadingFile(String reqId, String obfuscatedFileName, Exception e);

        void downloadCancelled(String reqId);
    }

    /**
     * Events passed on to outside listeners registered with addClientCallback.
     */
    public interface IQRClientCallback {
        void downloadCompleted(String reqId, String obfuscatedFileName, File file);

        void errorDownloadingFile(String reqId, Exception e);

        void onProgressUpdate(String reqId, Integer progress);

    }

    /**
     * Parameters handed to each download task when it executes.
     */
    public static class QRDownloadData {
        public String cdnUrl;
        public Uri uri;
        public File articleDir;
        public String obfuscatedFileName;
        public boolean isPodcastDownload;
    }

    /**
     * Pairs a task that has not started yet with the parameters it will run on.
     */
    private static class QRAsyncTaskData {
        public QRDownloadData qrDownloadDataObj;
        public QRAsyncFileDownload qrAsyncFileDownloadObj;
    }

    public static class FileDownloadError extends Exception {
        public FileDownloadError(String msg) {
            super(msg);
        }
    }

    /**
     * Delivered through the error callback when prepareSpaceForFileDownload fails.
     */
    public static class OutOfStorageSpace extends Exception {
        public OutOfStorageSpace(String msg) {
            super(msg);
        }
    }

    /**
     * A podcast is identified only by the ".mp3" suffix; a null cdnUrl throws, which downloadFile
     * reports as a download error.
     */
    private boolean isPodcastUrl(String cdnUrl) {
        if (cdnUrl.endsWith(".mp3")) //$NON-NLS-1$
        {
            return true;
        } else {
            return false;
        }
    }
}
