package download;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.util.IOUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the remote manifests (JSON documents) and content archives (files) of the remote
 * configuration on a thread of their own, and hands the result or the failure to the task.
 */
public final class RemoteDownloader {
    private static final int TIMEOUT_MILLIS = 30000;

    private RemoteDownloader() {
    }

    /**
     * The body of url; any answer other than 200 is an IOException.
     */
    static InputStream open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return connection.getInputStream();
    }

    /**
     * A JSON document: startFetch reads it and calls onJsonDownloaded with it, or onFetchFailed when
     * it cannot be read or is no JSON object.
     */
    public abstract static class JsonDownloadTask {
        private final String mTag;
        private final URL mUrl;

        public JsonDownloadTask(String tag, URL url) {
            mTag = tag;
            mUrl = url;
        }

        public void startFetch() {
            new Thread(() -> {
                JSONObject json;
                try (InputStream in = open(mUrl)) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    IOUtils.copy(in, body);
                    json = new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Log.d(mTag, "fetch " + mUrl + " failed: " + e);
                    onFetchFailed(e);
                    return;
                }
                onJsonDownloaded(json);
            }, mTag).start();
        }

        public abstract void onFetchFailed(Exception e);

        public abstract void onJsonDownloaded(JSONObject json);
    }

    /**
     * A file: startDownload writes it to the task's file, replacing what was there, and calls
     * onFileDownloaded, or onDownloadFailed after deleting a partial file.
     */
    public abstract static class FileDownloadTask {
        private final String mTag;
        private final URL mUrl;
        private final File mFile;

        public FileDownloadTask(String tag, URL url, File file) {
            mTag = tag;
            mUrl = url;
            mFile = file;
        }

        public void startDownload() {
            new Thread(() -> {
                File parent = mFile.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = open(mUrl); OutputStream out = new FileOutputStream(mFile)) {
                    IOUtils.copy(in, out);
                } catch (Exception e) {
                    Log.d(mTag, "download " + mUrl + " failed: " + e);
                    mFile.delete();
                    onDownloadFailed(e);
                    return;
                }
                onFileDownloaded(mFile);
            }, mTag).start();
        }

        public abstract void onDownloadFailed(Exception e);

        public abstract void onFileDownloaded(File file);
    }
}
