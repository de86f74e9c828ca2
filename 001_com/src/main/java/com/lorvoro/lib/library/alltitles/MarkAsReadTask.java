package com.lorvoro.lib.library.alltitles;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.CloudHandler;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import app.provider.LastReadingContract;

/**
 * Marks a title read or unread for a profile: the profile's entitlement keeps the mark, and the
 * title's reading position goes to the cloud with it (at the start of the book when no position
 * is kept). The callback hears on the main thread when it is done.
 */
public class MarkAsReadTask extends AsyncTask<Void, Void, Void> {

    public interface MarkReadCallback {
        void onDone();
    }

    private final boolean markAsRead;
    private final String ean;
    private final long profileId;
    private final MarkReadCallback callback;

    public MarkAsReadTask(boolean markAsRead, String ean, long profileId, MarkReadCallback callback) {
        this.markAsRead = markAsRead;
        this.ean = ean;
        this.profileId = profileId;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Context context = NookApplication.getContext();
        ContentResolver resolver = context.getContentResolver();
        String[] args = {ean, String.valueOf(profileId)};
        ContentValues values = new ContentValues();
        values.put("markasread", markAsRead);
        resolver.update(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI_CLIENT, values, "ean=? AND profileId=?", args);

        String offset = "0";
        int pageNumber = 0;
        try (Cursor cursor = resolver.query(LastReadingContract.localClientUri,
                new String[] {"offsetrmsdk", "pagenumber"}, "ean=? AND profileId=?", args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                offset = cursor.getString(0);
                pageNumber = cursor.getInt(1);
            }
        } catch (RuntimeException e) {
            // no local position: the mark goes with the start of the book
        }
        CloudHandler.updateReadingPosition(context, ean, profileId, offset, pageNumber, 0, markAsRead,
                System.currentTimeMillis(), 0);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (callback != null) {
            callback.onDone();
        }
    }
}
