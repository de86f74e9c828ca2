/*
 * Lazily starts a named HandlerThread and builds one BookHandler on its looper for the reader
 * activity. The handler field is volatile and is checked both outside and inside the lock, so
 * concurrent first callers create only one handler and later calls return it without locking.
 */
package com.bn.nook.reader.util;

import android.os.HandlerThread;

import com.bn.nook.reader.activities.ReaderActivity;

public class ReaderLooperThread extends HandlerThread {
    private volatile BookHandler handler;
    private ReaderActivity readerActivity;
    private Object lock = new Object();

    public ReaderLooperThread(ReaderActivity readerActivity) {
        super("Reader-Looper", -1);
        this.readerActivity = readerActivity;
    }

    public BookHandler getHandler() {
        if(this.handler == null) {
            synchronized(this.lock) {
                if (this.handler == null) {
                    if(!this.isAlive()) {
                        try {
                            this.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // HandlerThread.getLooper blocks until the started thread has prepared its
                    // looper, so the handler is bound to a looper that is ready.
                    this.handler = new BookHandler(this.readerActivity, this.getLooper());
                }
            }
        }

        return this.handler;
    }
}
