/*
 * Keeps an in-memory set of EANs for books counted as new, filled on one background thread from
 * two content provider queries: EANs from the first query are added and those from the second are
 * removed. init creates the single instance and getInstance returns it, or null before init. isNew
 * and removeNewBook lock the map itself, so they wait while a refresh clears and refills it.
 */
package com.bn.nook.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.bn.nook.db.LastReadingPoint;
import com.lorvoro.lib.nookinterfaces.LastReadingPointProviderAPI;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Application level cache of new book EANs.
 * The EANs listed by LastReadingPoint.CONTENT_URI_NEW_BOOK_EAN are added, then those listed by
 * LastReadingPointProviderAPI.CONTENT_URI_NEW_BOOK_EAN are removed.
 */
public class NewBookEanCache {
    public static final String TAG = "NewBookEanCache";

    private static NewBookEanCache sInstance;
    private Context mContext;
    HashMap<String, String> mNewBooks;
    Executor mExecutor;

    private NewBookEanCache(Context context) {
        mExecutor = Executors.newSingleThreadExecutor();
        mContext = context;
        mNewBooks = new HashMap<String, String>();
        // The first query is only queued here, so until it runs isNew returns false for every EAN.
        refresh();
    }

    public static void init(Context context) {
        // Only the first call creates the instance; later calls keep the original context.
        if (sInstance == null) {
            sInstance = new NewBookEanCache(context);
        }
    }

    public static NewBookEanCache getInstance() {
        return sInstance;
    }

    // the query runs on the background executor since it hits the content providers
    public synchronized void refresh() {
        mExecutor.execute(new Thread() {
            @Override
            public void run() {
                super.run();
                // Runs on the executor's single thread, so refreshes queued back to back run one
                // after another rather than overlapping.
                queryNewBookEan();
            }
        });
    }

    public synchronized void queryNewBookEan() {
        Log.d(TAG, "queryNewBookEan id = " + Thread.currentThread().getId());
        synchronized (mNewBooks) {
            Cursor cur = null;
            try {
                // The map is rebuilt from scratch each time, so an EAN removed with removeNewBook
                // comes back if the first query still lists it and the second does not.
                mNewBooks.clear();

                cur = mContext.getContentResolver().query(LastReadingPoint.CONTENT_URI_NEW_BOOK_EAN, null, null, null, null);
                if (cur != null) {
                    setEans(cur, mNewBooks);
                    cur.close();
                }

                cur = mContext.getContentResolver().query(LastReadingPointProviderAPI.CONTENT_URI_NEW_BOOK_EAN, null, null, null, null);
                if (cur != null) {
                    removeEans(cur, mNewBooks);
                    cur.close();
                }
            } finally {
                // Closes whichever cursor was assigned last if an exception left it open.
                if (cur != null) {
                    if (!cur.isClosed()) {
                        cur.close();
                    }
                    cur = null;
                }
            }
        }
    }

    private synchronized void setEans(Cursor cur, HashMap ht) {
        if (cur == null) {
            return;
        }

        if (cur.getCount() > 0) {
            cur.moveToFirst();
            do {
                // Column 0 is read as the EAN and stored as both key and value, so duplicates
                // collapse to one entry; the count check keeps an empty cursor from being walked.
                ht.put(cur.getString(0), cur.getString(0));
            } while (cur.moveToNext());
        }
    }

    private synchronized void removeEans(Cursor cur, HashMap ht) {
        if (cur == null) {
            return;
        }

        if (cur.getCount() > 0) {
            cur.moveToFirst();
            do {
                ht.remove(cur.getString(0));
            } while (cur.moveToNext());
        }
    }

    public boolean isNew(String ean) {
        boolean isNew = false;

        synchronized (mNewBooks) {
            isNew = mNewBooks.containsKey(ean);
        }

        return isNew;
    }

    public void removeNewBook(String ean) {
        synchronized (mNewBooks) {
            mNewBooks.remove(ean);
        }
    }
}
