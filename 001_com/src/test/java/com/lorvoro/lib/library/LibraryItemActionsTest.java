package com.lorvoro.lib.library;

import static com.lorvoro.lib.library.LibraryScreensTest.choose;
import static com.lorvoro.lib.library.LibraryScreensTest.longPress;
import static com.lorvoro.lib.library.LibraryScreensTest.pick;
import static com.lorvoro.lib.library.LibraryScreensTest.tap;
import static com.lorvoro.lib.library.LibraryScreensTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import cloudapi.CloudLockers;

import com.bn.gpb.sync.SyncGPB;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.library.common.dao.LibraryDao;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore.Docs.ShelfItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The item menu's changes to a title go back to the cloud, and the cloud's come to the library. */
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
        assertTrue(session.waitForSyncEnd());
    }

    @Test
    public void assignsATitleToAChildProfile() throws Exception {
        long kit = CloudLockers.addProfile(cloud.server, "reader@example.com", 2, "Kit");
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));
        choose(longPress(session, home, "Notes on Rivers"), home.getString(R.string.menu_assign_to_profile));
        View[] popup = new View[1];
        assertTrue("the popup's profiles", session.waitFor(() -> {
            for (View window : ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews()) {
                popup[0] = window.findViewById(R.id.assign_to_profile_root) != null ? window : popup[0];
            }
            return popup[0] != null && ((LinearLayout) popup[0].findViewById(R.id.profile_list)).getChildCount() == 2;
        }));
        LinearLayout rows = popup[0].findViewById(R.id.profile_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckBox row = rows.getChildAt(i).findViewById(R.id.profile_name);
            if ("Kit".contentEquals(row.getText())) {
                row.performClick();
            }
        }
        popup[0].findViewById(R.id.button_positive).performClick();
        assertTrue("the title assigned to Kit", session.waitFor(() -> {
            try (Cursor c = home.getContentResolver().query(PeldaVexStore.Docs.Entitlements.EXTERNAL_CONTENT_URI, new String[] {"ean"},
                    "profileId=? AND ean=? AND isEntitled=1", new String[] {String.valueOf(kit), "9780000000028"}, null)) {
                return c.moveToFirst();
            }
        }));
        assertTrue(session.waitForSyncEnd());
    }

    /** The books on the device's shelves. */
    private static int shelfItems(Activity home) {
        try (Cursor c = home.getContentResolver().query(ShelfItem.EXTERNAL_CONTENT_URI_CLIENT, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void removesABookFromAShelfMadeElsewhere() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));
        // no sync runs on under the gestures: a list sync empties a shelf and fills it again, and one
        // asked for while the sign-in's sync still runs waits for it
        assertTrue(session.waitForSyncEnd());
        CloudLockers.addShelf(cloud.server, "reader@example.com", Profile.getCurrentProfileInfo(home.getContentResolver()).getId(),
                "Beach reads", "9780000000028");
        LibraryDao.syncShelves(home);
        assertTrue(session.waitFor(() -> shelfItems(home) == 1));
        assertTrue(session.waitForSyncEnd());
        // the list sync's start asked the screen for a refresh 3 s on, which sets the grid's adapter
        // again: a long press in the moment before the grid lays out again finds no item
        Handler screen = ReflectionHelpers.getField(home, "mHandler");
        assertTrue(session.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return !screen.hasMessages(1);
        }));

        pick(home, R.id.category_filters, home.getString(R.string.my_shelves_title));
        assertTrue(session.waitFor(() -> titles(home).size() == 1));
        tap(home, titles(home).get(0));
        assertTrue(session.waitFor(() -> titles(home).equals(Arrays.asList("Notes on Rivers"))));
        choose(longPress(session, home, "Notes on Rivers"), home.getString(R.string.my_shelves_remove_from_shelf));
        assertTrue(session.waitFor(() -> titles(home).isEmpty()));
        assertEquals(0, shelfItems(home));
        assertTrue(session.waitFor(() -> CloudLockers.shelves(cloud.server, "reader@example.com")
                .equals(Collections.singletonMap("Beach reads", Collections.emptyList()))));
        assertTrue(session.waitForSyncEnd());
    }

    /**
     * The titles once the window has laid out the paused next frame itself. The test's own pass
     * alone misses the window's second pass for a view that asks for layout during the pass (the
     * grid, which gets its focus back there): the screen's root would keep that request, and the
     * grid's and the spinners' later ones would stop at it.
     */
    static List<String> titlesOfPausedFrame(Activity home) {
        ReflectionHelpers.callInstanceMethod(home.getWindow().getDecorView().getViewRootImpl(), "doTraversal");
        return titles(home);
    }

    @Test
    public void anArchiveMadeElsewhereComesWithTheNextSync() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> titles(home).size() == 2));
        CloudLockers.changeLockerStatus(cloud.server, "reader@example.com", "9780000000028", SyncGPB.DisplaytStatus.ARCHIVED);
        // the refresh's endless sync icon draws no frames while the looper idles
        ShadowChoreographer.setPaused(true);
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        assertTrue(session.waitFor(() -> titlesOfPausedFrame(home).equals(Arrays.asList("The Quiet Harbour"))));
        try (Cursor c = home.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                new String[] {"locker_status"}, "ean=?", new String[] {"9780000000028"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(Product.LOCKER_STATUS_ARCHIVED, c.getInt(0));
        }
        // picked while the refresh may still be rebuilding the category list, which keeps the pick
        pick(home, R.id.category_filters, home.getString(R.string.archived_title));
        assertTrue(session.waitFor(() -> titlesOfPausedFrame(home).equals(Arrays.asList("Notes on Rivers"))));
        assertTrue(session.waitForSyncEnd());
    }
}
