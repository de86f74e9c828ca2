/*
 * Removes a download record, and builds the relative folder paths for downloaded books, magazines
 * and newspapers.
 */
package com.bn.nook.util;

import android.content.Context;

import com.bn.nook.Downloads;
import com.bn.nook.cloud.iface.Log;
import com.bn.os.Environment;

public class DownloadUtils
{
    public static final String TAG = "DownloadUtils";
    
    /**
     * Tries the stored file path first. Only when no row matches does it fall back to a title
     * match on the ean followed by a dot, so "9780000000000.%" matches "9780000000000.epub".
     */
    public static void deleteDownloadEntry(Context context, String path, String ean)
    {
        String pathSelection = "_data = ?";
        int deleted = context.getContentResolver().delete(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, pathSelection, new String[]{path});
        String eanSelection;
        if (deleted > 0) {
            return;
        }
        Log.d(TAG, "Can't find entry in downloadDB (path): " + path);
        eanSelection = "title LIKE ?";
        if (context.getContentResolver().delete(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, eanSelection, new String[]{ean + ".%"}) == 0) {
            Log.d(TAG, "Can't find entry in downloadDB (ean): " + ean);
        }
    }
    
    public static String getDefaultRelativePath()
    {
        return getExtraRelativePath(1);
    }
    
    /**
     * Type 1 is books, 2 is magazines and 3 is newspapers; any other value returns null, which
     * callers must check.
     */
    public static String getExtraRelativePath(int type)
    {
        if (type == 1) {
            return "/B&N Downloads/" + Environment.DIRECTORY_BOOKS;
        }
        if (type == 2) {
            return "/B&N Downloads/" + Environment.DIRECTORY_MAGAZINES;
        }
        if (type == 3) {
            return "/B&N Downloads/" + Environment.DIRECTORY_NEWSPAPERS;
        }
        return null;
    }
}
