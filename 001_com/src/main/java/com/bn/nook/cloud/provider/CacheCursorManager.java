/*
 * Caches query cursors under Integer keys so repeated queries can reuse one fully loaded cursor
 * window. Each cached CachedRootCursor is handed out only wrapped in a new SharedWindowCursor.
 * When the LRU cache drops an entry, the entry is closed at once if internalClose succeeds;
 * otherwise it is parked on a pending list. Every add, get and flush retries closing the parked
 * cursors first.
 */
package com.bn.nook.cloud.provider;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.util.LruCache;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.bn.nook.util.SystemUtils;

import java.util.ArrayList;

public class CacheCursorManager {

    private static final String TAG = "CacheCursorManager";

    /**
     * Holds at most 24 entries; adding a 25th evicts the least recently used one.
     */
    private LruCursorCache mLurCursorCache = new LruCursorCache(24);

    /**
     * Returns null when the cursor is not cached, so the caller must keep using the original
     * cursor in that case.
     */
    public Cursor addCachedCursor(Integer key, Cursor cursor) {

        mLurCursorCache.cleanPendingCachedCursor();

        if (cursor.getCount() < 2) {
            // No need to cache if less than two items
            return null;
        }

        if (!(cursor instanceof android.database.CrossProcessCursor))
            return null;

        CrossProcessCursor cpc = (CrossProcessCursor) cursor;
        // A window that holds fewer rows than the cursor reports means the query did not fit. The
        // row limit is then rounded down to hundreds, for example 1234 rows becomes 1200, and used
        // for later queries.
        if (cpc.getWindow().getNumRows() != cursor.getCount()) {
            // Window overflow, adjust query limit and skip caching
            int limit = (cpc.getWindow().getNumRows() / 100) * 100;
            SystemUtils.setCursorQueryRowLimit(NookApplication.getMainContext(), limit);
            return null;
        }

        CachedRootCursor cacheCursor = new CachedRootCursor(cpc);

        mLurCursorCache.put(key, cacheCursor);
        Log.d(TAG, "Add cursor:" + cacheCursor.hashCode() + " with key:" + key + " to cache, cache size:"
                + mLurCursorCache.size());

        // Callers receive a wrapper rather than the cached cursor itself, so the shared root stays
        // in the cache.
        return new SharedWindowCursor(cacheCursor);

    }

    public Cursor getCachedCursor(Integer key) {

        mLurCursorCache.cleanPendingCachedCursor();

        CachedRootCursor cacheCursor = mLurCursorCache.get(key);

        // A closed root cursor is treated as a cache miss.
        if (cacheCursor == null || cacheCursor.isClosed())
            return null;

        return new SharedWindowCursor(cacheCursor);
    }

    public int cachedCount() {
        return mLurCursorCache.size();
    }

    public void flush() {
        mLurCursorCache.evictAll();
        // Runs after evictAll so that cursors released since their eviction are closed
        // immediately.
        mLurCursorCache.cleanPendingCachedCursor();
    }

    private class LruCursorCache extends LruCache<Integer, CachedRootCursor> {

        private ArrayList<CachedRootCursor> mPendingCloseList = new ArrayList<CachedRootCursor>();

        public LruCursorCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, CachedRootCursor oldValue,
                CachedRootCursor newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // LruCache calls this on eviction, explicit removal, or replacement by a put with the
            // same key. When internalClose reports false, the cursor is kept on the pending list,
            // logged with its refcount, and retried later.
            if (!oldValue.internalClose()) {
                synchronized (mPendingCloseList) {
                    mPendingCloseList.add(oldValue);
                    Log.d(TAG, "Move cache cursor:" + oldValue.hashCode() + "(key:" + key + ", refcount:"
                            + oldValue.getRefCount() + ") to pending list, evicted:" + evicted + ", list size:"
                            + mPendingCloseList.size());
                }
            } else {
                Log.d(TAG, "Remove cache cursor:" + oldValue.hashCode() + " with key:" + key + ", current cache size:"
                        + this.size());
            }
        }

        @Override
        protected void finalize() throws Throwable {
            cleanPendingCachedCursor();
            super.finalize();
        }

        public void cleanPendingCachedCursor() {
            synchronized (mPendingCloseList) {
                // Entries are collected first and removed after the loop, which avoids changing
                // the list while iterating over it.
                ArrayList<CachedRootCursor> removeList = new ArrayList<CachedRootCursor>();
                for (CachedRootCursor cursor : mPendingCloseList) {
                    // Null, already closed, or now closable cursors leave the list; internalClose
                    // is attempted again on each pass.
                    if (cursor == null || cursor.isClosed() || cursor.internalClose()) {
                        removeList.add(cursor);
                    }
                }

                mPendingCloseList.removeAll(removeList);
                if (removeList.size() > 0)
                    Log.d(TAG, "Remove #" + removeList.size() + " from pending list, current pending size:"
                            + mPendingCloseList.size());

                removeList.clear();
            }
        }

    }
}
