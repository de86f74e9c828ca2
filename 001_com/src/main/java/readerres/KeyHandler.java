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
    private com.bn.nook.reader.activities.ReaderActionManager actions;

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
     * reader's own): the page turns when the page view's key rule lets it; gives false for any
     * other key.
     */
    public boolean handleKey(int keyCode) {
        if (!activity.isBookOpen() || com.bn.nook.app.NookApplication.hasFeature(50)) {
            return false;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (activity.getReaderMainView().onPaginationKeyDown()) {
                    activity.sendReaderMessage(7, 0, 0, null);
                }
                return true;
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (activity.getReaderMainView().onPaginationKeyDown()) {
                    activity.sendReaderMessage(17, 0, 0, null);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Runs a menu action through the reader's action manager (5 toggles the bookmark of the page,
     * 3 opens the search bar, 6 the go-to-page field, 7 the lookup history, 10 the contents panel,
     * ...), as its key map does.
     */
    public void dispatchAction(int action) {
        if (actions == null) {
            actions = new com.bn.nook.reader.activities.ReaderActionManager(activity);
        }
        actions.doAction(action);
    }
}
