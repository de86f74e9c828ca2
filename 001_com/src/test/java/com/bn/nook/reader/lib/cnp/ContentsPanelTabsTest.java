/*
 * Checks the reader's contents-panel tab views under Robolectric, each one built on a plain
 * activity that is created again before every test. The table-of-contents test makes chapters
 * whose start pages step by five, selects a page and checks which entry gets marked current. The
 * bookmark, note and looked-up-word tests hand in lists, then check list and hint visibility, row
 * text, and the tap and long-press listeners. The last test pages an e-paper recycler through its
 * footer.
 */
package com.bn.nook.reader.lib.cnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bn.nook.reader.lib.cnp.ui.CNPBookmarksTabView;
import com.bn.nook.reader.lib.cnp.ui.CNPContentsTabView;
import com.bn.nook.reader.lib.cnp.ui.CNPLookupWordsTabView;
import com.bn.nook.reader.lib.cnp.ui.CNPNotesTabView;
import com.bn.nook.widget.EpdGridLayoutManager;
import com.bn.nook.widget.EpdRecyclerView;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.epdcommon.view.EpdListFooterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.recyclerview.widget.RecyclerView;

import app.contents.ChapterListAdapter;
import app.contents.WordsListAdapter;
import app.toc.TocEntry;
import items.BookmarkItem;
import model.AnnotationItem;
import model.LookupWordItem;

/**
 * The tabs of the reader's contents panel: the table of contents follows the reader's page, the
 * bookmarks, notes and looked-up words list what they are given or show their hint, a note's text tells the panel,
 * and an e-paper list turns whole pages with its footer.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentsPanelTabsTest {
    /**
     * Set up fresh by open() for each test, and used as the context of every tab view built here.
     */
    private Activity activity;

    @Before
    public void open() {
        // setup() takes the activity through create, start and resume, so views built on it get a
        // live context and resources.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds count entries whose start pages step by five, with the page label the same number as
     * text. For count 3 the chapters start on pages 1, 6 and 11; for 25 they run from 1 up to 121.
     */
    private static CopyOnWriteArrayList<TocEntry> chapters(int count) {
        CopyOnWriteArrayList<TocEntry> entries = new CopyOnWriteArrayList<>();
        for (int i = 0; i < count; i++) {
            entries.add(new TocEntry("Chapter " + (i + 1), 1 + 5 * i, String.valueOf(1 + 5 * i)));
        }
        return entries;
    }

    @Test
    public void contentsMarkTheChapterOfTheReadersPage() {
        CNPContentsTabView tab = new CNPContentsTabView(activity);
        CopyOnWriteArrayList<TocEntry> entries = chapters(3);
        tab.setContents(entries);
        // The adapter has one row per entry, so three chapters give three rows.
        assertEquals(3, tab.getContentsListView().getAdapter().getCount());

        // Page 8 falls after chapter 2's start on page 6 and before chapter 3's start on page 11,
        // so the second entry is the one that must be marked. The mark is read straight off the
        // entry objects that were handed in.
        tab.setSelectionByPage(8);
        // Advances the paused main looper by 50 ms, so any work the selection posted or delayed
        // runs before the marks are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertFalse(entries.get(0).isCurrent());
        assertTrue(entries.get(1).isCurrent());
        // With the first chapter starting on page 1, the LCD adapter is expected to give -1 for 0.
        assertEquals(-1, tab.getContentListLcdAdapter().selectPage(0));
    }

    @Test
    public void bookmarksListThemOrShowTheHint() {
        CNPBookmarksTabView tab = new CNPBookmarksTabView(activity);
        // An empty list hides the list view and shows the hint, which the bookmarks tab keeps in
        // the notes hint view id.
        tab.setBookmarks(new ArrayList<>(), 0);
        assertEquals(View.GONE, tab.getBookmarksListView().getVisibility());
        assertEquals(activity.getString(R.string.cnp_bookmarks_hint),
                ((TextView) tab.findViewById(R.id.notes_hint_msg)).getText().toString());

        // One bookmark is enough to bring the list back with one row in the adapter.
        tab.setBookmarks(new ArrayList<>(Arrays.asList(
                new BookmarkItem(4, "5", "One", "/4/2:0", "", null, 1L, 1, ""))), 0);
        assertEquals(View.VISIBLE, tab.getBookmarksListView().getVisibility());
        assertEquals(1, tab.getBookmarksListAdapter().getCount());
    }

    @Test
    public void notesListTheirTextAndTellWhichWasTapped() {
        CNPNotesTabView tab = new CNPNotesTabView(activity);
        // isShown checks every ancestor up to an attached window, so the tab must be the content
        // view for the hint check to mean anything.
        activity.setContentView(tab);
        // The empty list shows the hint first, so the later check proves that a non-empty list
        // hides it again.
        tab.setNotes(new CopyOnWriteArrayList<>(), 0);
        CopyOnWriteArrayList<AnnotationItem> notes = new CopyOnWriteArrayList<>(Arrays.asList(
                new AnnotationItem("3", 3, "One", "Call me", "A whale", "#a6e0a4", 1L, 1L, "u1")));
        tab.setNotes(notes, 0);
        // the hint that the empty list showed goes with a note listed
        assertFalse(tab.findViewById(R.id.notes_hint_msg).isShown());
        // A one-element array lets the lambda store the position; -1 means no tap has been seen.
        int[] tapped = {-1};
        tab.setOnNoteClickListener((position, otherVersion) -> tapped[0] = position);

        // The row is built through getView with a throwaway parent, so no layout pass is needed to
        // reach its text.
        View row = tab.getNotesListAdapter().getView(0, null, new FrameLayout(activity));
        TextView note = row.findViewById(R.id.cnp_note_item_note_content);
        // The note view shows the annotation's "A whale" field, not its "Call me" field.
        assertEquals("A whale", note.getText().toString());
        note.performClick();
        assertEquals(0, tapped[0]);

        // Emptying the list again hides the list view.
        tab.setNotes(new CopyOnWriteArrayList<>(), 0);
        assertEquals(View.GONE, tab.getNotesListView().getVisibility());
    }

    @Test
    public void lookupWordsListInOrderAndTellATapAndALongPress() {
        CNPLookupWordsTabView tab = new CNPLookupWordsTabView(activity);
        // The words are handed in as "harpoon" then "whale", yet row 0 binds "whale", so the
        // adapter lists them the other way round. The trailing dots are in neither the shown word
        // nor getWord().
        tab.setWords(new ArrayList<>(Arrays.asList(
                new LookupWordItem(10, "en", "12", 12, "", "harpoon..."),
                new LookupWordItem(9, "en", "3", 3, "May 1", "whale..."))));
        LookupWordItem[] selected = {null};
        LookupWordItem[] deleted = {null};
        tab.setOnLookupWordSelectedListener(word -> selected[0] = word);
        tab.setOnLookupWordDeleteListener(word -> deleted[0] = word);

        WordsListAdapter adapter = tab.getLookupWordsListAdapter();
        assertEquals(2, adapter.getItemCount());
        // One holder is created and then rebound to each position in turn, the way a recycler
        // reuses it.
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(activity), 0);
        adapter.bindViewHolder((WordsListAdapter.WordHolder) row, 0);
        assertEquals("whale", ((TextView) row.itemView.findViewById(R.id.cnp_lookupword)).getText().toString());
        row.itemView.performClick();
        assertEquals("whale", selected[0].getWord());

        adapter.bindViewHolder((WordsListAdapter.WordHolder) row, 1);
        // Row 1 is "harpoon", whose time string is empty, and its time view is gone.
        assertEquals(View.GONE, row.itemView.findViewById(R.id.cnp_note_item_time).getVisibility());
        // A long press hands the currently bound word to the delete listener, so after rebinding
        // it is "harpoon".
        row.itemView.performLongClick();
        assertEquals("harpoon", deleted[0].getWord());
    }

    @Test
    public void epaperListTurnsPagesWithItsFooter() {
        EpdRecyclerView list = new EpdRecyclerView(activity);
        // Ten rows a page in one column; with 25 chapters that makes three pages, the count the
        // footer is given.
        EpdGridLayoutManager layout = new EpdGridLayoutManager(10, 1);
        list.setLayoutManager(layout);
        list.setAdapter(new ChapterListAdapter(activity, chapters(25), 10));
        EpdListFooterView footer = new EpdListFooterView(activity);
        list.setFooterView(footer);
        footer.setTotalPages(3);

        // Each next-page key moves the first visible row by a whole page: from 0 to 10, then to
        // 20. The third press leaves it at 20, since page 3 is the last, and the footer then reads
        // 3.
        footer.onNextPageKeyEvent(null);
        assertEquals(10, layout.findFirstVisibleItemPosition());
        footer.onNextPageKeyEvent(null);
        footer.onNextPageKeyEvent(null);
        assertEquals(20, layout.findFirstVisibleItemPosition());
        assertEquals(3, footer.getPageNumber());

        list.scrollToPosition(10);
        // updateCurrentPage works the footer's page out from the first visible row: row 10, at ten
        // rows a page, is page 2.
        list.updateCurrentPage();
        assertEquals(2, footer.getPageNumber());
        // From page 2, going back one page returns to row 0.
        footer.onPreviousPageKeyEvent(null);
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }
}
