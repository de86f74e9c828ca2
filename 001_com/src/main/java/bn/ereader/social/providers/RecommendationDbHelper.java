package bn.ereader.social.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of RecommendationProvider: the recommendations that contacts sent, one row per
 * recommendation with its product and sender, synced with the cloud (sync_status and luid are kept
 * by SyncedDatabaseUtils).
 */
public class RecommendationDbHelper extends SQLiteOpenHelper {

    public RecommendationDbHelper(Context context) {
        super(context, "recommendations.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS info (_id INTEGER PRIMARY KEY AUTOINCREMENT, luid TEXT, sync_status INT, "
                + "record_id TEXT, record_view_state INT, record_added_timestamp LONG, contact_account_id TEXT, "
                + "contact_email TEXT, contact_first_name TEXT, contact_last_name TEXT, contact_picture TEXT, "
                + "contact_message TEXT, product_ean TEXT, product_sample_ean TEXT, product_title TEXT, "
                + "product_author TEXT, product_price TEXT, product_thumb_image_url TEXT, product_type INT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
