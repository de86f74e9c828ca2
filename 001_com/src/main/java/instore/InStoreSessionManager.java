package instore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A read-in-store session: a book read in a store is open for the store's time, in minutes, and
 * the reader closes when the time is up or the session is ended.
 */
public class InStoreSessionManager {
    private static final InStoreSessionManager INSTANCE = new InStoreSessionManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> reader;
    private final Runnable timeout = this::terminateSession;

    public static InStoreSessionManager getInstance() {
        return INSTANCE;
    }

    public void start(Activity activity, int minutes) {
        reader = new WeakReference<>(activity);
        handler.removeCallbacks(timeout);
        if (minutes > 0) {
            handler.postDelayed(timeout, minutes * 60_000L);
        }
    }

    public boolean isActive() {
        return reader != null && reader.get() != null;
    }

    /** Ends the session without closing the reader. */
    public void endSession() {
        handler.removeCallbacks(timeout);
        reader = null;
    }

    /** Ends the session and closes its reader. */
    public void terminateSession() {
        Activity activity = reader == null ? null : reader.get();
        endSession();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
