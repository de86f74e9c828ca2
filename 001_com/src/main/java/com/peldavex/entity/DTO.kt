/*
 * Reads typed, nullable column values from a Cursor by column name, and joins column names into a
 * projection string. Each getter looks up the column index first and returns null if the column is
 * absent or the value is SQL NULL. Callers describe their columns as Key implementations, usually
 * enums, which feed both the projection and the getters.
 */
package com.peldavex.entity

import android.database.Cursor
import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
public object DTO {

    public interface Key {
        public val columnName: String
    }

    /**
     * The output keeps the keys in list order. For example, keys for "_id" and "title" give
     * "_id,title".
     */
    public fun generateProjection(keys: List<Key>): String {
        val b = StringBuilder()
        keys.forEach {
            // A comma is added only once the builder has content, so the string never begins with
            // a comma.
            if (b.isNotEmpty()) {
                b.append(',')
            }
            b.append(it.columnName)
        }
        return b.toString()
    }

    public fun getBoolean(cursor: Cursor, key: Key): Boolean? {
        // getColumnIndex returns -1 for a missing column, which the index check turns into null.
        val index = cursor.getColumnIndex(key.columnName)
        if (index >= 0) {
            if (!cursor.isNull(index)) {
                // Any positive integer reads as true. Zero and negative values read as false, for
                // example 2 gives true and -1 gives false.
                return cursor.getInt(index) > 0
            }
        }
        return null
    }

    public fun getByteArray(cursor: Cursor, key: Key): ByteArray? {
        val index = cursor.getColumnIndex(key.columnName)
        if (index >= 0) {
            if (!cursor.isNull(index)) {
                return cursor.getBlob(index)
            }
        }
        return null
    }

    public fun getFloat(cursor: Cursor, key: Key): Float? {
        val index = cursor.getColumnIndex(key.columnName)
        if (index >= 0) {
            if (!cursor.isNull(index)) {
                return cursor.getFloat(index)
            }
        }
        return null
    }

    public fun getInt(cursor: Cursor, key: Key): Int? {
        val index = cursor.getColumnIndex(key.columnName)
        if (index >= 0) {
            if (!cursor.isNull(index)) {
                // There is no check on the stored type. What the cursor returns for non-integer
                // values depends on the Cursor implementation.
                return cursor.getInt(index)
            }
        }
        return null
    }

    public fun getLong(cursor: Cursor, key: Key): Long? {
        val index = cursor.getColumnIndex(key.columnName)
        if (index >= 0) {
            if (!cursor.isNull(index)) {
                return cursor.getLong(index)
            }
        }
        return null
    }

    public fun getString(cursor: Cursor, key: Key): String? {
        val index = cursor.getColumnIndex(key.columnName)
        if (index >= 0) {
            if (!cursor.isNull(index)) {
                return cursor.getString(index)
            }
        }
        return null
    }
}
