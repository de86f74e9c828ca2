/*
 * Owns one SQLite database file holding a single video_bookmarks table. getInstance builds the
 * helper lazily and returns the same object on later calls, passing the application context to the
 * superclass. When the file is first created, onCreate raises the page size to at least 2048 bytes
 * and then creates the table. onUpgrade is empty, so raising DATABASE_VERSION changes the stored
 * version number but leaves the existing schema and rows as they were.
 */
package com.lorvoro.vodplayer.video;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class VideoBookmarksDatabaseHelper extends SQLiteOpenHelper {

    /**
     * IF NOT EXISTS makes running this statement against a database that already has the table a
     * no-op instead of an error.
     */
    private static final String VIDEO_BOOKMARK_TABLE_CREATE =   
    		"CREATE TABLE IF NOT EXISTS video_bookmarks (" +
    		"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		"file_name TEXT NOT NULL," +    
    		"duration INTEGER," +
    		"bookmark_position INTEGER" +
    		");";
   
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "VideoBookmarks.db";
    private static VideoBookmarksDatabaseHelper mInstance = null;

    private VideoBookmarksDatabaseHelper(Context context) throws IOException {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase db) {
        // The page size is set before the table exists, because SQLite applies a new page size
        // only while the database is still empty.
        if (db.getPageSize() < 2048) {
            db.setPageSize(2048);
        }
        createBookmarkTable(db);
    }

    /**
     * Synchronized on the class so that two threads making the first call at the same time cannot
     * each construct a separate helper.
     */
    public synchronized static VideoBookmarksDatabaseHelper getInstance(Context context) throws Exception {
        if (mInstance == null) {
            mInstance = new VideoBookmarksDatabaseHelper(context);
        }
        return mInstance;
    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the bookmark table.
     * @param db
     * @throws SQLException
     */
    private static void createBookmarkTable(final SQLiteDatabase db)
            throws SQLException {
        db.execSQL(VIDEO_BOOKMARK_TABLE_CREATE);
    }
    
}
