/*
 * Signs in through LibrarySession against one CloudApiServer that every test of the class shares,
 * then checks the library home. Each account's grid shows its own titles and not the other
 * account's. Every drawer row and options menu item must start the activity listed for its label.
 * At a phone-size configuration, the drawer's seven rows must fit inside the window. Because the
 * server outlives each test, a test here must not depend on changes made by another.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cloudapi.CloudApiServer;

import com.bn.nook.widget.LinearListView;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** The library home after sign-in shows the books of the account that signed in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class LibraryHomeTest {
    /**
     * Started once before all tests of the class and stopped after them.
     */
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    @Test
    public void libraryHomeListsTheAccountsBooks() throws Exception {
        LibrarySession session = new LibrarySession(server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // A known title is awaited first, so the absence check that follows cannot pass merely
        // because the list has not loaded yet.
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(home).contains("Notes on Rivers")));
        List<String> shown = LibrarySession.shownTexts(home);
        assertTrue(shown.toString(), shown.contains("The Quiet Harbour"));
        // This title belongs to the other account; its absence shows that the grid is limited to
        // the account that signed in.
        assertFalse(shown.contains("A Field Guide to Clouds"));
    }

    @Test
    public void anotherAccountListsItsOwnBooks() throws Exception {
        LibrarySession session = new LibrarySession(server);
        LibraryV2Activity home = session.signIn("kids@example.com", "Picture22");
        assertTrue(session.waitFor(() -> LibrarySession.shownTexts(home).contains("A Field Guide to Clouds")));
        assertFalse(LibrarySession.shownTexts(home).contains("Notes on Rivers"));
    }

    @Test
    public void eachDrawerRowAndMenuItemOpensItsScreen() throws Exception {
        LibrarySession session = new LibrarySession(server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));
        // the screens' endless animations (the sync icon) draw no frames while the looper idles
        ShadowChoreographer.setPaused(true);
        // A TreeMap keyed by the shown label, so the comparison with the expected map ignores
        // drawer and menu order.
        Map<String, String> opened = new TreeMap<>();
        LinearListView rows = home.findViewById(R.id.listview);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // The started activity is read right after each click. Each entry then records only
            // the screen that this click started, or null when the click started none.
            row.performClick();
            opened.put(LibraryScreensTest.find(row, TextView.class).getText().toString(), opened(home));
        }
        RoboMenu menu = new RoboMenu(home);
        // Create and then prepare, as the framework does, so the loop sees the items in the state
        // that prepare leaves them.
        home.onCreateOptionsMenu(menu);
        home.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            home.onOptionsItemSelected(item);
            opened.put(item.getTitle().toString(), opened(home));
        }
        Map<String, String> expected = new TreeMap<>();
        // Pairs of a label resource and an activity's simple name. Home and Library both lead to
        // LibraryV2Activity.
        Object[][] targets = {{R.string.nook_globalnav_title_item_homehub_home, "LibraryV2Activity"},
                {R.string.nook_globalnav_title_item_reader_currentlyreading, "OpenRecentBookActivity"},
                {R.string.nook_globalnav_title_item_homehub_discovery, "WebStorefrontActivity"},
                {R.string.nook_globalnav_title_item_library, "LibraryV2Activity"},
                {R.string.nook_globalnav_title_item_quickreads, "QuickReadsActivity"},
                {R.string.nook_globalnav_title_item_messages, "ProfileV5Activity"},
                {R.string.nook_globalnav_title_item_app_settings, "SettingsActivity"},
                {R.string.option_manage_create_shelf, "ContentManagementActivity"},
                {R.string.option_manage_storage, "ManageStorageActivity"},
                {R.string.option_manage_archive, "ContentManagementActivity"},
                {R.string.option_manage_delete, "ContentManagementActivity"},
                {R.string.library_search_bar_hint, "SearchActivity"}};
        for (Object[] target : targets) {
            // Labels are resolved with getString, so the keys match the texts that the rows and
            // menu items show in the running configuration.
            expected.put(home.getString((Integer) target[0]), (String) target[1]);
        }
        // refresh syncs and "view as" asks in a dialog: they open no screen
        opened.values().removeIf(Objects::isNull);
        assertEquals(expected, opened);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void theDrawersRowsHaveRoomAtAPhoneSize() throws Exception {
        LibrarySession session = new LibrarySession(server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");
        // titles() lays the window out
        assertTrue(session.waitFor(() -> LibraryScreensTest.titles(home).size() == 2));
        LinearListView rows = home.findViewById(R.id.listview);
        // Exactly seven rows at this size. Each row must have height and fit fully within the
        // decor view's height.
        assertEquals(7, rows.getChildCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertTrue("row " + i, LibraryScreensTest.inWindow(home, rows.getChildAt(i)));
        }
    }

    /** The screen that the home started last (started), or null. */
    private static String opened(Activity home) throws Exception {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call sees only starts made since the previous call.
        Intent next = shadowOf(home).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        ResolveInfo resolved = home.getPackageManager().resolveActivity(next, 0);
        // A started intent that no manifest entry resolves fails here, with the intent in the
        // message, rather than later in Class.forName.
        assertNotNull(next + " is declared", resolved);
        // An activity-alias resolves with targetActivity set, and the real class name is needed to
        // build the activity.
        String name = resolved.activityInfo.targetActivity != null ? resolved.activityInfo.targetActivity : resolved.activityInfo.name;
        // Building and setting up the activity checks that it starts with this intent; the
        // instance itself is discarded.
        Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), next).setup();
        // Returns the simple name, for example SearchActivity for a fully qualified SearchActivity
        // class name, to match the expected table.
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
