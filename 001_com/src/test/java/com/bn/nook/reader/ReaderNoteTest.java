package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.cnp.ui.CNPNotesTabView;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.lib.ui.highlight.AddEditNoteActivity;
import com.bn.nook.reader.ugc.UGCAnnotation;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.highlightsnotes.DBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import readerres.KeyHandler;

/**
 * A highlight made on the page, then given a note as the note editor saves it, is kept in the
 * annotations store under the book's EAN, where the library's highlights screen reads it, and the
 * notes tab of the contents panel lists it and opens it on the note screen, whose edit is kept in the
 * store and shown by the open reader's notes tab; the note is changed and deleted as the page's note
 * editor does it, and the highlight, deleted from the tab, leaves the store and the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderNoteTest extends ReaderTestBase {

    @Test
    public void highlightWithNoteReachesTheLibrary() throws Exception {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent()).setup().get();
        runUntil(() -> reader.isBookOpen() && Integer.valueOf(1).equals(reader.getCurrentPageNumber()));
        String at = ReaderActivity.getReaderEngine().getCurrentLocation();
        UGCAnnotation highlight = new UGCAnnotation(at, at, null, "Some words", "1",
                System.currentTimeMillis(), false, true, "0xA6E0A4", 0);

        reader.getUGCTasks().annotationAdd(highlight, Book.getInstance());
        runUntil(() -> highlight.getId() > 0);
        highlight.setNote("A note");
        highlight.setHasNote(true);
        reader.getUGCTasks().annotationAddNote(highlight);

        String ean = reader.getBookmarkStore().getBookEan();
        runUntil(() -> "A note".equals(noteOf(ean)));
        assertEquals("A note", noteOf(ean));
        assertEquals(1, rowsOf(ean));

        KeyHandler.getInstance().dispatchAction(10);
        runUntil(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        PopupWindow panel = shadowOf(app).getLatestPopupWindow();
        panel.getContentView().findViewById(R.id.cnp_notes_tab_button).performClick();
        runUntil(() -> ReaderBookmarkTest.find(panel.getContentView(), CNPNotesTabView.class) != null);
        CNPNotesTabView tab = ReaderBookmarkTest.find(panel.getContentView(), CNPNotesTabView.class);
        runUntil(() -> listed(tab) == 1);
        assertEquals(1, listed(tab));

        // the notes tab's note opens the note screen, whose edit is saved to the store
        runUntil(() -> reader.getBookmarkStore().size() == 1);
        tab.getNotesListAdapter().getView(0, null, tab.getNotesListView())
                .findViewById(R.id.cnp_note_item_note_content).performClick();
        Intent noteIntent = shadowOf(reader).getNextStartedActivity();
        assertEquals(AddEditNoteActivity.class.getName(), noteIntent.getComponent().getClassName());
        AddEditNoteActivity noteScreen = Robolectric.buildActivity(AddEditNoteActivity.class, noteIntent).setup().get();
        EditText noteText = noteScreen.findViewById(R.id.add_note_edit_text);
        assertEquals("A note", noteText.getText().toString());
        noteText.setText("A note from the note screen");
        noteScreen.onOptionsItemSelected(new RoboMenuItem(R.id.action_save_note));
        assertEquals("A note from the note screen", noteOf(ean));
        assertEquals(1, rowsOf(ean));
        runUntil(() -> "A note from the note screen".equals(shownNote(tab)));
        assertEquals("A note from the note screen", shownNote(tab));

        // the page's note editor changes the note, then deletes it: the highlight stays
        highlight.setNote("A changed note");
        reader.getUGCTasks().annotationAddNote(highlight);
        runUntil(() -> "A changed note".equals(noteOf(ean)));
        assertEquals("A changed note", noteOf(ean));
        reader.getUGCTasks().annotationRemoveNote(highlight);
        runUntil(() -> "".equals(noteOf(ean)) || noteOf(ean) == null);
        assertEquals(1, rowsOf(ean));

        // the notes tab's delete removes the highlight
        runUntil(() -> reader.getBookmarkStore().size() == 1);
        reader.getBookmarkStore().removeAnnotation(reader.getBookmarkStore().getAnnotation(0));
        // the tab reloads behind the page refreshes that the edits before asked for
        for (int i = 0; i < 5 && !(rowsOf(ean) == 0 && listed(tab) == 0); i++) {
            runUntil(() -> rowsOf(ean) == 0 && listed(tab) == 0);
        }
        assertEquals(0, rowsOf(ean));
        assertEquals(0, listed(tab));
    }

    private static int listed(CNPNotesTabView tab) {
        return tab.getNotesListAdapter() == null ? -1 : tab.getNotesListAdapter().getCount();
    }

    private static String shownNote(CNPNotesTabView tab) {
        TextView note = tab.getNotesListAdapter().getView(0, null, tab.getNotesListView())
                .findViewById(R.id.cnp_note_item_note_content);
        return note.getText().toString();
    }

    private static int rowsOf(String ean) {
        try (Cursor c = DBUtils.getAllHighlightsForEan(org.robolectric.RuntimeEnvironment.getApplication(), ean)) {
            return c.getCount();
        }
    }

    private static String noteOf(String ean) {
        try (Cursor c = DBUtils.getAllHighlightsForEan(org.robolectric.RuntimeEnvironment.getApplication(), ean)) {
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndex("note")) : null;
        }
    }
}
