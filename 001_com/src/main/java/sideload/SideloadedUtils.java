package sideload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.lorvoro.scanner.util.SideLoadedItem;

/**
 * The reader's look-ups in the sideloaded documents' store: a file opened from the device
 * becomes an item of that store, under the EAN made from its content.
 */
public final class SideloadedUtils {

    public static final Uri CONTENT_URI = SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI;

    private SideloadedUtils() {
    }

    /** A file of the device rather than a download of the store's. */
    public static boolean isSideloadedPath(String path) {
        return !TextUtils.isEmpty(path) && !path.contains("B&N Downloads");
    }

    /** The stored path of the item with this EAN, or null. */
    public static String getFilePathForEan(Context context, Uri uri, String ean) {
        if (TextUtils.isEmpty(ean)) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {"_data"}, "ean=?",
                new String[] {ean}, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The stored item of the file at path, or null when the store has none. */
    public static SideLoadedItem findItem(Context context, String path, String root) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] {"ean"}, "_data=?",
                new String[] {path}, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return createItem(context, path, root);
    }

    public static SideLoadedItem createItem(Context context, String path, String root) {
        return SideLoadingUtils.createSideLoadedItem(context, path, root);
    }

    public static void insertItem(Context context, SideLoadedItem item, Uri uri, String root, String path,
                                  String profileIds) {
        SideLoadingUtils.saveSideloadedProduct(context, item, uri, root, path, profileIds);
    }
}
