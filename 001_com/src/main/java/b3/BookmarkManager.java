package b3;

import com.bn.nook.reader.activities.ReaderActivity;

/**
 * The bookmark controls of one reader screen: the reader's bookmark set is the reader's own, and
 * this holds the screen it belongs to.
 */
public class BookmarkManager {
    private final ReaderActivity activity;

    public BookmarkManager(ReaderActivity activity) {
        this.activity = activity;
    }

    public ReaderActivity getActivity() {
        return activity;
    }
}
