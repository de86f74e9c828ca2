/*
 * Serves the annotations table of a content provider. URIs resolved by a UriMatcher arrive as
 * integer codes and are routed to query, insert, update, delete and bulk-insert methods, most of
 * which hand off to SqlOperations with a second code taken from the URI's last path segment. The
 * two constructor codes must be the same ones registered through addUris, because queryRows
 * compares the matcher result against them. Writes that change rows notify observers only for
 * certain segment codes. The nested migration copies rows from a source annotations URI into the
 * local table, whose schema buildTable defines.
 */
package app.annotations

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.util.Log
import com.bn.nook.cloud.provider.SchemaBuilder
import com.bn.nook.cloud.provider.SchemaBuilder.ColumnType
import contract.ProviderContract
import app.db.migration.Migration
import sync.SqlOperations

/**
 * codeItem is the matcher code for the collection and sync URIs, and codeItemId is the code for a
 * single row addressed as "annotations/#".
 */
class AnnotationsProvider(private val codeItem: Int, private val codeItemId: Int) {

    /**
     * Every URI, collection or single row, reports the same item MIME type.
     */
    fun getType(uri: Uri): String {
        return "vnd.android.cursor.item/vnd.nook.books"
    }

    fun queryRows(
        matchCode: Int,
        uri: Uri,
        db: SQLiteDatabase,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        // matchCode here is the UriMatcher result, which is not the same as the last-segment code
        // computed by the companion matchCode.
        return when (matchCode) {
            codeItem -> {
                // Collection and sync URIs go through SqlOperations with the segment code; for
                // example ".../annotations/syncin" passes 2 and ".../annotations" passes 0.
                SqlOperations.querySynced(
                    AnnotationsProvider.matchCode(uri),
                    db,
                    TABLE_NAME,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
                )
            }

            codeItemId -> {
                // The optional "limit" query parameter becomes the LIMIT clause; when it is absent
                // it is null and no limit applies.
                val limit = uri.getQueryParameter("limit")
                val qb = SQLiteQueryBuilder().apply {
                    tables = TABLE_NAME
                    // The "#" pattern guarantees that pathSegments[1] is numeric, so
                    // "annotations/42" yields "_id = 42". SQLiteQueryBuilder ANDs this with any
                    // selection the caller passes.
                    appendWhere("_id = " + uri.pathSegments[1])
                }
                qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit)
            }

            else -> {
                // Codes not registered through addUris end here.
                throw IllegalArgumentException("Unknown action: $matchCode")
            }
        }
    }

    fun insertRow(context: Context, uri: Uri, db: SQLiteDatabase, values: ContentValues): Uri? {
        // The method works on a copy, so the ContentValues object the caller passed is left as it
        // was.
        val contentValues = ContentValues(values)
        val matchCode = AnnotationsProvider.matchCode(uri)
        val id = SqlOperations.insertSynced(matchCode, db, TABLE_NAME, contentValues)

        // A negative id means the insert did not happen, so nothing is notified and null is
        // returned.
        if (id < 0) {
            return null
        }

        // The result URI is built on the contract's CONTENT_URI, not on the request URI; id 7
        // gives CONTENT_URI plus "/7".
        val newUri = ContentUris.withAppendedId(ProviderContract.CONTENT_URI, id)
        notifyChanged(context, matchCode, newUri)
        return newUri
    }

    fun deleteRows(
        context: Context,
        uri: Uri,
        db: SQLiteDatabase,
        where: String,
        selectionArgs: Array<String>?
    ): Int {
        val matchCode = AnnotationsProvider.matchCode(uri)
        val notifyOnly: Boolean

        // Code 100 ("duplicaterowswithsameid") deletes directly, bypasses SqlOperations and never
        // notifies. Every other code goes through deleteSynced and may notify.
        val deleted = if (100 == matchCode) {
            notifyOnly = false
            db.delete(TABLE_NAME, where, selectionArgs)
        } else {
            notifyOnly = true
            SqlOperations.deleteSynced(matchCode, db, TABLE_NAME, where, selectionArgs)
        }

        // notifyChanged filters by code again, so a delete through "syncack" (code 3) notifies no
        // one even when rows were removed.
        if (notifyOnly && deleted > 0) {
            notifyChanged(context, matchCode, uri)
        }

        return deleted
    }

    fun bulkInsert(
        matchCode: Int,
        dbSchemaBuilder: SchemaBuilder,
        db: SQLiteDatabase,
        valuesArray: Array<ContentValues>
    ): Boolean {
        // Each row is prepared in place with the given code before the table-level bulk insert.
        // This path sends no change notification.
        for (contentValues in valuesArray) {
            SqlOperations.prepareValues(matchCode, contentValues)
        }

        val result = dbSchemaBuilder.getTable(TABLE_NAME).bulkInsert(db, valuesArray)
        Log.i("TableAnnotations", "(ANNOTATIONS) BULK INSERT ret: $result")
        return result
    }

    fun updateRows(
        context: Context,
        uri: Uri,
        db: SQLiteDatabase,
        values: ContentValues?,
        where: String,
        selectionArgs: Array<String>?
    ): Int {
        val contentValues = ContentValues(values)
        val matchCode = AnnotationsProvider.matchCode(uri)
        val updated = SqlOperations.updateSynced(
            matchCode,
            db,
            TABLE_NAME,
            contentValues,
            where,
            selectionArgs
        )

        // Observers are notified on the request URI only when at least one row changed and the
        // code passes the filter in notifyChanged.
        if (updated > 0) {
            notifyChanged(context, matchCode, uri)
        }

        return updated
    }

    fun addUris(matcher: UriMatcher) {
        val authority = ProviderContract.CONTENT_URI.authority
        // Every path except "annotations/#" maps to codeItem, so the sync variants differ only in
        // the segment code that matchCode derives later.
        matcher.addURI(authority, TABLE_NAME, codeItem)
        matcher.addURI(authority, "$TABLE_NAME/#", codeItemId)
        matcher.addURI(authority, "annotations/client", codeItem)
        matcher.addURI(authority, "annotations/syncin", codeItem)
        matcher.addURI(authority, "annotations/syncack", codeItem)
        matcher.addURI(authority, "annotations/syncoutadds", codeItem)
        matcher.addURI(authority, "annotations/syncoutupdates", codeItem)
        matcher.addURI(authority, "annotations/syncoutdeletes", codeItem)
    }

    private fun notifyChanged(context: Context, matchCode: Int, uri: Uri) {
        // Observers are notified only for these match codes
        when (matchCode) {
            -1,
            0,
            1,
            2 -> {
                context.contentResolver.notifyChange(uri, null)
            }
        }
    }

    /**
     * Copies annotation rows out of a content URI and into this provider's table. The table itself
     * is created through buildStatements.
     */
    class AnnotationMigration : Migration() {
        private val TAG = "AnnotationMigration"
        private val TABLES = arrayOf("annotations")
        /**
         * Maps each migrated table to the source URI it is read from. Only "annotations" has an
         * entry.
         */
        private val TABLE_URIS: Map<String, Uri> = mapOf(
            TABLES[0] to
                    Uri.parse("content://com.lorvoro.app.lib.providers.reader.annotations/client")
        )

        override fun getTables(): Array<String> {
            return TABLES
        }

        override fun migrateRows(db: SQLiteDatabase, table: String, cursor: Cursor) {
            // An empty cursor inserts nothing and logs nothing. insertOrThrow stops the loop at
            // the first row that fails, for example one with an _id that already exists.
            if (cursor.moveToFirst()) {
                do {
                    val values = toContentValues(cursor)
                    val rowId = db.insertOrThrow(table, null, values)
                    Log.i(TAG, "insert row-$rowId into $table")
                } while (cursor.moveToNext())

                Log.i(TAG, "Migrated ${cursor.count} rows to $table in ${db.path}")
            }
        }

        /**
         * A table without a source URI yields null instead of a query.
         */
        override fun queryRows(cr: ContentResolver, table: String): Cursor? {
            val uri = TABLE_URIS[table]
            return if (uri != null) {
                cr.query(uri, null, null, null, null)
            } else {
                null
            }
        }

        override fun buildStatements(builder: SchemaBuilder) {
            AnnotationsProvider.buildTable(builder)
        }

        /**
         * Columns are looked up by name. The schema's "created" column is not read, so migrated
         * rows do not carry it over. _id is read as text and parsed with toInt, so a non-numeric
         * value throws NumberFormatException.
         */
        fun toContentValues(cursor: Cursor): ContentValues {
            val values = ContentValues()
            values.put(
                "_id",
                cursor.getString(cursor.getColumnIndex("_id")).toInt()
            )
            values.put("ean", cursor.getString(cursor.getColumnIndex("ean")))
            values.put("luid", cursor.getString(cursor.getColumnIndex("luid")))
            values.put(
                "lastupdated",
                cursor.getLong(cursor.getColumnIndex("lastupdated"))
            )
            values.put("bookdna", cursor.getInt(cursor.getColumnIndex("bookdna")))
            values.put(
                "startlocation",
                cursor.getString(cursor.getColumnIndex("startlocation"))
            )
            values.put(
                "enlocation",
                cursor.getString(cursor.getColumnIndex("enlocation"))
            )
            values.put("note", cursor.getString(cursor.getColumnIndex("note")))
            values.put(
                "highlighttext",
                cursor.getString(cursor.getColumnIndex("highlighttext"))
            )
            values.put(
                "pagenumber",
                cursor.getString(cursor.getColumnIndex("pagenumber"))
            )
            values.put(
                "timestamp",
                cursor.getString(cursor.getColumnIndex("timestamp"))
            )
            values.put("hasNote", cursor.getInt(cursor.getColumnIndex("hasNote")))
            values.put(
                "ishighlighted",
                cursor.getString(cursor.getColumnIndex("ishighlighted"))
            )
            values.put("color", cursor.getString(cursor.getColumnIndex("color")))
            values.put(
                "sync_status",
                cursor.getInt(cursor.getColumnIndex("sync_status"))
            )
            values.put(
                "fileVersion",
                cursor.getInt(cursor.getColumnIndex("fileVersion"))
            )
            values.put(
                "deviceModel",
                cursor.getString(cursor.getColumnIndex("deviceModel"))
            )
            values.put(
                "lastValidatedVersion",
                cursor.getInt(cursor.getColumnIndex("lastValidatedVersion"))
            )
            values.put(
                "profileId",
                cursor.getLong(cursor.getColumnIndex("profileId"))
            )
            return values
        }
    }

    companion object {
        private const val TABLE_NAME = "annotations"
        private val MIGRATION = AnnotationMigration()

        /**
         * Only the last path segment is checked. An unrecognized segment, such as the bare table
         * name or a numeric id, maps to 0.
         */
        private fun matchCode(uri: Uri): Int {
            return when (uri.lastPathSegment) {
                "client" -> 1
                "syncin" -> 2
                "syncack" -> 3
                "syncoutadds" -> 4
                "syncoutupdates" -> 5
                "syncoutdeletes" -> 6
                "duplicaterowswithsameid" -> 100
                else -> 0
            }
        }

        /**
         * The layout must match what toContentValues reads. fileVersion, lastValidatedVersion and
         * profileId default to 0 when an insert omits them.
         */
        fun buildTable(builder: SchemaBuilder) {
            val table = builder.addTable(TABLE_NAME)
            table.addColumn("_id", ColumnType.INTEGER).primaryKey().autoIncrement()
            table.addColumn("ean", ColumnType.TEXT)
            table.addColumn("luid", ColumnType.TEXT)
            table.addColumn("lastupdated", ColumnType.LONG)
            table.addColumn("created", ColumnType.LONG)
            table.addColumn("bookdna", ColumnType.INTEGER)
            table.addColumn("startlocation", ColumnType.TEXT)
            table.addColumn("enlocation", ColumnType.TEXT)
            table.addColumn("note", ColumnType.TEXT)
            table.addColumn("highlighttext", ColumnType.TEXT)
            table.addColumn("pagenumber", ColumnType.TEXT)
            table.addColumn("timestamp", ColumnType.TEXT)
            table.addColumn("hasNote", ColumnType.INTEGER)
            table.addColumn("ishighlighted", ColumnType.TEXT)
            table.addColumn("color", ColumnType.TEXT)
            table.addColumn("sync_status", ColumnType.INTEGER)
            table.addColumn("fileVersion", ColumnType.INTEGER).defaultValue(0L)
            table.addColumn("deviceModel", ColumnType.TEXT)
            table.addColumn("lastValidatedVersion", ColumnType.INTEGER).defaultValue(0L)
            table.addColumn("profileId", ColumnType.LONG).defaultValue(0L)
        }

        /**
         * Returns the single shared migration instance held by the companion.
         */
        fun getMigration(): AnnotationMigration {
            return MIGRATION
        }
    }
}
