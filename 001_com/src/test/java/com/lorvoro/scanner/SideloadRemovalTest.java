/*
 * Checks that a forced sideload rescan drops the library rows and app copies of books whose files
 * left the granted folder. Each test signs in against the rule's cloud server, binds the scanner,
 * writes EPUBs under a storage folder in the cache dir, grants it through FolderDocumentsProvider
 * and saves the tree URI in the contentUriNookFolder setting before broadcasting the scan intent.
 * The order matters: the grant and setting precede the first broadcast, and a file is deleted only
 * after that scan has filed it. docs counts rows filed from the granted tree and is polled through
 * LibrarySession.waitFor after each broadcast.
 */
package com.lorvoro.scanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.lib.library.LibrarySession;

import app.settings.SettingsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** A book that leaves the granted folder leaves the library, with the scanner's copy of it and no other. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class SideloadRemovalTest {
    /**
     * Supplies the cloud server that each test's LibrarySession signs in against.
     */
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void aBookRemovedFromASubfolderTakesOnlyItsOwnCopyAlong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers 100000 total, free and available blocks for the files directory, so StatFs
        // queries on it report free space.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        // The scanner reads shared storage, so the permission is granted before it is bound and
        // triggered.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LibrarySession session = new LibrarySession(cloud.server);
        session.signIn("reader@example.com", "ReadMore1");
        // Without this the app's scanner connection never receives the service, and the broadcasts
        // below would have nothing to scan with.
        SideloadTest.bindScanner(app);
        // a device without a memory card: the granted folder is scanned once
        ReflectionHelpers.setStaticField(ScannerService.class, "secondaryStoragePath", null);
        // two books of one file name: one in the granted folder, one in a subfolder of it
        File storage = new File(app.getCacheDir(), "storage");
        // mkdirs creates both NOOK and its Later subfolder in one call.
        new File(storage, "NOOK/Later").mkdirs();
        SideloadTest.writeEpub(new File(storage, "NOOK/Book.epub"), "Top Book");
        SideloadTest.writeEpub(new File(storage, "NOOK/Later/Book.epub"), "Later Book");
        // The tree URI is stored as text in the setting that the scanner reads for the granted
        // folder.
        SettingsHelper.putString(app, "contentUriNookFolder", FolderDocumentsProvider.grant(storage, "NOOK").toString());
        // The scanner's copies sit under the app's main file path in a NOOK folder that mirrors
        // the subfolder layout, so the nested book lands at Later/Book.epub.
        File copies = new File(NookApplication.getMainFilePath(), "NOOK");
        ActivityHelper.sendBroadcast(app, new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
        assertTrue("both are filed", session.waitFor(() -> docs(app) == 2));
        assertTrue(new File(copies, "Book.epub").exists() && new File(copies, "Later/Book.epub").exists());

        // the user removes the subfolder's book: its row and its copy go, the other book stays
        new File(storage, "NOOK/Later/Book.epub").delete();
        ActivityHelper.sendBroadcast(app, new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
        assertTrue("the removed book's row goes", session.waitFor(() -> docs(app) == 1));
        // the scanner's thread deletes the copy right after the row
        assertTrue("the removed book's copy goes", session.waitFor(() -> !new File(copies, "Later/Book.epub").exists()));
        // Both books share the name Book.epub, so this shows the removal matched the nested path
        // rather than the bare file name.
        assertTrue("the other book's copy stays", new File(copies, "Book.epub").exists());
    }

    @Test
    public void aBookWithAnApostropheInItsNameLeavesTheLibraryWhenRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LibrarySession session = new LibrarySession(cloud.server);
        session.signIn("reader@example.com", "ReadMore1");
        SideloadTest.bindScanner(app);
        ReflectionHelpers.setStaticField(ScannerService.class, "secondaryStoragePath", null);
        File storage = new File(app.getCacheDir(), "storage");
        new File(storage, "NOOK").mkdirs();
        // The apostrophe in the file name is what this test exercises; the row must still go once
        // the file is deleted.
        SideloadTest.writeEpub(new File(storage, "NOOK/Ann's Book.epub"), "Ann Book");
        SettingsHelper.putString(app, "contentUriNookFolder", FolderDocumentsProvider.grant(storage, "NOOK").toString());
        ActivityHelper.sendBroadcast(app, new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
        assertTrue("the book is filed", session.waitFor(() -> docs(app) == 1));

        new File(storage, "NOOK/Ann's Book.epub").delete();
        ActivityHelper.sendBroadcast(app, new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
        // Zero rows means the rescan matched the vanished document despite the quote in its name.
        assertTrue("the removed book's row goes", session.waitFor(() -> docs(app) == 0));
    }

    /** The documents filed from the granted folder, once the scanner's delayed work ran. */
    private static int docs(Application app) {
        // Runs 200 ms of main looper time first, so the scanner's posted and delayed work has
        // finished before the count is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // A set counts distinct _data values, so two rows for the same document count once.
        Set<String> documents = new HashSet<>();
        try (Cursor c = app.getContentResolver().query(SideLoadingUtils.PELDAVEX_DOCS_CONTENT_URI,
                new String[] {"_data"}, "_data LIKE 'content:%'", null, null)) {
            while (c.moveToNext()) {
                documents.add(c.getString(0));
            }
        }
        return documents.size();
    }
}
