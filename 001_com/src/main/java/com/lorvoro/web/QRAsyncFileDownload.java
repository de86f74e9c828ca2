/*
 * Downloads one article file on a background thread and reports the outcome to a completion
 * callback and to a list of client callbacks. doInBackground first resolves the download URL. A
 * podcast uses the CDN URL as given; otherwise getFileUrl fetches a JSON document at the data's
 * URI and appends its link.cdn value to the CDN URL. It then streams the body into the article
 * directory and publishes percent progress. AsyncTask delivers that progress to onProgressUpdate
 * and the returned File, or null on any failure, to onPostExecute, or to onCancelled after cancel.
 */
package com.lorvoro.web;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Process;

import com.bn.nook.cloud.iface.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one download; fileSize is read and, for podcasts, overwritten inside
 * doInBackground, so the fields describe a single execution.
 */
public class QRAsyncFileDownload extends AsyncTask<QRDownloadManager.QRDownloadData, Integer, File> {
    private String articleId;
    private List<QRDownloadManager.IQRClientCallback> clientCallbackLst;
    private QRDownloadManager.IQRDownloadCompleted downloadCompletedCallback;
    /**
     * Set only after a file name is resolved, so failures before that point pass null to the
     * completion callback.
     */
    private String obfuscatedFileName;
    /**
     * Expected byte count, used as the divisor for progress percentages.
     */
    private long fileSize;
    private static String TAG = QRAsyncFileDownload.class.getSimpleName();

    public QRAsyncFileDownload (String articleId,
                                List<QRDownloadManager.IQRClientCallback> clientCallbackLst,
                                QRDownloadManager.IQRDownloadCompleted downloadCompletedCallback,
                                long fileSize) {
        this.clientCallbackLst = clientCallbackLst;
        this.downloadCompletedCallback = downloadCompletedCallback;
        this.articleId = articleId;
        this.fileSize = fileSize;
    }

    @Override
    protected File doInBackground(QRDownloadManager.QRDownloadData... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        QRDownloadManager.QRDownloadData data = params[0];
        // For non-podcast downloads the size comes from the caller and must be positive; podcast
        // sizes are taken from the response instead.
        if (!data.isPodcastDownload && fileSize <= 0)
        {
            return null;
        }
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            URL url;
            String artifactUrl = null;
            if (data.isPodcastDownload) {
                url = new URL(data.cdnUrl);
            } else {

                artifactUrl = getFileUrl(data.uri);
                if (artifactUrl == null) {
                    return null;
                }
                // Example: a CDN base B and a link value a/b.epub give B/a/b.epub.
                url = new URL(data.cdnUrl + "/" + artifactUrl);
            }
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();
            String fileName = null;
            input = connection.getInputStream();

            if (data.isPodcastDownload) {
                // getContentLength returns -1 when the server omits the length, so such podcasts
                // fail here instead of dividing by an unknown size.
                fileSize = connection.getContentLength();
                if (fileSize <= 0) {
                    return null;
                }
                fileName = articleId + ".mp3";
            } else {
                fileName = getFileName(artifactUrl);
                if (fileName == null) {
                    return null;
                }
            }
            obfuscatedFileName = data.obfuscatedFileName;
            File outputFile = new File(data.articleDir, fileName);

            output = new FileOutputStream(outputFile);

            byte data2[] = new byte[10240]; // 10KB
            double total = 0;
            int count, percent = 0, lastProgressUpdated = 0;
            while ((count = input.read(data2)) != -1) {
                total += count;
                // publishing the progress....
                percent = (int)((total*100)/fileSize);
                // Progress is published only after a rise of at least 2 points, which limits posts
                // to the UI thread; for example, percents 1,2,3,4 publish at 2 and 4.
                if (percent - lastProgressUpdated >= 2) {
                    publishProgress(percent);
                    lastProgressUpdated = percent;
                }

                output.write(data2, 0, count);

                // Cancellation is checked after each chunk is written; the partial file is
                // deleted, and AsyncTask routes the null result to onCancelled rather than
                // onPostExecute.
                if (isCancelled()) {
                    output.flush();
                    output.close();
                    outputFile.delete();
                    return null;
                }
            }
            // final progress once the whole stream has been read
            publishProgress((int)((total*100)/fileSize));
            output.flush();


            return outputFile;

        } catch (IOException e) {
            Log.e(TAG, "Error", e);
            return null;
        } finally {
            // Streams and the connection are released on every exit from the try block, including
            // the early null returns.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (IOException e) {
                Log.e(TAG, "Error", e);
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        // Runs on the UI thread and forwards only the first value, since doInBackground publishes
        // one percent per call.
        callOnProgressUpdate(clientCallbackLst, articleId, progress[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        // Null stands for every failure in doInBackground, so clients get one generic error; the
        // cause is only logged.
        if (file == null)
        {
            QRDownloadManager.FileDownloadError err = new QRDownloadManager.FileDownloadError("Error downloading QR Article");
            downloadCompletedCallback.errorDownloadingFile (articleId, obfuscatedFileName, err);
            callErrorDownloadingFile(clientCallbackLst, articleId, err);
        }
        else
        {
            downloadCompletedCallback.downloadCompleted(articleId, obfuscatedFileName, file);
            callDownloadCompleted(clientCallbackLst, articleId, obfuscatedFileName, file);
        }
    }

    //This method will return the artifacts link read from the JSON at the given URI.
    public static String getFileUrl(Uri uri) {
        // Returns null on a malformed URI, an I/O failure or unusable JSON, and doInBackground
        // then treats the download as failed.
        String fileUrl = null;
        HttpURLConnection connection = null;

        try {
            URL artifact = new URL(uri.buildUpon().toString());
            connection = (HttpURLConnection) artifact.openConnection();
            connection.setRequestMethod("GET");
            connection.connect();

            fileUrl = getFileUrl(connection.getInputStream());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Error", e);
        } catch (IOException e) {
            Log.e(TAG, "Error", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return fileUrl;
    }

    @Override
    protected void onCancelled(File file) {
        downloadCompletedCallback.downloadCancelled(articleId);
        callErrorDownloadingFile(clientCallbackLst, articleId, new QRDownloadManager.FileDownloadError("File Download Cancelled!"));
    }

    /**
     * Reads the whole body into one string before parsing, and expects an object whose link object
     * has a cdn string; a missing key raises JSONException, which is logged and yields null.
     */
    private static String getFileUrl(InputStream stream) {
        if (stream == null)
            return null;
        String fileUrl = null;
        StringBuilder builder = new StringBuilder(1024);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            // An empty body returns null before parsing; the reader is still closed in finally.
            if (builder.length() == 0)
                return null;
            JSONObject articleLink = new JSONObject(builder.toString()).getJSONObject("link");
            if (articleLink != null) {
                fileUrl = articleLink.getString("cdn");
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Error", e);
        }
        catch (JSONException e) {
            Log.e(TAG, "Error", e);
        }
        finally
        {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error", e);
                }
            }
        }

        return fileUrl;
    }

    /**
     * Accepts only URLs containing .epub and returns the text after the last separator, so
     * a/b/book.epub gives book.epub; failing either check fails the download.
     */
    private String getFileName(String fileUrl) {
        final String EPUB = ".epub";
        int index = fileUrl.lastIndexOf(EPUB);
        if (index == -1) {
            return null;
        }
        index = fileUrl.lastIndexOf(File.separatorChar);
        if (index == -1) {
            return null;
        }

        return fileUrl.substring(index + 1);
    }


    /**
     * Each callback is called in list order on the caller's thread; an exception thrown by one
     * callback stops the remaining ones.
     */
    public static void callDownloadCompleted(List<QRDownloadManager.IQRClientCallback> clientCallbackList, String entityId, String obfuscatedFileName, File file) {
        for (QRDownloadManager.IQRClientCallback callback : clientCallbackList) {
            callback.downloadCompleted(entityId, obfuscatedFileName, file);
        }
    }

    public static void callOnProgressUpdate(List<QRDownloadManager.IQRClientCallback> clientCallbackList, String entityId, Integer value) {
        for (QRDownloadManager.IQRClientCallback callback : clientCallbackList) {
            callback.onProgressUpdate(entityId, value);
        }
    }

    public static void callErrorDownloadingFile(List<QRDownloadManager.IQRClientCallback> clientCallbackList, String entityId, Exception exception) {
        for (QRDownloadManager.IQRClientCallback callback : clientCallbackList) {
            callback.errorDownloadingFile(entityId, exception);
        }
    }
}
