/*
 * Every task is submitted to one single-thread executor built from the given ThreadFactory, so
 * tasks run in the order they were submitted. The Future of each task is kept so that the ones
 * still queued can be cancelled.
 */
package ud;

import com.lorvoro.lib.search.util.NamedTask;
import com.lorvoro.lib.search.util.NamedTaskExecutor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the search tasks one after another on a thread of its own.
 */
public class ThreadedTaskExecutor implements NamedTaskExecutor {
    private final ExecutorService executor;
    private final CopyOnWriteArrayList<Future<?>> pending = new CopyOnWriteArrayList<>();

    public ThreadedTaskExecutor(ThreadFactory threadFactory) {
        executor = Executors.newSingleThreadExecutor(threadFactory);
    }

    @Override
    public void execute(NamedTask task) {
        // Finished futures are pruned on every submit, so the list holds only tasks that are
        // queued or running.
        pending.removeIf(Future::isDone);
        pending.add(executor.submit(task));
    }

    @Override
    public void cancelPendingTasks() {
        for (Future<?> f : pending) {
            // cancel(false) stops a queued task from starting but does not interrupt one that is
            // already running.
            f.cancel(false);
        }
        pending.clear();
    }

    public void cancelAll() {
        cancelPendingTasks();
    }
}
