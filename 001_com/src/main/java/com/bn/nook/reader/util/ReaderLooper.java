/*
 * Runs a named HandlerThread and lazily creates one BookHandler on its looper. Double-checked
 * locking on a volatile field starts the thread on first use if it is not alive.
 */
package com.bn.nook.reader.util;

import android.os.HandlerThread;

import com.bn.nook.reader.activities.ReaderActivity;

public class ReaderLooper extends HandlerThread {
    private volatile BookHandler mBookHandler;
    private Object mSyncObject = new Object();
    private ReaderActivity mReaderActivity;

    public ReaderLooper(ReaderActivity readerActivity) {
        super("Reader-Looper", -1);
        mReaderActivity = readerActivity;
    }


    public BookHandler getBookHandler() {
        if (mBookHandler == null) {
            synchronized (mSyncObject) {
                if (mBookHandler == null) {
                    if (!isAlive()) {
                        try {
							start();
                        } catch (Exception e) {
							e.printStackTrace();
                        }
                    }
                    // getLooper waits until the started thread has prepared its looper.
                    mBookHandler = new BookHandler(mReaderActivity,getLooper());
                }
            }
        }
        return mBookHandler;
    }

}
