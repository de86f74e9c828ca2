package com.lorvoro.lib.library;

import android.app.Application;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.cloud.iface.Log;
import com.lorvoro.library.common.dao.LibraryDao;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * The library's sub-app: it owns the library data access and preferences, and one background
 * thread (with a looper, so cursors and adapters made there hear of changes) on which library
 * screens run their queries (BgUiTask) in order, handing each result back to the UI thread; a
 * task starts once the one before it is done on the UI thread. Tasks are kept per owner so a screen going away can cancel its own.
 */
public class LibraryApplication implements NookApplication.SubApp {
    private static final String TAG = "LibraryApplication";

    private static LibraryDao sDao = null;
    private static LibraryPreferences sPreferences = null;
    private static boolean sSupportLargeGrid = false;
    private static boolean sEnableFpsTest = false;

    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());
    private static final LinkedBlockingDeque<BgUiTask<?, ?>> sQueue = new LinkedBlockingDeque<>();
    private static HandlerThread sWorker = null;
    private static Handler sWorkerHandler = null;
    private static volatile BgUiTask<?, ?> sRunning = null;

    @Override
    public void onCreate(Application application) {
        sDao = new LibraryDao(application, true);
        sPreferences = new DefaultLibraryPreferences(application, sDao);
        sQueue.clear();
        sRunning = null;
        startWorker();
    }

    @Override
    public void onDestroy() {
        synchronized (LibraryApplication.class) {
            for (BgUiTask<?, ?> task : sQueue) {
                task.cancel();
            }
            sQueue.clear();
            if (sWorker != null) {
                sWorker.quit();
                sWorker = null;
            }
        }
    }

    public static LibraryDao getDao() {
        return sDao;
    }

    public static LibraryPreferences getPreferences() {
        return sPreferences;
    }

    public static boolean isSupportLargeGrid() {
        return sSupportLargeGrid;
    }

    public static void setSupportLargeGrid(boolean supportLargeGrid) {
        sSupportLargeGrid = supportLargeGrid;
    }

    public static boolean isEnableFpsTest() {
        return sEnableFpsTest;
    }

    public static void enableFpsTest(boolean enable) {
        sEnableFpsTest = enable;
    }

    public static long currentThreadId() {
        return Thread.currentThread().getId();
    }

    /**
     * Queues the task behind the others
     */
    public static void execute(BgUiTask<?, ?> task, Object owner) {
        task.mOwner = owner;
        task.mCancelled = false;
        sQueue.offerLast(task);
        startWorker();
        sWorkerHandler.post(LibraryApplication::runNext);
    }

    /**
     * Runs the task before the ones already waiting
     */
    public static void executeFirst(BgUiTask<?, ?> task, Object owner) {
        task.mOwner = owner;
        task.mCancelled = false;
        sQueue.offerFirst(task);
        startWorker();
        sWorkerHandler.post(LibraryApplication::runNext);
    }

    public static void executeFirst(BgUiTask<?, ?> task) {
        executeFirst(task, null);
    }

    /**
     * Drops the owner's waiting tasks; one already running does not reach runOnUi
     */
    public static void cancelTasks(Object owner) {
        Iterator<BgUiTask<?, ?>> it = sQueue.iterator();
        while (it.hasNext()) {
            BgUiTask<?, ?> task = it.next();
            if (task.mOwner == owner) {
                task.cancel();
                it.remove();
            }
        }
        BgUiTask<?, ?> running = sRunning;
        if (running != null && running.mOwner == owner) {
            running.cancel();
        }
    }

    private static synchronized void startWorker() {
        if (sWorker != null) {
            return;
        }
        sWorker = new HandlerThread("LibraryTasks");
        sWorker.start();
        sWorkerHandler = new Handler(sWorker.getLooper());
    }

    /**
     * Runs the first waiting task on the library thread, unless one is still in hand; a task is
     * in hand until its UI step is done.
     */
    private static void runNext() {
        if (sRunning != null) {
            return;
        }
        BgUiTask<?, ?> task = sQueue.pollFirst();
        if (task == null) {
            return;
        }
        sRunning = task;
        boolean posted = false;
        try {
            posted = task.runAndPost(sDao);
        } catch (RuntimeException e) {
            Log.e(TAG, "task failed", e);
        } finally {
            if (!posted) {
                taskDone();
            }
        }
    }

    /** The task in hand is done: the next one may start. */
    private static void taskDone() {
        sRunning = null;
        sWorkerHandler.post(LibraryApplication::runNext);
    }

    /**
     * Work with an input: runInBg on the library thread with the library data, then runOnUi on
     * the UI thread with its result, unless cancelled in between
     */
    public abstract static class BgUiTask<I, O> {
        private I mInput;
        private volatile boolean mCancelled = false;
        Object mOwner = null;

        public BgUiTask() {
        }

        public BgUiTask(I input) {
            mInput = input;
        }

        public void setInput(I input) {
            mInput = input;
        }

        public void cancel() {
            mCancelled = true;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        protected abstract O runInBg(I input, LibraryDao dao);

        protected void runOnUi(I input, O output) {
        }

        /** Runs the work and posts its UI step; false when cancelled before it ran. */
        boolean runAndPost(LibraryDao dao) {
            if (mCancelled) {
                return false;
            }
            final I input = mInput;
            final O output = runInBg(input, dao);
            sUiHandler.post(() -> {
                try {
                    if (!mCancelled) {
                        runOnUi(input, output);
                    }
                } finally {
                    taskDone();
                }
            });
            return true;
        }
    }
}
