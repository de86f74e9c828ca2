package bn.ereader.app.providers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind ConfigProvider: configs (settings by key, optionally for a profile and an
 * EAN), userconfigs (settings by user id and key) and cchash (the stored content hashes).
 */
public class ConfigDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "configs.db";
    private static final int DATABASE_VERSION = 1;

    public ConfigDatabaseHelper(ConfigProvider provider) {
        super(provider.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS configs (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL,"
                + " value TEXT, profileid TEXT, ean TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS userconfigs (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " userid TEXT NOT NULL, key TEXT NOT NULL, value TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS cchash (_id INTEGER PRIMARY KEY AUTOINCREMENT, cchashvalue TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
