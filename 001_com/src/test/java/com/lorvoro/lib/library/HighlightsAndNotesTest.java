/*
 * Checks, under Robolectric against the rule's cloud server, that a highlight with a note saved
 * through an AnnotationSet reaches the highlights-and-notes screen. The reader's show-all intent
 * must resolve to HighlightsAndNotesActivity, and the list by book must show the book with one
 * highlight and one note. A click on the book's row must show the highlighted text and the note,
 * and Back must bring the counts line back.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import app.lrp.Annotation;
import app.lrp.AnnotationSet;

import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.highlightsnotes.HighlightsAndNotesActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Highlights and notes: the books with highlights, and a book's highlights with their notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class HighlightsAndNotesTest {
    /**
     * The session signs in against this rule's server, cloud.server.
     */
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void perBookListShowsTheHighlightAndNoteThatTheReaderStored() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // Waiting for both grid titles makes the sign-in's library load before an annotation is
        // stored against one of its books.
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));
        // the reader stores a highlight with a note in the book
        AnnotationSet set = new AnnotationSet(home);
        set.setBookEan("9780000000028");
        // The set is bound to the book's EAN and loaded before the annotation is saved into it.
        set.load();
        long now = System.currentTimeMillis();
        set.saveAnnotation(new Annotation("OEBPS/c1.xhtml#point(/1/2:0)", "Worth rereading", "OEBPS/c1.xhtml#point(/1/2:9)",
                "The river bends", "3", now, now, false, true, "#FFFF00", 0, null, null, null));

        // the reader's "show all" of its notes tab opens the list by book
        Intent showAll = new Intent("com.bn.nook.reader.action.showallannotations").addCategory(Intent.CATEGORY_DEFAULT);
        // Resolving the implicit intent through the package manager shows that the manifest routes
        // the show-all action to this activity, before the test builds the activity directly with
        // that intent.
        assertEquals(HighlightsAndNotesActivity.class.getName(),
                home.getPackageManager().resolveActivity(showAll, 0).activityInfo.name);
        HighlightsAndNotesActivity screen = Robolectric.buildActivity(HighlightsAndNotesActivity.class, showAll).setup().get();
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(screen).contains("Notes on Rivers")));
        // The book's row is the parent of its primary text view. Only one book has an annotation
        // in this test, so the first such view belongs to it.
        View book = (View) screen.findViewById(R.id.hl_text_hn_primary).getParent();
        // Built from the singular labels because one highlight and one note were stored. The same
        // string is checked again after Back to show that the list by book returned.
        String counts = "1 " + screen.getString(R.string.hl_highlights_label_singular)
                + " | 1 " + screen.getString(R.string.hl_notes_label_singular);
        assertTrue(LibrarySession.shownTexts(screen).toString(), LibrarySession.shownTexts(screen).contains(counts));

        // the book's row opens its highlights and notes
        book.performClick();
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(screen).contains("The river bends")));
        assertTrue(LibrarySession.shownTexts(screen).contains("Worth rereading"));
        // Back goes to the list by book
        screen.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(screen).contains(counts)));
    }
}
