/*
 * Stores audiobook download records, per-part download flags and settings in a local SQLite
 * database and exposes them through ContentProvider calls. onCreate builds the helper and
 * registers three paths under one authority with the UriMatcher. Each of query, insert, update and
 * delete matches the URI to a type code and passes its arguments to the table of the same name. A
 * URI that matches no path falls through the when, so the call returns null or 0 without opening
 * the database. The inner helper creates or migrates the schema step by step up to
 * DATABASE_VERSION.
 */
package com.lorvoro.bnaudiobooksdk

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import com.bn.nook.cloud.iface.Log

/**
 * Content provider for cached audiobook download information and audiobook settings
 */
class BNAudiobookProvider : ContentProvider() {
    /**
     * Provides a wrapper with upgrade capabilities for the Audiobook database
     */
    inner class DatabaseHelper(
        context: Context?, name: String?,
        factory: SQLiteDatabase.CursorFactory?, version: Int
    ) : SQLiteOpenHelper(context, name, factory, version) {
        /**
         * A fresh database runs every migration step from version 0, so the schema is defined only
         * in onUpgrade and a new install ends with the same tables as an upgraded one.
         */
        override fun onCreate(db: SQLiteDatabase?) {
            onUpgrade(db, 0, DATABASE_VERSION)
        }

        /**
         * Each step runs when oldVersion is below its number, so steps add up: upgrading from 2 to
         * 4 skips steps 1 and 2 and runs only 3 and 4. A failing step is logged and swallowed, so
         * later steps still run and the call returns normally.
         */
        override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            Log.d(TAG, "onUpgrade: from $oldVersion to $newVersion")
            if (oldVersion < 1) {
                try {
                    db?.execSQL(
                        "" + "CREATE TABLE " + "download_info" + "(" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "ean TEXT NOT NULL, " +
                                "content_id TEXT NOT NULL, " +
                                "request_id TEXT NOT NULL, " +
                                "chapter_number INT, " +
                                "last_request_time BIGINT, " +
                                "number_of_retry INTEGER DEFAULT 0" +
                                ")"
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Upgrade to: 1 + $e")
                }
            }

            if (oldVersion < 2) {
                try {
                    db?.execSQL(
                        ("" + "CREATE TABLE " + "audiobook_settings" + "(" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "setting_name TEXT, " +
                                "setting_value TEXT" + ")")
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Upgrade to: 2 + $e")
                }
            }

            if (oldVersion < 3) {
                try {
                    db?.execSQL(
                        ("" + "CREATE TABLE " + "download_part_info" + "(" +
                                "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "content_id TEXT NOT NULL, " +
                                "part_download_in_progress BOOLEAN" + ")")
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Upgrade to: 3 + $e")
                }
            }

            // Must stay after step 2, since it adds profile_id to the audiobook_settings table
            // that step creates.
            if (oldVersion < 4) {
                try {
                    db?.execSQL(
                        ("" + "ALTER TABLE " + "audiobook_settings" +
                                " ADD COLUMN profile_id TEXT")
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "Upgrade to: 4 + $e")
                }
            }
        }
    }

    /**
     * Set in onCreate; every data method checks it for null and returns null or 0 while it is
     * unset.
     */
    private var dbHelper: DatabaseHelper? = null
    /**
     * Maps URIs to the type codes in the companion; filled in onCreate, and any URI not added
     * there matches NO_MATCH.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    /**
     * Returns the number of rows removed. selection and selectionArgs go straight to
     * SQLiteDatabase.delete, so a null selection removes every row of the matched table.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        val matchType = uriMatcher.match(uri)
        var affected = 0
        when (matchType) {
            DOWNLOAD_INFO_TYPE -> {
                val db = dbHelper?.writableDatabase
                if (null != db)
                    affected = db.delete(
                        "download_info", selection, selectionArgs
                    )
            }

            AUDIOBOOK_SETTINGS_TYPE -> {
                val db = dbHelper?.writableDatabase
                if (null != db)
                    affected = db.delete(
                        "audiobook_settings", selection, selectionArgs
                    )
            }

            DOWNLOAD_PART_INFO_TABLE -> {
                val db = dbHelper?.writableDatabase
                if (null != db)
                    affected = db.delete(
                        "download_part_info", selection, selectionArgs
                    )
            }
        }
        return affected
    }

    /**
     * Returns one fixed item MIME type for every URI, whichever table it names and whether or not
     * it matches.
     */
    override fun getType(uri: Uri): String? {
        return "vnd.android.cursor.item/vnd.nook.audiobook"
    }

    /**
     * Inserts one row and returns PlayerLauncher's URI for that table with the new row id
     * appended, for example id 7 gives that URI ending in /7.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val matchType = uriMatcher.match(uri)
        var insertUri: Uri? = null

        when (matchType) {
            DOWNLOAD_INFO_TYPE -> {
                val db = dbHelper?.writableDatabase
                // content_id is the column SQLiteDatabase fills with NULL when values is empty.
                val id = db?.insert("download_info", "content_id", values)
                // insert returns -1 on failure, which leaves the result null.
                if (id != null && id != -1L) {
                    insertUri = ContentUris.withAppendedId(PlayerLauncher.downloadInfoUri, id)
                }
            }

            AUDIOBOOK_SETTINGS_TYPE -> {
                val db = dbHelper?.writableDatabase
                val id = db?.insert("audiobook_settings", null, values)
                if (id != null) {
                    insertUri = ContentUris.withAppendedId(PlayerLauncher.audiobookSettingsUri, id)
                }
            }

            DOWNLOAD_PART_INFO_TABLE -> {
                val db = dbHelper?.writableDatabase
                val id = db?.insert("download_part_info", "content_id", values)
                if (id != null && id != -1L) {
                    insertUri = ContentUris.withAppendedId(PlayerLauncher.downloadPartInfoUri, id)
                }
            }
        }
        return insertUri
    }

    override fun onCreate(): Boolean {
        // Creating the helper does not open the file; the database is created or migrated on the
        // first readableDatabase or writableDatabase call.
        dbHelper = DatabaseHelper(context, "bnaudiobook.db", null, DATABASE_VERSION)
        // Paths carry no id segment, so a URI with an appended row id, such as those insert
        // returns, matches none of them.
        uriMatcher.addURI("com.lorvoro.app.lib.providers.audiobook", "download_info", DOWNLOAD_INFO_TYPE)
        uriMatcher.addURI("com.lorvoro.app.lib.providers.audiobook", "audiobook_settings", AUDIOBOOK_SETTINGS_TYPE)
        uriMatcher.addURI("com.lorvoro.app.lib.providers.audiobook", "download_part_info", DOWNLOAD_PART_INFO_TABLE)
        return true
    }

    /**
     * groupBy and having are always null; the returned cursor is left open for the caller to
     * close.
     */
    override fun query(
        uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?
    ): Cursor? {
        val matchType = uriMatcher.match(uri)
        var cursor: Cursor? = null
        when (matchType) {
            DOWNLOAD_INFO_TYPE -> {
                val db = dbHelper?.readableDatabase
                if (null != db)
                    cursor = db.query(
                        "download_info",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                    )
            }

            AUDIOBOOK_SETTINGS_TYPE -> {
                val db = dbHelper?.readableDatabase
                if (null != db)
                    cursor = db.query(
                        "audiobook_settings",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                    )
            }

            DOWNLOAD_PART_INFO_TABLE -> {
                val db = dbHelper?.readableDatabase
                if (null != db)
                    cursor = db.query(
                        "download_part_info",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                    )
            }
        }
        return cursor
    }

    /**
     * Applies values to the rows the selection picks in the matched table and returns how many
     * changed, 0 for an unmatched URI.
     */
    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String?>?
    ): Int {
        val matchType = uriMatcher.match(uri)
        var affected = 0
        when (matchType) {
            DOWNLOAD_INFO_TYPE -> {
                val db = dbHelper?.writableDatabase
                if (null != db)
                    affected = db.update(
                        "download_info",
                        values,
                        selection,
                        selectionArgs
                    )
            }

            AUDIOBOOK_SETTINGS_TYPE -> {
                val db = dbHelper?.writableDatabase
                if (null != db)
                    affected = db.update(
                        "audiobook_settings",
                        values,
                        selection,
                        selectionArgs
                    )
            }

            DOWNLOAD_PART_INFO_TABLE -> {
                val db = dbHelper?.writableDatabase
                if (null != db)
                    affected = db.update(
                        "download_part_info",
                        values,
                        selection,
                        selectionArgs
                    )
            }
        }
        return affected
    }

    companion object {
        private const val TAG = "BNAudiobookProvider"

        /**
         * Must equal the highest step number in onUpgrade; raising it without adding a step
         * changes nothing in the schema.
         */
        const val DATABASE_VERSION: Int = 4
        /**
         * Type codes only need to be distinct from each other and from NO_MATCH; they are never
         * stored.
         */
        const val DOWNLOAD_INFO_TYPE: Int = 10000
        const val AUDIOBOOK_SETTINGS_TYPE: Int = 20000
        const val DOWNLOAD_PART_INFO_TABLE: Int = 30000
    }
}
