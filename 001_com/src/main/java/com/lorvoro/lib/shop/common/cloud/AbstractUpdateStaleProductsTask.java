/*
 * Finds shop products whose timestamp is more than an hour old and hands their EANs to the
 * inherited details task through setEans so they are fetched again. getStaleProducts returns null
 * in that case, and otherwise returns the query's cursor. onCursorObtained closes any cursor it
 * receives and then calls the subclass's onComplete.
 */
package com.lorvoro.lib.shop.common.cloud;

import com.bn.nook.constants.ShopItems;
import android.content.ContentResolver;
import android.database.Cursor;

import com.bn.cloud.BnCloudRequestSvcManager;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.model.ShopQuery;
import com.lorvoro.encore.D;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractUpdateStaleProductsTask extends
        AbstractGetProductDetailsTask {

    private static final String TAG = AbstractUpdateStaleProductsTask.class.getSimpleName();
    /**
     * One hour in milliseconds, 3,600,000.
     */
    private static final long CACHE_MAX_AGE = 60 * 60 * 1000;
    private static final String STALE_CRITERIA_STALE = "timestamp<?";

    private static final String[] PROJECTION = {
        "_id"
    };

    protected AbstractUpdateStaleProductsTask(ContentResolver cr,
            BnCloudRequestSvcManager manager, ShopQuery query) {
        super(cr, manager, query);
    }

    @Override
    protected final Cursor obtainCursorFromLocalOrNull(boolean isRefresh) {
        return getStaleProducts(mContentResolver, mQuery, isRefresh);
    }

    private Cursor getStaleProducts(ContentResolver cr, ShopQuery query,
            boolean isRefresh) {
        final long now = System.currentTimeMillis();
        // Example: now 10,000,000 gives a cutoff of 6,400,000, so rows with a timestamp below it
        // are stale.
        final Cursor cursor = cr.query(ShopItems.Products.CONTENT_URI, PROJECTION,
                STALE_CRITERIA_STALE, new String[] {
                        String.valueOf(now - CACHE_MAX_AGE)
                }, "timestamp DESC");

        if (cursor != null && cursor.moveToFirst()) {
            List<String> eans = new ArrayList<String>(cursor.getCount());
            final int i = cursor.getColumnIndex("_id");
            do {
                eans.add(cursor.getString(i));
            } while (cursor.moveToNext());
            if (D.D) {
                Log.i(TAG, "getStaleProducts found products that need updating"
                        + " count: " + eans.size());
            }

            setEans(eans);
            cursor.close();

            // Null reports that a fetch was started; the cursor has already been closed.
            return null;

        } else {
            // With no stale rows, the empty or null cursor is passed back unchanged.
            return cursor;
        }
    }

    @Override
    protected final void onCursorObtained(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
        onComplete();
    }

    /**
     * Called after onCursorObtained has closed any cursor it received.
     */
    protected abstract void onComplete();
}
