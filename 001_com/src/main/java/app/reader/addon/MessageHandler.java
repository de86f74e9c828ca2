package app.reader.addon;

import android.os.Message;

/**
 * Receives the messages dispatched by the AddOnManager
 */
public interface MessageHandler {

    /**
     * Reports whether this handler is enabled.
     */
    public boolean isEnabled();

    /**
     * Called for each dispatched message, on the sender's thread or the UI thread.
     */
    public void handleMessage(Message msg);

    /** Whether the handler's view (a panel or popup) shows now. */
    public default boolean isShowing() {
        return false;
    }
}
