/*
 * A Robolectric test that sideloads an epub through a folder grant and a forced scan, waits for it
 * in the library, then deletes it from its item menu. After the delete it checks that the title
 * leaves the list and that both the app's copy under the main files path and the source file in
 * the granted folder are gone.
 */
package com.lorvoro.lib.library;

import static com.lorvoro.lib.library.LibraryScreensTest.choose;
import static com.lorvoro.lib.library.LibraryScreensTest.longPress;
import static com.lorvoro.lib.library.LibraryScreensTest.pick;
import static com.lorvoro.lib.library.LibraryScreensTest.titles;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.scanner.FolderDocumentsProvider;
import com.lorvoro.scanner.SideloadTest;

import app.settings.SettingsHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** My files: the books that the user put on the device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class MyFilesTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void aSideloadedBookIsDeletedFromItsItemMenu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers free space for the app's files directory.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        // Grants READ_EXTERNAL_STORAGE before any scan runs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        SideloadTest.bindScanner(app);
        // A folder under the cache directory plays the device storage. The book is written into
        // its subfolder, and the grant is made on that subfolder.
        File storage = new File(app.getCacheDir(), "storage");
        new File(storage, "NOOK").mkdirs();
        SideloadTest.writeEpub(new File(storage, "NOOK/zz-alder.epub"), "zz-alder");
        // Stores the granted folder's URI as the contentUriNookFolder setting.
        SettingsHelper.putString(app, "contentUriNookFolder", FolderDocumentsProvider.grant(storage, "NOOK").toString());
        // Asks for a sideload scan now through the FORCE_SCAN_SIDELOAD_CONTENT broadcast.
        ActivityHelper.sendBroadcast(app, new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));
        assertTrue(titles(home).toString(), session.waitFor(() -> {
            // Each poll idles the main looper by 200 ms, so the scan's posted work and the list
            // refresh can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return titles(home).contains("zz-alder");
        }));
        // The scan leaves a copy at the same relative path under the main files path.
        File copy = new File(NookApplication.getMainFilePath(), "NOOK/zz-alder.epub");
        assertTrue(copy.exists());

        // Switches the category filter to the docs category, where the sideloaded book is the only
        // title.
        pick(home, R.id.category_filters, home.getString(R.string.docs_title));
        assertTrue(session.waitFor(() -> titles(home).equals(Arrays.asList("zz-alder"))));
        choose(longPress(session, home, "zz-alder"), home.getString(R.string.delete));
        AlertDialog[] confirm = new AlertDialog[1];
        // Waits until the delete confirmation dialog is both created and showing before pressing
        // its positive button.
        assertTrue(session.waitFor(() -> (confirm[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && confirm[0].isShowing()));
        confirm[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the book leaves My files", session.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return titles(home).isEmpty();
        }));
        assertFalse("its copy is gone", copy.exists());
        assertFalse("the file is gone from the device", new File(storage, "NOOK/zz-alder.epub").exists());
    }
}
