package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.util.ReaderHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import readerres.KeyHandler;

/**
 * The menu's bookmark item adds a bookmark to the page, which the bookmarks tab of the contents
 * panel lists and the core context's store keeps; the same item removes it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderBookmarkTest extends ReaderTestBase {

    @Test
    public void bookmarkIsAddedAndRemoved() throws Exception {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent()).setup().get();
        runUntil(() -> reader.isBookOpen() && Integer.valueOf(1).equals(reader.getCurrentPageNumber()));

        KeyHandler.getInstance().dispatchAction(5);
        runUntil(() -> reader.getBookmarkStore().isBookmarked(1));
        assertTrue(reader.getBookmarkStore().isBookmarked(1));
        // the bookmarks tab's list, and the store that the library and sync read
        assertEquals(1, ReaderHelper.buildPageList(reader).size());
        assertEquals(1, ReaderApplication.getCoreContext().getBookmarksStorage().load(reader.getBookmarkStore().getBookEan()).size());

        KeyHandler.getInstance().dispatchAction(5);
        runUntil(() -> !reader.getBookmarkStore().isBookmarked(1));
        assertFalse(reader.getBookmarkStore().isBookmarked(1));
        assertEquals(0, ReaderHelper.buildPageList(reader).size());
        assertEquals(0, ReaderApplication.getCoreContext().getBookmarksStorage().load(reader.getBookmarkStore().getBookEan()).size());
    }
}
