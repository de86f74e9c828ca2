package readerres;

import android.view.KeyEvent;

import com.bn.nook.reader.activities.ReaderActivity;

/**
 * The reader's hardware keys: the page keys turn pages, and the menu actions of the options menu
 * are dispatched as the same reader messages by number.
 */
public class KeyHandler {
    private static KeyHandler sInstance;

    private final ReaderActivity activity;

    public KeyHandler(ReaderActivity activity) {
        this.activity = activity;
        sInstance = this;
    }

    /** The key handler of the reader opened last (the source that the panels name with a refresh). */
    public static KeyHandler getInstance() {
        return sInstance;
    }

    /**
     * Handles the page keys while the book is open (the fast page-turn keys of feature 50 are the
     * reader's own); gives false for any other key.
     */
    public boolean handleKey(int keyCode) {
        if (!activity.isBookOpen() || com.bn.nook.app.NookApplication.hasFeature(50)) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                activity.sendReaderMessage(7, 0, 0, null);
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                activity.sendReaderMessage(17, 0, 0, null);
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs a menu action: 5 toggles the bookmark of the page, 3 opens the search bar, 10 opens the
     * contents panel (the reader's action manager), and the others (details, go to page, share,
     * settings, lookup, text settings) go to the add-ons as message 11 with the action, as the
     * lookup request does.
     */
    public void dispatchAction(int action) {
        if (action == 5) {
            activity.toggleBookmark();
        } else if (action == 3) {
            activity.getAnalyticsTracker().sendMessage(17);
        } else if (action == 10) {
            new com.bn.nook.reader.activities.ReaderActionManager(activity).doAction(action);
        } else {
            activity.getAnalyticsTracker().sendMessageWithArg(11, action);
        }
    }
}
