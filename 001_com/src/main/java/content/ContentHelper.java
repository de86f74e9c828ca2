package content;

import com.bn.nook.reader.activities.ReaderActivity;
import com.lorvoro.lib.epdcommon.EpdUtils;

/**
 * The page turns of the fast page-turn keys on an e-paper screen: each turn is a fast refresh, and
 * the screen is marked as needing a full refresh until refresh() gives it one.
 */
public class ContentHelper {
    private final ReaderActivity activity;
    private boolean fullRefreshed = true;

    public ContentHelper(ReaderActivity activity) {
        this.activity = activity;
    }

    /** Turns one page: direction 1 is forward, 0 is back. */
    public void turnPage(int direction) {
        fullRefreshed = false;
        activity.sendReaderMessage(direction == 1 ? 7 : 17, 0, 0, null);
    }

    /** Gives the reader's view a full refresh. */
    public void refresh() {
        if (activity.getBookmarkManager() != null) {
            EpdUtils.refreshView(activity.getBookmarkManager().getRootView(), true);
        }
        fullRefreshed = true;
    }

    public boolean isFullRefreshed() {
        return fullRefreshed;
    }
}
