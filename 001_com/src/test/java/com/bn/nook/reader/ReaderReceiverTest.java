package com.bn.nook.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.addons.speech.AddOnSpeech;
import com.lorvoro.util.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The open reader answers what the program broadcasts to it (the archive task's delete of a
 * book's file), and turns on its accessibility mode when TalkBack is on; a book opened with TalkBack
 * on gets the accessibility mode's read-aloud add-on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderReceiverTest extends MainReaderTestBase {

    @Test
    public void archivedBookFinishesItsReader() throws Exception {
        ReaderActivity reader = openBook(sendToReader(book("archived.epub")));
        // the archive task's broadcast for the file of another book that it deleted
        AndroidUtils.sendBroadcastForO(app, syncDelete("9780000000001"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.isFinishing());
        AndroidUtils.sendBroadcastForO(app, syncDelete(reader.getParcelableProduct().getEan()));
        waitFor("the reader to finish", reader::isFinishing);
    }

    private static Intent syncDelete(String ean) {
        Intent intent = new Intent("com.bn.nook.intent.action.sync.delete");
        intent.putExtra("com.bn.nook.intent.extra.sync.delete.ean", ean);
        return intent;
    }

    @Test
    public void bookOpenedWithTalkBackOnHasTheReadAloudAddOn() throws Exception {
        Intent open = sendToReader(book("aloud.epub"));
        shadowOf(app.getSystemService(AccessibilityManager.class)).setTouchExplorationEnabled(true);
        ReaderActivity reader = openBook(open);
        assertTrue(reader.getAddOnManager().getAddOnSpeech() instanceof AddOnSpeech);
    }

    @Test
    public void talkBackGivesThePageViewThePageLines() throws Exception {
        ReaderActivity reader = openBook(sendToReader(book("talk.epub")));
        assertNull(reader.getPageView().getTalkBackLines());
        // TalkBack is turned on in the system settings
        shadowOf(reader.getSystemService(AccessibilityManager.class)).setTouchExplorationEnabled(true);
        assertTrue(reader.isAccessible());
        // the page's lines (the engine stand-in finds none)
        waitFor("the page's lines", () -> reader.getPageView().getTalkBackLines() != null);
    }
}
