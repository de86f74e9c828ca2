package scrubber;

import com.bn.nook.reader.activities.ReaderActivity;

/**
 * The fast page-turn keys of e-paper devices: each press scrubs one page forward (1) or back (0).
 */
public class PageScrubber {
    private ReaderActivity activity;

    public PageScrubber(ReaderActivity activity) {
        this.activity = activity;
    }

    public void scrubToPage(int direction) {
        if (activity != null && activity.isBookOpen()) {
            activity.sendReaderMessage(direction == 1 ? 8 : 18, 0, 0, null);
        }
    }

    public void release() {
        activity = null;
    }
}
