package pageScrubber;

import android.os.Handler;
import android.os.Message;

/**
 * A task that runs on a worker thread and then hands its result to the handler that waits for it,
 * in the message that {@link #createMessage} makes.
 */
public abstract class WorkerThread2 implements Runnable {
    protected Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public abstract Message createMessage(int what);
}
