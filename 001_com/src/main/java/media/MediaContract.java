package media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.util.Pair;

import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

/**
 * The sideloaded media contract: the docs rows of files found on the device's storage.
 */
public final class MediaContract {

    /**
     * Path segment of the docs rows that stand for a file not yet on the device; such rows are
     * left out of the profile entitlement updates.
     */
    public static String sPlaceHolderPath = "/.placeholder/";

    /** The docs rows of the sideloaded files. */
    public static final Uri CONTENT_URI = PeldaVexStore.Docs.Media.EXTERNAL_CONTENT_URI;

    private MediaContract() {
    }

    /**
     * A document path of the device's storage names its file after the volume and a colon, as
     * "/document/primary:Books/a.epub" names "Books/a.epub".
     */
    public static boolean hasRelativePath(String path) {
        return !TextUtils.isEmpty(getRelativePath(path));
    }

    /** The part of a document path after the volume's colon, or null when it has none. */
    public static String getRelativePath(String path) {
        int colon = path == null ? -1 : path.indexOf(':');
        return colon < 0 ? null : path.substring(colon + 1);
    }

    /**
     * The folder (ending in "/") and the display name that the media store gives the document at
     * uri, or null when it gives no name.
     */
    public static Pair<String, String> getDocumentPathAndName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[] {MediaColumns.RELATIVE_PATH, MediaColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst() || TextUtils.isEmpty(cursor.getString(1))) {
                return null;
            }
            String folder = cursor.getString(0);
            return Pair.create(folder == null ? "" : folder, cursor.getString(1));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
