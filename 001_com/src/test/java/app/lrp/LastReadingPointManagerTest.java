/*
 * Robolectric tests that write reading positions through one path and read them back through
 * another. The writers are the core context's reading store, the audiobook saver, the migration of
 * a read-position bundle, and a direct insert followed by BookStatusUtils.recordBook; the readers
 * are the static and instance reads of LastReadingPointManager and the broadcasts the application
 * sent. A change on either side of a pair shows up here as a failure.
 */
package app.lrp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.profile.Profiles;
import com.bn.nook.util.BookStatusUtils;
import com.bn.nook.util.MigrationUtil;
import com.bn.nook.util.NewBookEanCache;

import app.display.DebugFlags;
import app.provider.LastReadingContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader's reading position: what a pause saves is what the next open of the book reads, and
 * a position that another device kept comes back as the synced one.
 */
@RunWith(RobolectricTestRunner.class)
public class LastReadingPointManagerTest {
    private static final String EAN = "2940000000028";
    private static final String PATH = "/sdcard/Books/book.epub";

    @Test
    public void savedPositionIsReadOnTheNextOpen() {
        NookApplication app = (NookApplication) RuntimeEnvironment.getApplication();
        app.getNookCoreContext().getReadingStore().setPositionFlag(EAN, "OEBPS/c3.xhtml#point(/1/4:0)", 3, 0, false, 1, false);
        assertEquals("OEBPS/c3.xhtml#point(/1/4:0)", LastReadingPointManager.getLocalLrp(EAN, PATH));

        // A second save for the same EAN must replace the first: getLocalLrp returns the c5
        // position, not the earlier c3 one.
        app.getNookCoreContext().getReadingStore().setPositionFlag(EAN, "OEBPS/c5.xhtml#point(/1/2:0)", 5, 0, false, 1, false);
        assertEquals("OEBPS/c5.xhtml#point(/1/2:0)", LastReadingPointManager.getLocalLrp(EAN, PATH));
    }

    @Test
    public void anEmptyAudiobookLocationKeepsTheSavedOne() {
        LastReadingPointManager lrp = new LastReadingPointManager(RuntimeEnvironment.getApplication());
        lrp.saveAudioBookLrp(EAN, "125000", false, 1000L);
        // An empty location, whether it is saved at 2000 or passed to markAudioBookAsRead at 3000,
        // must leave the "125000" saved at 1000 in place, even though its timestamp is newer.
        lrp.saveAudioBookLrp(EAN, "", false, 2000L);
        lrp.markAudioBookAsRead(EAN, "", true, 3000L);
        assertEquals("125000", lrp.getAudioBookLocalLrp(EAN));
    }

    @Test
    public void positionOfAnotherDeviceIsTheSyncedOne() {
        // With none kept, a locker book has no synced position and any other book starts at 0.
        assertTrue(TextUtils.isEmpty(LastReadingPointManager.getSyncLrp(EAN, PATH, DebugFlags.BookType.LOCKER_BOOK)));
        assertEquals("0", LastReadingPointManager.getSyncLrp(EAN, PATH, DebugFlags.BookType.SIDELOADED_BOOK));

        // The bundle uses the read-position intent extra keys for the EAN, the value and the page
        // number; once migrateEpub has stored it, the locker book's synced position becomes the c7
        // value.
        Bundle position = new Bundle();
        position.putString("com.bn.intent.extra.getreadposition.ean", EAN);
        position.putString("com.bn.intent.extra.getreadposition.value", "OEBPS/c7.xhtml#point(/1/2:0)");
        position.putInt("com.bn.intent.extra.getreadposition.page.number", 7);
        MigrationUtil.migrateEpub(RuntimeEnvironment.getApplication(), position, 1);
        assertEquals("OEBPS/c7.xhtml#point(/1/2:0)", LastReadingPointManager.getSyncLrp(EAN, PATH, DebugFlags.BookType.LOCKER_BOOK));
    }

    @Test
    public void newBooksAreReadFromTheReadingPositionsStore() {
        // the new-book list is read from both reading-position authorities on a worker thread at
        // the start; an address that no provider serves would end the app there
        NewBookEanCache.init(RuntimeEnvironment.getApplication());
        // There is no assertion: the test passes if the query returns without throwing.
        NewBookEanCache.getInstance().queryNewBookEan();
    }

    @Test
    public void recordingABookReadOnThisDeviceSendsNoStartPositionToTheCloud() {
        ContentValues profile = new ContentValues();
        profile.put("profileId", 7L);
        profile.put("firstName", "Ann");
        profile.put("userid", 1);
        // The profile row and the position row share profileId 7; the position goes into the local
        // client table before the book is recorded.
        RuntimeEnvironment.getApplication().getContentResolver().insert(Profiles.CONTENT_URI_CLIENT, profile);
        ContentValues position = new ContentValues();
        position.put("ean", EAN);
        position.put("profileId", 7L);
        position.put("offsetrmsdk", "OEBPS/c3.xhtml#point(/1/4:0)");
        position.put("pagenumber", 3);
        RuntimeEnvironment.getApplication().getContentResolver().insert(LastReadingContract.localClientUri, position);

        BookStatusUtils.recordBook(RuntimeEnvironment.getApplication(), EAN, false);

        // Every broadcast the application recorded is checked, and none may carry the
        // set-readposition action; the loop also passes when nothing was broadcast at all.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertNotEquals("com.bn.nook.intent.action.do.set.readposition", sent.getAction());
        }
    }
}
