package com.bn.nook.downloads.provider;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.LaunchUtils;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the download engine: the network check, the name and place of a downloaded file, and
 * the size of a title reported to the library.
 */
class Helpers {
    private static final String TAG = "NookDownloadManager";

    /** The jitter added to a server's Retry-After. */
    static final Random sRandom = new Random(System.currentTimeMillis());

    private static final Pattern CONTENT_DISPOSITION_FILENAME =
            Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    private Helpers() {
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The file that a download is written to: in the folder of its destination (and relative path),
     * named after the hint, else the server's Content-Disposition or Content-Location, else the last
     * segment of the URL, else the title (the ean with its extension). With checkSpace the storage
     * must hold contentLength bytes more; unless replace is set, an existing file of that name gets
     * a numbered name beside it.
     */
    static String generateSaveFile(String url, String hint, String contentDisposition, String contentLocation,
            String mimeType, int destination, long contentLength, StorageManager storageManager,
            String relativePath, String title, String extras, boolean checkSpace, boolean replace)
            throws StopRequestException {
        File dir = storageManager.locateDestinationDirectory(destination, relativePath == null ? "" : relativePath);
        String name = lastSegment(hint);
        if (name == null && contentDisposition != null) {
            Matcher m = CONTENT_DISPOSITION_FILENAME.matcher(contentDisposition);
            name = m.find() ? lastSegment(m.group(1)) : null;
        }
        if (name == null) {
            name = lastSegment(contentLocation);
        }
        if (name == null || name.indexOf('.') < 0) {
            String fromUrl = lastSegment(url == null ? null : Uri.parse(url).getPath());
            name = fromUrl != null && fromUrl.indexOf('.') > 0 ? fromUrl : (title != null ? title : name);
        }
        if (name == null) {
            throw new StopRequestException(492, "no name for the downloaded file of " + url);
        }
        File file = new File(dir, name);
        if (!replace) {
            int dot = name.lastIndexOf('.');
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, dot > 0 ? name.substring(0, dot) + "-" + i + name.substring(dot) : name + "-" + i);
            }
        }
        if (checkSpace) {
            storageManager.verifySpace(destination, file.getPath(), contentLength, title, extras);
        }
        return file.getPath();
    }

    private static String lastSegment(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String name = path.substring(path.lastIndexOf('/') + 1).trim();
        return name.isEmpty() ? null : name;
    }

    /** A file that a download may resume into: one under this app's folders or the shared storage. */
    static boolean isFilenameValid(Context context, String filename) {
        try {
            String path = new File(filename).getCanonicalPath();
            String[] roots = {context.getFilesDir().getParent(), Environment.getDataDirectory().getPath(),
                    Environment.getExternalStorageDirectory().getPath(), Environment.getDownloadCacheDirectory().getPath(),
                    getExternalSDCardPath(context).getPath()};
            for (String root : roots) {
                if (root != null && path.startsWith(new File(root).getCanonicalPath())) {
                    return true;
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "isFilenameValid: " + e);
        }
        return false;
    }

    /** The SD card's download folder, or the app's external files folder when the device has none. */
    static File getExternalSDCardPath(Context context) {
        String path = LaunchUtils.getSdCardPath(context);
        if (TextUtils.isEmpty(path)) {
            File external = context.getExternalFilesDir(null);
            return external != null ? external : context.getFilesDir();
        }
        return new File(path);
    }

    /** Tells the library the size of the title whose ean is given, once the server reported it. */
    static void updateMediaProviderWithSize(Context context, String ean, long size) {
        ContentValues values = new ContentValues();
        values.put("_size", size);
        int rows = context.getContentResolver().update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values,
                "ean=?", new String[] {ean});
        Log.d(TAG, "updateMediaProviderWithSize: ean " + ean + " size " + size + " rows " + rows);
    }
}
