/*
 * Signs in, sends the in-store read broadcast for one title, and waits for a download-completed
 * broadcast. It then checks the reported ean and opens the downloaded file as a zip to find a
 * chapter in it.
 */
package com.bn.nook.cloud.instore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.library.LibrarySession;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

/** A title that the user reads in a store is downloaded from the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class InStoreReadTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void aTitleReadInAStoreIsDownloaded() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        // Registers block counts for the data directory, so code that reads its free space through
        // StatFs sees room for the download.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        session.signIn("reader@example.com", "ReadMore1");
        // A thread-safe list, because the receiver adds to it while waitFor reads it.
        List<Intent> ends = new CopyOnWriteArrayList<>();
        session.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends.add(intent);
            }
        }, new IntentFilter("com.bn.nook.download.DOWNLOAD_COMPLETED"), Context.RECEIVER_NOT_EXPORTED);

        // the store's reading session tells the app which title is read
        session.app.sendBroadcast(new Intent("com.bn.nook.intent.action.instore.read").setPackage(session.app.getPackageName())
                .putExtra("com.bn.intent.extra.instore.read.ean", "9780000000028")
                .putExtra("com.bn.intent.extra.instore.read.seconds", 90L)
                .putExtra("com.bn.intent.extra.instore.session.id", 7L));
        assertTrue("the title read was downloaded", session.waitFor(() -> !ends.isEmpty()));
        // Only the first completion is checked, so a later download would not change the outcome.
        assertEquals("9780000000028", ends.get(0).getStringExtra("com.bn.nook.download.downloaded_ean"));
        // The file path comes from the first completion broadcast; ZipFile opens it as an epub
        // archive, and the try block closes it.
        try (ZipFile epub = new ZipFile(new File(ends.get(0).getStringExtra("com.bn.nook.download.downloaded_file_path")))) {
            assertTrue("the whole book", epub.getEntry("OEBPS/chapter2.xhtml") != null);
        }
    }
}
