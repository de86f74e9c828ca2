/*
 * Saves and reads a playback position for each video address in the video_bookmarks table, through
 * the database helper that VideoBookmarksDatabaseHelper.getInstance returns. setBookmark replaces
 * any row for the address with a new one, and getBookmark reads it back. Both methods log and
 * swallow any exception, so a failed save is silent and a failed read gives 0.
 */
package com.lorvoro.vodplayer.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.vodplayer.video.VideoBookmarksDatabaseHelper;

/**
 * Keeps where the user stopped each video file, by its address, in the video bookmarks database.
 */
class Bookmarker {
    private static final String TAG = "Bookmarker";
    private static final String TABLE = "video_bookmarks";

    private final Context mContext;

    Bookmarker(Context context) {
        mContext = context;
    }

    void setBookmark(Uri uri, int position, int duration) {
        try {
            SQLiteDatabase db = VideoBookmarksDatabaseHelper.getInstance(mContext).getWritableDatabase();
            String[] args = {uri.toString()};
            // Deleting first leaves this code with one row per address, so getBookmark, which
            // reads the first match, sees the newest position.
            db.delete(TABLE, "file_name=?", args);
            ContentValues values = new ContentValues();
            values.put("file_name", uri.toString());
            values.put("duration", duration);
            values.put("bookmark_position", position);
            db.insert(TABLE, null, values);
        } catch (Exception e) {
            Log.e(TAG, "setBookmark failed for " + uri, e);
        }
    }

    /** The position saved for this video, or 0 if none. */
    int getBookmark(Uri uri) {
        try {
            SQLiteDatabase db = VideoBookmarksDatabaseHelper.getInstance(mContext).getReadableDatabase();
            try (Cursor c = db.query(TABLE, new String[] {"bookmark_position"}, "file_name=?",
                    new String[] {uri.toString()}, null, null, null)) {
                // No row for the address gives 0, so a video never bookmarked reads the same as
                // position 0.
                return c.moveToFirst() ? c.getInt(0) : 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "getBookmark failed for " + uri, e);
            return 0;
        }
    }
}
