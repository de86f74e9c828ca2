/*
 * One test opens a book, waits until both the book and its chapter list are loaded, and brings up
 * the contents panel as a popup window. It reads the Contents tab's rows through the list's
 * adapter, checks them, and taps the second chapter to turn to page 2. Then it twice picks the
 * footer option from the brightness item's dialog, which hides the page footer and shows it again.
 * The two helpers build a row view from the adapter or count the rows, and they tolerate a list
 * that is not there yet, so polling can start early.
 */
package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.reader.activities.ReaderActivity;
import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import reader.state.BookState;
import readerres.KeyHandler;

/**
 * The contents panel's Contents tab lists the chapters of a book opened for the first time, with
 * their pages, and a tap on one turns to it; the book stays reflowable, so the footer option of the
 * brightness item's dialog hides the page footer and shows it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderContentsTest extends ReaderTestBase {

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void contentsTabListsTheChaptersAndOpensOne() throws Exception {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent()).setup().get();
        // The Contents tab reads the chapters from BookState, so the wait covers both the open
        // book and the loaded chapter list.
        runUntil(() -> reader.isBookOpen() && BookState.getInstance().isChapterListLoaded());
        // Dispatching this key action brings up the panel; the panel is not shown at once, so the
        // test waits for the popup to be showing.
        KeyHandler.getInstance().dispatchAction(10);
        runUntil(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        View panel = shadowOf(app).getLatestPopupWindow().getContentView();
        panel.findViewById(R.id.cnp_contents_tab_button).performClick();
        runUntil(() -> rows(panel) > 0);
        // Exactly two rows, one per chapter of the test book.
        assertEquals(2, rows(panel));
        ListView list = panel.findViewById(R.id.table_of_contents_list);
        assertHaveRoom(panel.getRootView(), list);
        assertEquals("One / Page 1", row(list, 0));
        assertEquals("Two / Page 2", row(list, 1));

        // The arguments tap position 1 with id 1, the second chapter, using a row view that
        // getView builds fresh.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        runUntil(() -> Integer.valueOf(2).equals(reader.getCurrentPageNumber()));
        assertEquals(Integer.valueOf(2), reader.getCurrentPageNumber());
        assertFalse(BookState.getInstance().isFixedLayoutBook());

        View footer = reader.findViewById(R.id.reader_page_info);
        // The same option is picked on each pass: the first pass expects the footer hidden (GONE),
        // the second expects it VISIBLE again.
        for (int shown : new int[] {View.GONE, View.VISIBLE}) {
            // The option is found by layout position, as the second child of the first child of
            // the dialog's content frame, so reordering that layout breaks this step.
            reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_adjust_brightness));
            ((ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0))
                    .getChildAt(1).performClick();
            runUntil(() -> footer.getVisibility() == shown);
            assertEquals(shown, footer.getVisibility());
        }
    }

    /**
     * Returns 0 while the list or its adapter is missing, so runUntil can poll before the tab has
     * been inflated.
     */
    private static int rows(View panel) {
        ListView list = panel.findViewById(R.id.table_of_contents_list);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /**
     * Builds a fresh row view for the position and joins its chapter name and page as "name /
     * page", for example "One / Page 1".
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.cnp_item_chapter_name)).getText() + " / "
                + ((TextView) row.findViewById(R.id.cnp_item_chapter_page)).getText();
    }
}
