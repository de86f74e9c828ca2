/*
 * Robolectric tests that write annotations through one AnnotationSet and then read them through a
 * fresh set built by reopened(), so each check sees what load() returns for the EAN instead of
 * what the first set holds. setUp loads a set for the fixed EAN before every test.
 */
package app.lrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bn.nook.app.NookApplication;
import com.lorvoro.lib.nookinterfaces.AnnotationsStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

/**
 * The reader's bookmarks and highlights of a book go to the stores that the library reads, and
 * come back from them when the book is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationSetTest {
    private static final String EAN = "2940000000011";
    private AnnotationSet set;

    @Before
    public void setUp() {
        set = new AnnotationSet(RuntimeEnvironment.getApplication());
        set.setBookEan(EAN);
        set.load();
    }

    /**
     * Each call builds a separate instance for the same EAN, in the same setBookEan-then-load
     * order as setUp.
     */
    private AnnotationSet reopened() {
        AnnotationSet again = new AnnotationSet(RuntimeEnvironment.getApplication());
        again.setBookEan(EAN);
        again.load();
        return again;
    }

    @Test
    public void bookmarkTogglesOnItsPageAndIsKept() {
        set.addBookmark("OEBPS/c2.xhtml#point(/1/2:0)", 2, "Two");
        // The same location and page are added twice, yet the reopened set must hold exactly one
        // bookmark, so a repeated add must not create a duplicate.
        set.addBookmark("OEBPS/c2.xhtml#point(/1/2:0)", 2, "Two");

        AnnotationSet again = reopened();
        assertTrue(again.isBookmarked(2));
        assertFalse(again.isBookmarked(1));
        assertEquals(1, again.getBookmarks().size());

        // The location is null here, so the removal is found by page 2 alone; the second reopen
        // confirms the removal was stored and not only dropped from memory.
        again.removeBookmark(null, 2);
        assertFalse(again.isBookmarked(2));
        assertFalse(reopened().isBookmarked(2));
    }

    @Test
    public void highlightWithNoteIsWhatTheLibraryReads() {
        long now = System.currentTimeMillis();
        Annotation highlight = new Annotation("OEBPS/c1.xhtml#point(/1/2:0)", "A note", "OEBPS/c1.xhtml#point(/1/2:1)", "",
                "1", now, now, false, true, "#FFFF00", 0, null, null, null);
        set.saveAnnotation(highlight);

        // This reads the annotations storage of NookApplication's core context directly, not
        // through AnnotationSet, to check that the note text and its availability flag reached it.
        Vector<AnnotationsStorage.Annotation> stored =
                ((NookApplication) RuntimeEnvironment.getApplication()).getNookCoreContext().getAnnotationsStorage().load(EAN);
        assertEquals(1, stored.size());
        assertEquals("A note", stored.get(0).getNoteText());
        assertTrue(stored.get(0).isNoteAvailable());

        AnnotationSet again = reopened();
        assertEquals(1, again.size());
        assertTrue(again.hasAnnotationOnPage(1));
        again.removeAnnotation(again.getAnnotation(0));
        // A removal made through a reopened set is stored as well: a third instance loads no
        // annotations.
        assertEquals(0, reopened().size());
    }
}
