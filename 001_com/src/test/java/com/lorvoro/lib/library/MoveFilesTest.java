/*
 * Robolectric tests that move a downloaded book's file from the app's main files path to an SD
 * card path pointed at a temporary folder, then check the file on disk, the path stored in the
 * content provider and the process-wide MoveStatus. The two move tests call signInWithSdCard
 * first. It sets the static file paths, signs in, waits for the two synced titles and registers
 * free space for each directory involved. download writes a book file and records its path with a
 * provider update, and filePathOf reads that path back. The progress test drives MoveStatus and
 * broadcasts directly, with no sign-in.
 */
package com.lorvoro.lib.library;

import static com.lorvoro.lib.library.LibraryScreensTest.choose;
import static com.lorvoro.lib.library.LibraryScreensTest.longPress;
import static com.lorvoro.lib.library.LibraryScreensTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.MoveFilesManager;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.LaunchUtils;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.library.view.ManageStorageActivity;
import com.lorvoro.lib.nookinterfaces.PdiState;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import sideload.MoveStatus;

/** Moving downloaded books between the device's storage and the SD card. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class MoveFilesTest {
    /**
     * EAN of the "Notes on Rivers" title. It is used as the provider selection argument, the
     * download-state key and the base of the book's file name.
     */
    private static final String RIVERS = "9780000000028";

    /**
     * Supplies the server that each LibrarySession signs in against.
     */
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();
    /**
     * signInWithSdCard installs this folder as the SD card path. JUnit deletes it after each test,
     * so moved files never carry over into another test.
     */
    @Rule
    public final TemporaryFolder sdCard = new TemporaryFolder();

    /**
     * Set only by signInWithSdCard. The progress test never sets it, so it and session stay null
     * there.
     */
    private LibraryV2Activity home;
    private LibrarySession session;

    private void signInWithSdCard() throws Exception {
        // the app's files path is kept once per process, so it follows this test's application
        ReflectionHelpers.setStaticField(NookApplication.class, "sMainFilePath", RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
        session = new LibrarySession(cloud.server);
        // Gives the data directory 100000 total, free and available blocks before sign-in starts.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        home = session.signIn("reader@example.com", "ReadMore1");
        // Exactly two titles on the home screen shows that the first sync has filled the library
        // before anything is moved.
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));
        // Writes LaunchUtils's private static SD card path through reflection, so the move writes
        // into the temporary folder.
        ReflectionHelpers.setStaticField(LaunchUtils.class, "sdCardPath", sdCard.getRoot().getPath());
        // Both ends of the move get the same registered free space: the main files path and the SD
        // card root.
        ShadowStatFs.registerStats(NookApplication.getMainFilePath(), 100000, 100000, 100000);
        ShadowStatFs.registerStats(sdCard.getRoot(), 100000, 100000, 100000);
    }

    /** Chooses the entry of the book's item menu and waits until the download that it starts is over. */
    private void downloadFromMenu(int entry) throws Exception {
        choose(longPress(session, home, "Notes on Rivers"), home.getString(entry));
        // The download runs asynchronously, so the test polls the manager's state for this EAN.
        // Any state other than DOWNLOAD_SUCCEEDED before the wait runs out fails the test.
        assertTrue(session.waitFor(() -> PurchaseDownloadInstallManager.getInstance().getState(RIVERS) == PdiState.DOWNLOAD_SUCCEEDED));
    }

    /** The book is downloaded to the device's storage. */
    private File download(String ean) throws Exception {
        // Places the book at Books/<ean>.epub under the main files path. Its content is just the
        // EAN's bytes, so the file only has to exist; it does not have to be a readable book.
        File book = new File(NookApplication.getMainFilePath(), "Books/" + ean + ".epub");
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), ean.getBytes());
        ContentValues values = new ContentValues();
        values.put("_data", book.getPath());
        // Records the file's path in the _data column of the product row matching the EAN.
        // filePathOf later reads it back through the library items URI.
        home.getContentResolver().update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values, "ean=?", new String[] {ean});
        return book;
    }

    /**
     * Returns the _data value of the first library item row for the EAN, or null when no row
     * matches. After the move it returns <sdCard root>/Books/9780000000028.epub. The
     * try-with-resources block closes the cursor on both paths.
     */
    private String filePathOf(String ean) {
        try (Cursor c = home.getContentResolver().query(PeldaVexStore.Docs.LibraryItems.EXTERNAL_CONTENT_URI,
                new String[] {"_data"}, "ean=?", new String[] {ean}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Uses the storage screen in MOVE_TO_EXTERNAL mode to move one book, then shows that a move
     * back is refused without enough room.
     */
    @Test
    public void storageScreenMovesABookToTheSdCard() throws Exception {
        signInWithSdCard();
        File book = download(RIVERS);

        Intent intent = new Intent(home, ManageStorageActivity.class)
                .putExtra("manage_storage", LibraryConstants.RUNNING_MODE.MOVE_TO_EXTERNAL);
        ManageStorageActivity storage = Robolectric.buildActivity(ManageStorageActivity.class, intent).setup().get();
        // A one-element array lets the polling lambda hand the found list out, because a lambda
        // can only capture effectively final locals.
        AbsListView[] list = new AbsListView[1];
        assertTrue(session.waitFor(() -> {
            LibrarySession.shownTexts(storage);
            list[0] = LibraryScreensTest.find(storage.getWindow().getDecorView(), AbsListView.class);
            // The list must hold exactly one row, which is the one downloaded book.
            return list[0] != null && list[0].getChildCount() == 1;
        }));
        // Selects row 0 before the positive button confirms the move. The click supplies the row's
        // own id.
        list[0].performItemClick(list[0].getChildAt(0), 0, list[0].getItemIdAtPosition(0));
        storage.findViewById(R.id.button_positive).performClick();

        // The storage screen finishes itself after it starts the move.
        assertTrue(session.waitFor(storage::isFinishing));
        // the move showed its progress screen, which closes once the move is over
        Intent progress = shadowOf(storage).getNextStartedActivity();
        assertEquals(MovingFilesProgressDialogActivity.class.getName(), progress.getComponent().getClassName());
        // The move is already over when the progress activity is built, so the activity finishes
        // during setup.
        assertTrue(Robolectric.buildActivity(MovingFilesProgressDialogActivity.class, progress).setup().get().isFinishing());
        // The move keeps the relative path Books/<ean>.epub under the new root and removes the
        // original.
        File moved = new File(sdCard.getRoot(), "Books/" + RIVERS + ".epub");
        assertTrue(moved.exists());
        assertFalse(book.exists());
        // The provider's stored path follows the file to the SD card.
        assertEquals(moved.getPath(), filePathOf(RIVERS));
        MoveStatus status = MoveStatus.getInstance();
        assertFalse(status.isMoving());
        // MoveStatus is shared process state. Here it reports the move as ended with one item
        // moved.
        assertEquals(1, status.getMovedItemCount());

        // moving back needs room for the book on the device's storage: with too little, nothing moves
        assertFalse(MoveFilesManager.getInstance().moveBooksToInternal(home, Collections.singletonList(RIVERS), Long.MAX_VALUE));
        // After the refused move, the file and the provider path stay on the SD card.
        assertTrue(moved.exists());
        assertEquals(moved.getPath(), filePathOf(RIVERS));
    }

    /**
     * Downloads through the item menu, moves the book through the same menu, and checks that the
     * moved copy still counts as downloaded and is the one that opens.
     */
    @Test
    public void aBookMovedToTheSdCardStaysDownloadedAndOpens() throws Exception {
        signInWithSdCard();
        downloadFromMenu(R.string.download_to_internal_storage);
        choose(longPress(session, home, "Notes on Rivers"), home.getString(R.string.move_to_sd_card));
        // The menu move is asynchronous, so the test polls until the provider path starts with the
        // SD card root.
        assertTrue(session.waitFor(() -> filePathOf(RIVERS).startsWith(sdCard.getRoot().getPath())));
        assertTrue(Products.newParcelableLockerProduct(home, RIVERS).isDownloaded());
        tap(home, "Notes on Rivers");
        Intent[] opened = new Intent[1];
        // The assignment inside the lambda keeps the first started intent once the tap's launch
        // appears.
        assertTrue(session.waitFor(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null));
        // The opened intent's data path equals the moved path, so the SD card copy is what gets
        // opened.
        assertEquals(filePathOf(RIVERS), opened[0].getData().getPath());
        // Waits for the session's sync to finish before the test ends.
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void progressScreenFollowsTheMoveAndAsksItToStop() throws Exception {
        MoveStatus status = MoveStatus.getInstance();
        // Starts the shared status directly. Comparing with the later comment, one itemMoved call
        // leaves two titles to go.
        status.start(true, 3, 3);
        MovingFilesProgressDialogActivity screen = Robolectric.buildActivity(MovingFilesProgressDialogActivity.class).setup().get();
        status.itemMoved(1);
        // setPackage limits the broadcast to this app's receivers. Idling the main looper runs the
        // receiver before the dialog is checked.
        screen.sendBroadcast(new Intent(MoveFilesManager.STATUS_UPDATE).setPackage(screen.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The dialog's progress bar reflects the one moved item.
        assertEquals(1, ((ProgressBar) progress.findViewById(android.R.id.progress)).getProgress());
        // an audiobook's move error opens the error screen once
        screen.sendBroadcast(new Intent("com.lorvoro.bnaudiobooksdk.intent.move.error").setPackage(screen.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The first call returns the error screen's intent and the second returns null. Together
        // they show that the error broadcast started exactly one activity.
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // two titles are left, so the move can be stopped
        progress.findViewById(R.id.close_button_click_area).performClick();
        // A click on the close area only marks the status as stopping; it does not end the move by
        // itself.
        assertTrue(status.isStopping());
        // Clearing the moving flag and sending another update lets the screen see that the move is
        // over, so it finishes.
        status.setMoving(false);
        screen.sendBroadcast(new Intent(MoveFilesManager.STATUS_UPDATE).setPackage(screen.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
