/*
 * Defines a migration's steps for DbMigrator: table names, schema statements, a row query per
 * table whose null result skips that table, and row copying.
 */
package app.db.migration

import android.content.ContentResolver
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.bn.nook.cloud.provider.SchemaBuilder

abstract class Migration {
    abstract fun getTables(): Array<String>
    abstract fun buildStatements(schemaBuilder: SchemaBuilder)
    abstract fun queryRows(contentResolver: ContentResolver, table: String): Cursor?
    abstract fun migrateRows(db: SQLiteDatabase, table: String, cursor: Cursor)
}
