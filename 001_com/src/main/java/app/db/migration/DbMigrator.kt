/*
 * Runs a Migration against an SQLite database in two steps: construction executes the schema
 * statements the migration builds, and migrateAll then copies each listed table's rows from a
 * ContentResolver query into the database. The schema statements therefore always run before any
 * rows are written.
 */
package app.db.migration

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.bn.nook.cloud.provider.SchemaBuilder

class DbMigrator(private val migration: Migration, private val database: SQLiteDatabase) {
    private val TAG = "DBMigrator"

    init {
        val schemaBuilder = SchemaBuilder()
        migration.buildStatements(schemaBuilder)
        for (statement in schemaBuilder.statements!!) {
            Log.i(TAG, "exec SQL: $statement")
            try {
                // Statements run one by one; a failing one is printed and skipped, and the rest
                // still run.
                database.execSQL(statement)
                Log.i(TAG, "COMPLETE: $statement")
            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    fun migrateAll(context: Context) {
        val tables = migration.getTables()
        val contentResolver = context.contentResolver
        tables.forEach { table ->
            val cursor = migration.queryRows(contentResolver!!, table)
            // A table whose query gives no cursor is skipped. Each cursor is closed once its rows
            // are migrated or the migration fails.
            if (cursor != null) {
                try {
                    migration.migrateRows(database, table, cursor)
                } finally {
                    cursor.close()
                }
            }
        }
    }
}
