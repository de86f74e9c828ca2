/*
 * Forwards content-change notifications to the highlights activity, which rebuilds its summary
 * view; callbacks run on the handler passed to the constructor.
 */
package com.lorvoro.lib.highlightsnotes;

import android.database.ContentObserver;
import android.os.Handler;

import com.bn.nook.cloud.iface.Log;

public class HighlightsContentObserver extends ContentObserver {

    private HighlightsAndNotesActivity mActivity;

    /**
     * Creates a content observer.
     *
     * @param handler The handler to run {@link #onChange} on.
     */
    public HighlightsContentObserver(Handler handler) {
        super(handler);
    }

    public void onChange(boolean selfChange) {
        Log.v("HighlightsNotes", "ON CONTENT CHANGE ------> selfchange = " + selfChange);
        mActivity.refreshSummaryView(true);
    }

    /**
     * Must be called before any change is delivered, since onChange uses this field without a
     * check.
     */
    public void setActivity(HighlightsAndNotesActivity activity) {
        mActivity = activity;
    }
}
