package bn.ereader.reading.providers;

import android.content.ContentProvider;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of LastReadingPointProvider: the reading positions synced with the cloud
 * (lastreadingpoint, whose sync_status and luid SyncedDatabaseUtils keeps) and the positions kept
 * on the device only (locallastreadingpoint).
 */
public class LastReadingPointDbHelper extends SQLiteOpenHelper {

    public LastReadingPointDbHelper(ContentProvider provider) {
        super(provider.getContext(), "lastreadingpoint.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS lastreadingpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT, luid TEXT, "
                + "lastupdated LONG, bookdna INT, offsetRmsdk TEXT, pagenumber TEXT, markasread INT DEFAULT 0, "
                + "sync_status INT, profileId LONG DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS locallastreadingpoint (_id INTEGER PRIMARY KEY AUTOINCREMENT, ean TEXT, "
                + "offsetRmsdk TEXT, profileId LONG DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
