/*
 * Downloads a URL's body on a background executor and hands the result to main-thread callbacks,
 * with three ready-made outputs: a file on disk, a parsed JSON object, or a decoded bitmap.
 * DownloaderOutline holds the shared flow: execute() opens the connection, streams the body into
 * the stream from createOutputStream(), converts it with getResultOrThrow(), then calls
 * main_resolutionSuccess or main_resolutionException from onPostExecute. Subclasses only choose
 * the output stream and the conversion, and callers supply the two resolution callbacks by
 * subclassing further.
 */
package com.lorvoro.cloudcall;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class Downloader {

    /**
     * Formats the first bytesToCopy bytes as two-digit uppercase hex, each followed by a space, so
     * {0x7B, 0x0A} with a count of 2 gives "7B 0A ".
     */
    private static String copyBytesToHexString(byte[] buf, int bytesToCopy) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytesToCopy; i++) {
            builder.append(String.format("%02X ", buf[i]));
        }
        return builder.toString();
    }

    /**
     * {@link android.os.FileUtils#setPermissions(String, int, int, int)} is hidden
     * but we can get to it by reflection.
     */
    private static int chmod(File path, int mode) throws Exception {
        Class fileUtils = Class.forName("android.os.FileUtils");
        Method setPermissions =
                fileUtils.getMethod("setPermissions", String.class, int.class, int.class,
                        int.class);
        // setPermissions is static, so invoke gets a null receiver; the boxed Integer it returns
        // is unboxed as this method's result.
        return (Integer) setPermissions.invoke(null, path.getAbsolutePath(), mode, -1, -1);
    }

    /** Generic "Download the contents of a URL to somewhere and along the way report progress" */
    private static abstract class DownloaderOutline<T, U extends OutputStream> {
        private URL url;
        protected String tag;
        /**
         * Both timeouts are in milliseconds and are set to 5000 in the constructor; nothing shown
         * changes them.
         */
        private int connectionTimeout;
        private int dataTimeout;

        // for communication from background to main thread
        private Exception exception;
        /**
         * Written in doInBackground and read in onPostExecute; a non-null exception wins over any
         * result, so a null result with no exception still counts as success.
         */
        private T successfulResultOrNull;

        public DownloaderOutline(String tag, URL url) {
            this.tag = tag;
            this.url = url;
            connectionTimeout = 5000;
            dataTimeout = 5000;
        }

        /** Creates the output stream where data will go to */
        protected abstract U createOutputStream() throws IOException;

        /**
         * Transforms the successfully downloaded content in the U into whatever type is
         * desired. Can throw an exception for failure, an exception will be passed to the
         * main_resolutionException() method
         */
        protected abstract T getResultOrThrow(U cookedContent) throws Exception;

        /** Called (on the main thread) when successful. */
        protected abstract void main_resolutionSuccess(T result);

        /** Called (on the main thread) when failed */
        protected abstract void main_resolutionException(Exception e);

        public void execute() {
            // The task itself returns nothing; the outcome travels through the exception and
            // successfulResultOrNull fields.
            AsyncTask<Object, Object, Object> read = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... params) {
                    HttpURLConnection con = null;
                    BufferedInputStream in = null;
                    U out = null;
                    try {
                        Log.d(tag, "Downloading file from "+url);
                        con = (HttpURLConnection) url.openConnection();
                        // Caching is turned off so each download fetches the content from the
                        // server again.
                        con.setUseCaches(false);
                        con.setConnectTimeout(connectionTimeout);
                        con.setReadTimeout(dataTimeout);
                        con.connect();
                        in = new BufferedInputStream(con.getInputStream());
                        // getContentLength gives -1 when the size is unknown, which turns off
                        // progress reporting in the loop below.
                        long length = con.getContentLength();
                        Log.d(tag, String.format("length of entity: %s bytes", length));
                        out = createOutputStream();
                        byte data[] = new byte[1024 * 64];
                        long total = 0;
                        int count;
                        while ((count = in.read(data)) != -1) {
                            // On the first chunk only, logs its first four bytes as hex and as
                            // characters to help tell what kind of body arrived.
                            if (total == 0) {
                                // just being paranoid
                                String firstFewBytesHex = copyBytesToHexString(data, 4);
                                Log.d(tag, "First few bytes as hex");
                                Log.d(tag, firstFewBytesHex);
                                Log.d(tag, "First few bytes as chars");
                                Log.d(tag, new String(data, 0, 4));

                            }
                            total += count;
                            if (length != -1) {
                                // Multiplying in long before dividing keeps large bodies from
                                // overflowing: 32768 bytes received out of 131072 gives 25.
                                int progress = (int) ((total * 100) / length);
                                publishProgress(progress);
                            }
                            out.write(data, 0, count);
                        }
                        // The whole body is written before getResultOrThrow runs, so subclasses
                        // see the complete content; the output stream is only closed later in
                        // finally.
                        out.flush();
                        in.close();
                        con.disconnect();
                        successfulResultOrNull = getResultOrThrow(out);
                    } catch (Exception e) {
                        Log.d(tag, "Error downloading from url " + url + ":" + e.getMessage());
                        exception = e;
                    } finally {
                        // Closes whatever was opened, even after the explicit close above; errors
                        // here are dropped so they cannot replace the stored outcome.
                        try {
                            if (out != null)
                                out.close();
                            if (in != null)
                                in.close();
                            if (con != null)
                                con.disconnect();
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                    return null;
                }

                // Runs on the main thread after doInBackground and calls exactly one of the two
                // resolution callbacks.
                protected void onPostExecute(Object result) {
                    if (exception != null)
                        main_resolutionException(exception);
                    else
                        main_resolutionSuccess(successfulResultOrNull);
                };
            };
            // Runs on the executor returned by getDataExecutor rather than through plain
            // execute().
            read.executeOnExecutor(NookApplication.getDataExecutor());
        }

    }

    /**
     * Download to an output stream. Tries to avoid filling an equal amount of memory
     * if it ends up being a large file
     */
    static public abstract class ToFile extends DownloaderOutline<File, FileOutputStream> {
        /**
         * Target file; its parent directories are created when the output stream is opened.
         */
        private File fileOutput;

        protected ToFile(String tag, URL url, File fileOutput) {
            super(tag, url);
            this.fileOutput = fileOutput;
        }

        @Override
        protected FileOutputStream createOutputStream() throws IOException {
            // Creates any missing parent directories so the FileOutputStream can open the path.
            fileOutput.getParentFile().mkdirs();
            return new FileOutputStream( fileOutput);
        }

        @Override
        protected File getResultOrThrow(FileOutputStream cookedContent) throws Exception {
            // Sets mode 0644 (owner read-write, group and others read) on the finished file; this
            // runs before the stream is closed in finally, and a failure here reports the whole
            // download as failed.
            chmod(fileOutput, 0644);
            return fileOutput;
        }
    };

    /** Parses a JSONObject as a response */
    static public abstract class ToJson extends DownloaderOutline<JSONObject, ByteArrayOutputStream> {

        protected ToJson(String tag, URL url) {
            super(tag, url);
        }

        @Override
        protected ByteArrayOutputStream createOutputStream() throws IOException {
            return new ByteArrayOutputStream();
        }

        @Override
        protected JSONObject getResultOrThrow(ByteArrayOutputStream cookedContent)
                throws Exception {
            // Decodes the whole buffered body as UTF-8 text and parses it; malformed JSON throws
            // and reaches main_resolutionException.
            byte[] bytes = cookedContent.toByteArray();
            JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
            Log.d(tag, "Reading into json object success");
            return json;
        }

    }

    /**
     * Buffers the body in memory and decodes it into a Bitmap.
     */
    static public abstract class ToBitmap extends
            DownloaderOutline<Bitmap, ByteArrayOutputStream> {

        protected ToBitmap(String tag, URL url) {
            super(tag, url);
        }

        @Override
        protected ByteArrayOutputStream createOutputStream() throws IOException {
            return new ByteArrayOutputStream();
        }

        @Override
        protected Bitmap getResultOrThrow(ByteArrayOutputStream cookedContent)
                throws Exception {
            byte[] bytes = cookedContent.toByteArray();
            // decodeByteArray returns null rather than throwing on undecodable data, so the null
            // is turned into an exception to reach the failure callback.
            Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bm == null)
                throw new RuntimeException("decode failure (probably not an image file)");
            Log.d(tag, "Reading into bitmap object success");
            return bm;
        }
    }
}
