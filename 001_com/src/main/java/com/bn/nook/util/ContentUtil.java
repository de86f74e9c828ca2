/*
 * Inspects book files and content records. It classifies a file path into a ContentType from its
 * extension, name markers and zip contents, and it reads the dictionary product's download time
 * from a content provider. getType calls isDrp, which opens the file as a zip and relies on close
 * to release it; getFileExtension supplies the extension.
 */
package com.bn.nook.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.encore.D;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ContentUtil
{
    public static final String TAG = "ContentUtil";
    
    public static void close(ZipFile zipFile)
    {
        if (zipFile != null) {
            try
            {
                zipFile.close();
                return;
            }
            catch (IOException e)
            {
                // An IOException on close is rethrown as an Error, so callers that only catch
                // Exception will not stop it.
                throw new Error(e);
            }
        }
    }
    
    /**
     * Returns 0 when there is no resolver, the query throws or finds no rows, or moveToFirst
     * fails. Otherwise it returns fileDownloadTime from the first row whose dc_item_type is DICT.
     */
    public static long getDictInstalledTime(Context context)
    {
        if (D.D)
        {
            Log.d(TAG, "isDictionaryInstalled called");
        }
        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null)
        {
            Log.e(TAG, "isDictionaryInstalled : CR is null, returning false");
            return 0L;
        }
        String[] projection = new String[2];
        projection[0] = "installedVersionCode";
        projection[1] = "fileDownloadTime";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = "DICT";
        Cursor cursor = null;
        try
        {
            cursor = contentResolver.query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, projection, "dc_item_type = ?", selectionArgs, null);
        }
        catch (Exception e)
        {
            // A failed query leaves cursor null, which falls into the empty-result branch below.
            Log.e(TAG, "isDictionaryInstalled query failed !!!!!!!!!!!!!!!", e);
        }
        if ((cursor == null) || (cursor.getCount() == 0))
        {
            if (D.D) {
                Log.d(TAG, "isDictionaryInstalled: no items in cursor.");
            }
            if (cursor != null) {
                cursor.close();
            }
            return 0L;
        }
        long installedTime = 0L;
        int columnIndex = cursor.getColumnIndex("fileDownloadTime");
        if (cursor.moveToFirst()) {
            installedTime = cursor.getLong(columnIndex);
            if (D.D) {
                Log.d(TAG, "dictionaryInstalledTime:" + installedTime);
            }
        }
        cursor.close();
        return installedTime;
    }
    
    public static String getFileExtension(String path)
    {
        String extension = "";
        if (TextUtils.isEmpty(path)) {
            return extension;
        }
        int i = path.lastIndexOf(".");
        // i > 0 rejects a leading dot, so ".epub" gives "", and i + 1 < length rejects a trailing
        // dot; "book.tar.epub" gives "epub".
        if ((i > 0) && (i + 1 < path.length())) {
            extension = path.substring(i + 1);
        }
        return extension;
    }
    
    /**
     * The checks run in order and the first hit wins. A cbz extension, or a zip holding
     * OPS/replicaMap.xml, means DRP even if the name also contains _enhsNP or _epib. CBZ and COMIC
     * are never returned here, and every non-cbz path is opened as a zip.
     */
    public static ContentType getType(String path)
    {
        ContentType type = ContentType.UNKNOWN;
        String extension = getFileExtension(path);
        if (extension.equalsIgnoreCase("cbz")) {
            type = ContentType.DRP;
        } else if (isDrp(path)) {
            type = ContentType.DRP;
        } else if (path.contains("_enhsNP")) {
            type = ContentType.NEWSPAPER;
        } else if (path.contains("_epib")) {
            type = ContentType.EPIB;
        } else if (extension.equalsIgnoreCase("epub")) {
            type = ContentType.EPUB;
        } else if (extension.equalsIgnoreCase("acsm")) {
            type = ContentType.ACSM;
        }
        return type;
    }
    
    public static boolean isDrp(String path)
    {
        boolean found = false;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(path);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // DRP packages carry a replica map
            while (entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.compareTo("OPS/replicaMap.xml") == 0) {
                    found = true;
                    break;
                }
            }
        }
         catch(Exception exception){
            Log.d(TAG, "Not Drp Content: " + path + ", " + exception.getMessage());
        } finally {
            close(zipFile);
        }
        return found;
    }
    
    public static enum ContentType
    {
        EPUB,  DRP,  CBZ,  COMIC,  NEWSPAPER,  EPIB,  ACSM,  UNKNOWN;
        
        private ContentType() {}
    }
}
