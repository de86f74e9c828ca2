package reader.engine;

import org.readium.nook.sdk.android.SpineItem;

import java.util.List;

/**
 * What the EPUB3 reader tells its footer scrubber about the open book: the page direction, the
 * spine, the spread that a page belongs to, and whether the scrubber and its thumbnails are on.
 */
public interface PageNavigationCallback {
    boolean isRightToLeft();

    List<SpineItem> getSpineItems();

    /** Pages shown together (a spread) have the same group. */
    int getPageGroup(int pageIndex);

    boolean canScrub();

    boolean isThumbnailScrubberEnabled();
}
