package app.lrp;

import android.content.ContentValues;
import android.content.Context;

import app.model.ProfileHelper;
import app.provider.BookmarksContract;

import java.util.List;

/**
 * Writes back to the library the bookmarks of a book that were checked against the version of its
 * file on the device: each one on a page the file has is marked as checked against that version.
 */
public final class BookmarkWriter {
    private BookmarkWriter() {
    }

    public static void writeBookmarks(Context context, String ean, List<Bookmark> bookmarks, int localVersion, int pageCount) {
        String profileId = String.valueOf(ProfileHelper.getInstance(context.getContentResolver()).getCurrentProfileId());
        ContentValues values = new ContentValues();
        values.put("lastValidatedVersion", localVersion);
        for (Bookmark bookmark : bookmarks) {
            int page;
            try {
                page = Integer.parseInt(bookmark.getPageNumber());
            } catch (NumberFormatException e) {
                continue;
            }
            if (page >= 0 && page < pageCount) {
                context.getContentResolver().update(BookmarksContract.bookmarksClientUri, values,
                        "ean=? AND profileId=? AND offsetrmsdk=?", new String[] {ean, profileId, bookmark.getPosition()});
            }
        }
    }
}
