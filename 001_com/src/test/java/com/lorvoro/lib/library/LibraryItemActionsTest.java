package com.lorvoro.lib.library;

import static com.lorvoro.lib.library.LibraryScreensTest.choose;
import static com.lorvoro.lib.library.LibraryScreensTest.longPress;
import static com.lorvoro.lib.library.LibraryScreensTest.pick;
import static com.lorvoro.lib.library.LibraryScreensTest.titles;
import static org.junit.Assert.assertTrue;

import cloudapi.CloudLockers;

import com.bn.gpb.sync.SyncGPB;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** The item menu's changes to a title go back to the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class LibraryItemActionsTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void unarchivesFromTheArchive() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));
        choose(longPress(session, home, "Notes on Rivers"), home.getString(R.string.archive));
        assertTrue(session.waitFor(() -> CloudLockers.lockerStatus(cloud.server, "reader@example.com", "9780000000028") == SyncGPB.DisplaytStatus.ARCHIVED));

        pick(home, R.id.category_filters, home.getString(R.string.archived_title));
        assertTrue(session.waitFor(() -> titles(home).equals(Arrays.asList("Notes on Rivers"))));
        choose(longPress(session, home, "Notes on Rivers"), home.getString(R.string.unarchive));
        assertTrue(session.waitFor(() -> titles(home).isEmpty()));
        assertTrue(session.waitFor(() -> CloudLockers.lockerStatus(cloud.server, "reader@example.com", "9780000000028") == SyncGPB.DisplaytStatus.ACTIVE));
    }
}
