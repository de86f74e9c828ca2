package app.reader.addon;

import android.content.Context;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

import com.bn.nook.cloud.iface.Log;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.ui.ReaderPanel;
import com.bn.nook.reader.util.DrpReaderEngine;

import java.lang.ref.WeakReference;

import reader.state.BookState;

/**
 * Applies per-message side effects, then fans reader messages out to the handler array. Unknown
 * codes are dropped.
 */
public class AddOnManager {

    private MessageHandler[] handlers;
    private MessageHandler primaryHandler;
    private MessageHandler secondaryHandler;
    private MessageHandler tertiaryHandler;
    private MessageHandler quaternaryHandler;

    /**
     * Weak, so the manager does not keep a finished activity alive. getActivity returns null once
     * it is collected.
     */
    private final WeakReference activityRef;

    /**
     * Construct this manager for the given ReaderActivity
     *
     * @param activity The ReaderActivity to which this manager will send requests.
     */
    public AddOnManager(ReaderActivity activity) {
        this.activityRef = new WeakReference<ReaderActivity>(activity);
    }

    /**
     * Refreshes the layout of the given panel; called on the UI thread.
     *
     * @param panel The panel to refresh.
     */
    private static void refreshPanelLayout(ReaderPanel panel) {
        panel.refreshLayout(1, true);
    }

    /**
     * Shows the overlay of the given panel; called on the UI thread.
     *
     * @param panel The panel to update.
     */
    private static void showPanelOverlay(ReaderPanel panel) {
        panel.setOverlayVisible(true);
    }

    /**
     * Called on the UI thread to pass a message on to the MessageHandlers.
     *
     * @param msg The message to send to our MessageHandlers
     */
    private void dispatchOnUi(Message msg) {
        dispatchToHandlers(msg);
    }

    /**
     * Sends a message to all of our MessageHandlers
     * @param msg The message to send
     */
    private synchronized void dispatchToHandlers(Message msg) {
        // Synchronized, so two dispatches never run the handlers at once. With no array set, or
        // after clearHandlers, the message is dropped.
        if (handlers == null) return;

        for (int i=0; i<handlers.length; i++) {
            try {
                handlers[i].handleMessage(msg);
            } catch (Exception e) {
                Log.d("AddOnManager", "handleMessage threw for " + msg.what + ": " + e);
            }
        }
    }

    /**
     * Returns the quaternary handler
     *
     * @return The saved quaternary handler.
     */
    public MessageHandler getQuaternaryHandler() {
        return quaternaryHandler;
    }

    /**
     * Returns the secondary handler
     *
     * @return The saved secondary handler.
     */
    public MessageHandler getSecondaryHandler() {
        return secondaryHandler;
    }

    /**
     * Returns the tertiary handler
     *
     * @return The saved tertiary handler.
     */
    public MessageHandler getTertiaryHandler() {
        return tertiaryHandler;
    }

    /**
     * Returns the primary handler
     *
     * @return The saved primary handler.
     */
    public MessageHandler getPrimaryHandler() {
        return primaryHandler;
    }

    public ReaderActivity getActivity() {
        return (ReaderActivity) this.activityRef.get();
    }

    /** The reader screen, by the name that the contents panel uses. */
    public ReaderActivity getReaderActivity() {
        return getActivity();
    }

    /**
     * Sends a message to our MessageHandlers.
     *
     * @param what The message type
     */
    public void sendMessage(int what) {
        Message msg = Message.obtain();
        msg.what = what;
        dispatchMessage(msg);
    }

    /**
     * Sends a message to our MessageHandlers.
     *
     * @param what The message type
     * @param arg1 The first argument
     */
    public void sendMessageWithArg(int what, int arg1) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        dispatchMessage(msg);
    }

    /**
     * Sends a message to our MessageHandlers.
     *
     * @param what The message type
     * @param arg1 The first argument
     * @param arg2 the second argument
     */
    public void sendMessageWithArgs(int what, int arg1, int arg2) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        dispatchMessage(msg);
    }

    /**
     * Dispatches a Message to all of the MessageHandlers handleMessage() method.
     *
     * @param msg The Message to dispatch.
     */
    public void dispatchMessage(Message msg) {

        // A missing or inactive activity drops the message before any side effect.
        ReaderActivity activity = getActivity();

        // No active activity, so do not send any messages
        if (activity == null || activity.isInactive()) return;

        Log.d("AddOnManager", "handleMessage : " + msg.what);
        // Cases that break reach the shared dispatch at the end. Cases that return either dispatch
        // themselves or not at all.
        switch (msg.what) {
            // Hide the soft keyboard, then send to all handlers
            case 0:
            case 19:
            case 25:
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).
                        hideSoftInputFromWindow(activity.getBookmarkManager().getWindowToken(), 0);
                break;

			// Send to the handlers on the UI thread
            case 1:
			case 3:
			case 4:
			case 10:
            case 22: {
                // msg is delivered later on the UI thread, so the sender must not change it after
                // sending.
                activity.runOnUiThread(()-> dispatchOnUi(msg));
                return;
            }

            // Send to all handlers
            case 2:
            case 8:
            case 11:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 23:
            case 24:
            case 27:
            case 28:
            case 29:
            case 30:
                break;

			case 5:
			case 6:
			case 7:
			case 14:
			case 20:
			case 21:
			    // The overlay is posted to the UI thread, while dispatch below runs on the calling
			    // thread. Handlers may therefore see the message before the overlay appears.
			    if (BookState.getInstance().isDrp()) {
                    DrpReaderEngine pageList = ReaderActivity.getReaderHelper();
                    if (pageList != null) {
                        ReaderPanel panel = pageList.getReaderPanel();
                        if (panel != null) {
                            activity.runOnUiThread(()-> showPanelOverlay(panel));
                        }
                    }
                }
                activity.hideActionBar2();
                activity.setPureReadingMode();
				dispatchToHandlers(msg);
				return;

			case 9:
				// arg1 of 26 leaves the bookmark manager open. Any other value hides it first.
				if (msg.arg1!= 26)
				    activity.getBookmarkManager().hide(true);
				dispatchToHandlers(msg);
				return;
			case 18:
			    activity.showActionBar();
                dispatchToHandlers(msg);
                // Handlers get the message before the panel refresh is posted.
                if (BookState.getInstance().isDrp()) {
                    DrpReaderEngine pageList = ReaderActivity.getReaderHelper();
                    if (pageList != null) {
                        ReaderPanel panel = pageList.getReaderPanel();
                        if (panel != null) {
                            // MUST run on UI thread!
                            activity.runOnUiThread(()-> refreshPanelLayout(panel));
                        }
                    }
                }
                return;
			case 31:
				dispatchToHandlers(msg);
				return;
			case 32:
				dispatchToHandlers(msg);
				return;
			// Unknown messages are not sent
			default:
				return;
        }

        dispatchToHandlers(msg);
    }

    /**
     * Sends message 7 directly to the tertiary handler.
     */
    public void notifyRefresh() {
        // Bypasses the handler array and the activity check. setTertiaryHandler must have been
        // called first.
        Message msg = Message.obtain();
        msg.what = 7;
        tertiaryHandler.handleMessage(msg);
    }

    /**
     * Sets up the AddOn Handlers.
     *
     * @param handlers The MessageHandlers to be used.
     */
    public void setHandlers(MessageHandler[] handlers) {
        // The array is stored as given, not copied.
        this.handlers = handlers;
    }

    /**
     * Remove all the MessageHandlers
     */
    public void clearHandlers() {
        // Later dispatches are dropped until setHandlers is called again.
        handlers = null;
        primaryHandler = null;
        secondaryHandler = null;
        tertiaryHandler = null;
        quaternaryHandler = null;
    }

    /**
     * Sets the quaternary handler.
     *
     * @param h The MessageHandler to be used
     */
    public void setQuaternaryHandler(MessageHandler h) {
        quaternaryHandler = h;
    }

    /**
     * Sets the secondary handler.
     *
     * @param h The MessageHandler to be used
     */
    public void setSecondaryHandler(MessageHandler h) {
        secondaryHandler = h;
    }

    /**
     * Sets the tertiary handler.
     *
     * @param h The MessageHandler to be used
     */
    public void setTertiaryHandler(MessageHandler h) {
        tertiaryHandler = h;
    }

    /**
     * Sets the primary message handler.
     *
     * @param h The MessageHandler to be used
     */
    public void setPrimaryHandler(MessageHandler h) {
        primaryHandler = h;
    }
}
