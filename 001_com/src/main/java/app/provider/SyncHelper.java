/*
 * Sync contract: push one book, start sync for a mid, or sync all with an UpdateTracker.
 */
package app.provider;

import android.content.Context;

public interface SyncHelper {
    void pushBook(Context context, Book book, String mid);
    void initSync(Context context, String mid);
    void syncAll(Context context, UpdateTracker updateTracker);
}
