package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.lib.model.Book;
import com.bn.nook.reader.ugc.UGCAnnotation;
import com.lorvoro.lib.highlightsnotes.DBUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A highlight made on the page, then given a note as the note editor saves it, is kept in the
 * annotations store under the book's EAN, where the library's highlights screen reads it.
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
        runUntil(() -> noteOf(ean) != null);
        assertEquals("A note", noteOf(ean));
        assertEquals(1, rowsOf(ean));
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
