/*
 * HandlerThread named "Reader-Looper" that creates one BookHandlerLib bound to its own looper on
 * first request.
 */
package com.bn.nook.reader.lib.util;

import android.os.HandlerThread;

public class ReaderLooperLib extends HandlerThread {

    private volatile BookHandlerLib mBookHandlerLib;
    private Object mSyncObject = new Object();

    public ReaderLooperLib() {
        super("Reader-Looper", -1);
    }
    
    public BookHandlerLib getBookHandlerLib() {
        // getLooper waits until the thread's looper is ready, so start must be called first.
        // volatile makes the double check publish a fully built handler.
        if (mBookHandlerLib == null) {
            synchronized (mSyncObject) {
                if (mBookHandlerLib == null) {
                    mBookHandlerLib = new BookHandlerLib(this.getLooper());
                }
            }
        }

        return mBookHandlerLib;
    }

}
