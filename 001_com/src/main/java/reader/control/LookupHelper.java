package reader.control;

import com.bn.nook.reader.activities.ReaderActivity;

/**
 * The lookup words of the open book (the words looked up in the dictionary while reading), as the
 * reader's contents panel lists them.
 */
public class LookupHelper {
    private final ReaderActivity activity;
    private boolean loaded;

    public LookupHelper(ReaderActivity activity) {
        this.activity = activity;
    }

    /** Lists the book's lookup words again from the store. */
    public void refresh() {
        activity.getBookmarkStore().refresh();
        loaded = true;
    }

    /** Forgets the words of the book that was open before. */
    public void reset() {
        loaded = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isBookOpen() {
        return activity.isBookOpen();
    }
}
