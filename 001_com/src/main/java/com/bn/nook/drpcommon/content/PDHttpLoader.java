package com.bn.nook.drpcommon.content;

import android.os.AsyncTask;

import com.bn.nook.cloud.iface.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads files named relative to rootUrl into a local directory keyed by the root URL. A file
 * that already exists locally is never fetched again.
 */
public class PDHttpLoader {
    private String innerBaseDir;
    private String rootUrl;

    static private String innerRoot = "/mnt/sdcard/PD_test/";

    public class HttpTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... filenames) {
            // filenames[0] is appended as given to both the local directory and the URL, so it may
            // contain subdirectories.
            String innerFilenmae = innerBaseDir+filenames[0];
            File file = new File(innerFilenmae);
            // Any existing file counts as loaded, whatever its size or contents, and the server is
            // not contacted.
            if(file.exists())
                return true;

            InputStream is = null;
            HttpURLConnection urlConnection = null;
            try {
                String urlStr = rootUrl+filenames[0];
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.connect();
                // Only HTTP 200 counts as success; every other status returns false without
                // creating a file.
                if (urlConnection.getResponseCode() != 200) {
                    urlConnection.disconnect();
                    return false;
                }

                // getContentLength() is -1 when the server does not send a length.
                Log.e("PDHttpLoader", "file:"+filenames[0]+" got from server: "+urlConnection.getContentLength()+" bytes");
                is = urlConnection.getInputStream();
            } catch (Exception e1) {
                Log.w("PDHttpLoader", "cant get resource:"+rootUrl+filenames[0]+" got :"+e1.getMessage());
                Log.w("PDHttpLoader", "Printing stacktrace.............:");
                e1.printStackTrace();
                Log.w("PDHttpLoader", "End of stacktrace................");
                return false;
            }
            try {
                if(is == null)     {
                    if(urlConnection != null)
                        urlConnection.disconnect();
                    return false;
                }

                // Creates the subdirectories that the relative name may need below innerBaseDir.
                file.getParentFile().mkdirs();

                // copyFiles closes both streams itself, including when it fails.
                copyFiles(is, new FileOutputStream(file));
                is.close();
                urlConnection.disconnect();
                return true;
            } catch (Exception e) {
                Log.i("PDHttpLoader", "can't copy file "+filenames[0]+" to "+innerBaseDir);
                Log.w("PDHttpLoader", "Printing stacktrace.............:");
                e.printStackTrace();
                Log.w("PDHttpLoader", "End of stacktrace................");
                file.delete();
                try {
                    is.close();
                } catch (IOException ignored) {
                }
                urlConnection.disconnect();
            }

            return false;
        }

    }

    public PDHttpLoader(String root) {
        rootUrl = root;
        // Each root gets its own directory, "/mnt/sdcard/PD_test/" + root.hashCode() + "/". The
        // hash can be negative, which puts a leading '-' in the name, and two roots with equal
        // hashes share one directory.
        innerBaseDir = innerRoot+root.hashCode()+"/";
        File file = new File(innerBaseDir);
        // Fails at construction if the path exists but is a plain file.
        if(!file.exists())
            file.mkdirs();
        else if(!file.isDirectory())
            throw new RuntimeException(innerBaseDir + "exists , but not directory");
    }

    public String getBaseDir() {
        return innerBaseDir;
    }

    public boolean loadFile(String file) {
        boolean res = false;
        try {
            // get() blocks the calling thread until the download finishes. An interrupt or
            // execution failure is logged and gives false.
            res = new HttpTask().execute(file).get().booleanValue();
        }catch (Exception e) {
            Log.i("PDHttpLoader", "exception in HttpTask on "+file);
            Log.w("PDHttpLoader", "Printing stacktrace.............:");
            e.printStackTrace();
            Log.w("PDHttpLoader", "End of stacktrace................");
        }

        return res;
    }
    /**
     * Copies until end of stream and always closes both streams, so callers must not use them
     * afterwards.
     */
    private static void copyFiles(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        try {
            byte[] buffer = new byte[1024];

            for (int count = 0; (count = inputStream.read(buffer)) > 0; ) {

                outputStream.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }
}
