package bn.ereader.app.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Key and value rows of a settings table (columns "key" and "value"), read and written on an open
 * database.
 */
public final class ContentHashStore {
    private ContentHashStore() {
    }

    /**
     * The value stored under the key, or null when there is no row for it.
     */
    public static String getValue(SQLiteDatabase db, String table, String key) {
        Cursor c = db.query(table, new String[] { "value" }, "key = ?", new String[] { key }, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public static boolean containsKey(SQLiteDatabase db, String table, String key) {
        Cursor c = db.query(table, new String[] { "key" }, "key = ?", new String[] { key }, null, null, null);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public static void insertValue(SQLiteDatabase db, String table, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        db.insert(table, "value", values);
    }

    public static void updateValue(SQLiteDatabase db, String table, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        db.update(table, values, "key = ?", new String[] { key });
    }
}
