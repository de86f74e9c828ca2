package lastread;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;

import com.bn.nook.cloud.iface.Log;
import com.lorvoro.lib.nookinterfaces.LastReadingPointProviderAPI;

/**
 * The DRP reader's place in a book. The reader's own record of it is kept by the DRP data
 * provider, one row per book and profile: the offset (the page's position in the reader's page
 * list) and the page number in reading order. The synced record is the library's last reading
 * point. The manager also remembers, for the open book, whether the other places were checked and
 * which saved page a place that came in stands for.
 */
public final class LastReadManager {
    private static final String TAG = "LastReadManager";
    private static final Uri LOCAL_URI = Uri.parse("content://com.bn.nook.drpreader.providers/internal/data/last_reading_points");
    private static final String WHERE_LOCAL = "ean=? AND profile_id=?";
    private static final String WHERE_SYNC = "ean=? AND profileId=?";

    private static final LastReadManager sInstance = new LastReadManager();

    private boolean mLrpChecked;
    private int mSavedPage = -1;

    private LastReadManager() {
    }

    public static LastReadManager getInstance() {
        return sInstance;
    }

    public boolean isLrpChecked() {
        return mLrpChecked;
    }

    public void setLrpChecked(boolean checked) {
        mLrpChecked = checked;
    }

    public int getSavedPage() {
        return mSavedPage;
    }

    public void setSavedPage(int page) {
        mSavedPage = page;
    }

    /** Keeps the reader's place in a book for a profile, replacing the one kept before. */
    public static void saveLocalPosition(int offset, int pageNumber, int bookDna, String ean, long profileId,
            Context context, boolean markAsRead, int fileVersion) {
        ContentValues values = new ContentValues();
        values.put("ean", ean);
        values.put("profile_id", profileId);
        values.put("page_offset", offset);
        values.put("page_number", pageNumber);
        values.put("book_dna", bookDna);
        values.put("file_version", fileVersion);
        values.put("mark_as_read", markAsRead ? 1 : 0);
        values.put("lastupdated", System.currentTimeMillis());
        ContentResolver resolver = context.getContentResolver();
        String[] args = {ean, String.valueOf(profileId)};
        if (resolver.update(LOCAL_URI, values, WHERE_LOCAL, args) == 0) {
            resolver.insert(LOCAL_URI, values);
        }
    }

    /**
     * Looks for a place to go to when a book opens: the reader's own, else, for a book that the
     * library keeps, the newer synced one or the page the library knows. A place inside the book
     * other than the current page goes to the handler as successWhat with the offset; otherwise
     * failWhat is sent.
     */
    public void loadOtherLrp(int currentPage, String ean, long profileId, Context context, Handler handler,
            int successWhat, int failWhat, int initialPage, int lastPage, int pageCount, String fileHash,
            boolean isOnlineArticle) {
        long[] local = getLocalPosition(context, profileId, ean);
        int offset = local != null ? (int) local[0] : -1;
        if (!isOnlineArticle) {
            BaseBundle synced = getSyncPosition(context, profileId, ean);
            if (synced != null && synced.getLong("lastupdated") > (local != null ? local[1] : 0L)) {
                offset = parse(synced.getString("offsetrmsdk"), offset);
            } else if (local == null && lastPage > 0) {
                offset = lastPage;
            }
        }
        if (offset >= 0 && offset < pageCount && offset != currentPage) {
            handler.obtainMessage(successWhat, offset).sendToTarget();
        } else {
            handler.obtainMessage(failWhat).sendToTarget();
        }
    }

    /** Takes the synced place of a book as the reader's own. */
    public void applyPosition(Context context, long profileId, String ean, int bookDna) {
        BaseBundle synced = getSyncPosition(context, profileId, ean);
        if (synced != null) {
            saveLocalPosition(parse(synced.getString("offsetrmsdk"), 0), synced.getInt("pagenumber"), bookDna, ean,
                    profileId, context, false, 0);
        }
    }

    public String getLocalUpdateTime(Context context, long profileId, String ean) {
        long[] local = getLocalPosition(context, profileId, ean);
        return local != null ? String.valueOf(local[1]) : null;
    }

    public String getSyncUpdateTime(Context context, long profileId, String ean) {
        BaseBundle synced = getSyncPosition(context, profileId, ean);
        return synced != null ? String.valueOf(synced.getLong("lastupdated")) : null;
    }

    /** The synced place: "offsetrmsdk", "pagenumber" and "lastupdated", or null. */
    public BaseBundle getSyncPosition(Context context, long profileId, String ean) {
        try (Cursor c = query(context, LastReadingPointProviderAPI.CONTENT_URI_CLIENT,
                new String[] {"offsetrmsdk", "pagenumber", "lastupdated"}, WHERE_SYNC, ean, profileId)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            Bundle synced = new Bundle();
            synced.putString("offsetrmsdk", c.getString(0));
            synced.putInt("pagenumber", c.getInt(1));
            synced.putLong("lastupdated", c.getLong(2));
            return synced;
        }
    }

    /** The reader's own place: {offset, time saved}, or null. */
    private static long[] getLocalPosition(Context context, long profileId, String ean) {
        try (Cursor c = query(context, LOCAL_URI, new String[] {"page_offset", "lastupdated"}, WHERE_LOCAL, ean, profileId)) {
            return c != null && c.moveToFirst() ? new long[] {c.getLong(0), c.getLong(1)} : null;
        }
    }

    private static Cursor query(Context context, Uri uri, String[] columns, String where, String ean, long profileId) {
        try {
            return context.getContentResolver().query(uri, columns, where, new String[] {ean, String.valueOf(profileId)},
                    "lastupdated DESC");
        } catch (RuntimeException e) {
            Log.w(TAG, "no reading position from " + uri + ": " + e);
            return null;
        }
    }

    private static int parse(String value, int fallback) {
        try {
            return value == null ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
