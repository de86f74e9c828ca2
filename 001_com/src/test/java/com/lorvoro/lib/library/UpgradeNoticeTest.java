/*
 * Signs a user in through a cloud session, creates a file in the cached covers folder, then sends
 * the package-replaced broadcast addressed to the app itself. It waits until the server holds a
 * device status for the account, then checks that the file is gone and that the status text
 * carries the software version.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.bn.nook.util.ImageSizeUtils;
import com.lorvoro.app.CloudTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** After the app is updated, the cached covers are cleared and the device reports its version to the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class UpgradeNoticeTest {
    /**
     * A JUnit rule on an instance field wraps each test method, so every case gets the cloud
     * server that the session below is built on.
     */
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void updatedAppClearsCoversAndReportsItsVersion() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        File cover = new File(ImageSizeUtils.getCachedCoversPath(home), "cover");
        // The covers folder may not exist on a fresh run, so it must either be a directory already
        // or be created by mkdirs; createNewFile then fails the case if a file of that name was
        // already there.
        assertTrue(cover.getParentFile().isDirectory() || cover.getParentFile().mkdirs());
        assertTrue(cover.createNewFile());

        // setPackage keeps the broadcast to this app's own receivers, the way the system delivers
        // ACTION_MY_PACKAGE_REPLACED.
        home.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(home.getPackageName()));
        // The report reaches the server asynchronously, so the cover is checked only after a
        // status has arrived, which shows the upgrade handling has run.
        assertTrue(session.waitFor(() -> cloud.server.deviceStatus("reader@example.com") != null));
        assertFalse(cover.exists());
        // The status itself is the failure message, so a wrong prefix shows what the server
        // actually received.
        assertTrue(cloud.server.deviceStatus("reader@example.com"), cloud.server.deviceStatus("reader@example.com").startsWith("300 Software version: "));
    }
}
