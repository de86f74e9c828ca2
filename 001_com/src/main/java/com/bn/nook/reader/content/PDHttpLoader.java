package com.bn.nook.reader.content;

import android.os.AsyncTask;

import com.bn.nook.cloud.iface.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PDHttpLoader {

    /**
     * Joined with each resource path by plain concatenation, so it must already end with any
     * needed separator.
     */
    private String rootUrl; // where to go with http-request
    private String innerBaseDir; // where to put files on local storage
    private static String innerRoot = "/mnt/sdcard/PD_test/";

    public PDHttpLoader(String url) {
        rootUrl = url;
        // The folder name comes from the URL's hash code and can be negative, for example
        // "-1234/". Different URLs with equal hash codes share one folder.
        innerBaseDir = innerRoot + rootUrl.hashCode() + "/";
        File f = new File(innerBaseDir);
        if (!f.exists()) {
            f.mkdirs();
        } else {
            if (!f.isDirectory()) {
                // A non-directory already at that path makes construction fail with an unchecked
                // exception.
                throw new RuntimeException(innerBaseDir + "exists , but not directory");
            }
        }
    }

    public String getBaseDir() {
        return innerBaseDir;
    }

    /**
     * Blocks the calling thread until the background task finishes. Any exception, including
     * interruption or a task failure, is logged and gives false.
     */
    public boolean loadFile(String file) {
        boolean res = false;
        try {
            AsyncTask<String, Void, Boolean> task = new HttpTask().execute(file);
            res = task.get();
        } catch (Exception e) {
            Log.i("PDHttpLoader", "exception in HttpTask on " + file);
            Log.w("PDHttpLoader","Printing stacktrace.............:");
            e.printStackTrace();
            Log.w("PDHttpLoader","End of stacktrace................");
        }
        return res;
    }

    public class HttpTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... resourcePaths) {
            Boolean ret = false;

            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;

            String localPath = innerBaseDir + resourcePaths[0];
            File file = new File(localPath);
            // Rejects paths that resolve outside the cache folder, such as "../other/x", before
            // any file or network access.
            if (!isInsideBaseDir(file)) {
                Log.w("PDHttpLoader", "resource path outside of " + innerBaseDir + ": " + resourcePaths[0]);
                return ret;
            }
            // A file that is already cached counts as loaded, without any network request.
            if (file.exists()) {
                return true;
            }

            try {
                String urlPath = rootUrl + resourcePaths[0];
                URL url = new URL(urlPath);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();

                // Only status 200 counts; any other status, redirects included, gives false.
                if (urlConnection.getResponseCode() != 200) {
                    urlConnection.disconnect();
                    return ret;
                }
                Log.e("PDHttpLoader",
                        "file:" + resourcePaths[0] + " got from server: " + urlConnection.getContentLength()
                                + " bytes");
                inputStream = urlConnection.getInputStream();
            } catch (Exception exc) {
                Log.w("PDHttpLoader", "cant get resource:" + rootUrl + resourcePaths[0] + " got :" + exc.getMessage());
                Log.w("PDHttpLoader", "Printing stacktrace.............:");
                exc.printStackTrace();
                Log.w("PDHttpLoader", "End of stacktrace................");
                return ret;
            } 

            try {
                if (inputStream == null) {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    return ret;
                }
                // else - save
                File f = file.getParentFile();
                // Creates any subfolders that the resource path needs before the file is written.
                f.mkdirs();
                OutputStream os = new FileOutputStream(file);
                copyFiles(inputStream, os);
                inputStream.close();
                urlConnection.disconnect();
            } catch (Exception exc) {
                Log.i("PDHttpLoader", "can't copy file " + resourcePaths[0] + " to " + innerBaseDir);
                Log.w("PDHttpLoader","Printing stacktrace.............:");
                exc.printStackTrace();
                Log.w("PDHttpLoader","End of stacktrace................");
                // A file left partly written is deleted, so the exists check above won't later
                // treat it as cached.
                file.delete();
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
                urlConnection.disconnect();
                return ret;
            }

            return true;
        }
    }

    private boolean isInsideBaseDir(File file) {
        try {
            // The separator is appended so that a sibling folder sharing the prefix does not
            // match. For example, base "/x/42/" does not accept "/x/421/a".
            String base = new File(innerBaseDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyFiles(InputStream inStream, OutputStream outStream) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int n;
            // Copies in 1 KB chunks until read returns -1 (or 0).
            while ((n = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, n);
            }
        } finally { // очистка
            inStream.close();
            outStream.close();
        }
    }
}
