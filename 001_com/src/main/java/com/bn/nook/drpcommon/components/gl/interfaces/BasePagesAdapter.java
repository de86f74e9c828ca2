/*
 * Loads page images in the background on a pool of two threads. doLoad wraps getImage for the
 * page's mIndex in a FutureTask, queues it, and hands the task back so the caller can poll it,
 * read its result or cancel it. Subclasses supply getSize and getImage.
 */
package com.bn.nook.drpcommon.components.gl.interfaces;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * OpenGL specific PagesAdapter implementation. Contains utility function that loads
 * page images asynchronously.
 */
public abstract class BasePagesAdapter {
    /**
     * Loading textures number.
     */
    private static int sThreadsCount = 2;

    /**
     * Service for loading bitmaps asynchronously.
     */
    private ExecutorService sExecutorService = new ThreadPoolExecutor(sThreadsCount,
    sThreadsCount,
    1000l,
    TimeUnit.MILLISECONDS,
    new LinkedBlockingQueue<Runnable>());

    {
        ((ThreadPoolExecutor) sExecutorService).allowCoreThreadTimeOut(true);
    }


    public abstract int getSize();
    /**
     * Runs on pool threads, so up to two calls can overlap.
     */
    public abstract TextureData getImage(int index) throws InterruptedException;



    public FutureTask<TextureData> doLoad(final BasePage page)
    {
        FutureTask<TextureData> task = new FutureTask(new Callable<TextureData>() {
            @Override
            public TextureData call() throws Exception {
                return BasePagesAdapter.this.getImage(page.mIndex);
            }
        });
        // The queue is unbounded, so extra tasks wait rather than being rejected. Idle threads end
        // after 1000 ms.
        sExecutorService.execute(task);
        return task;
    }

}
