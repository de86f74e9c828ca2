/*
 * Opens the quick reads screen from the library home's navigation drawer and from a direct intent,
 * against a CloudApiServer shared by the class. The first test finds the drawer row for the
 * QUICKREADS target, follows its intent to QuickReadsActivity, waits for the QuickReads fragment's
 * web view to load, checks the tabs and bottom bar, switches tab by name and leaves with back. The
 * second plays two podcasts through the page's JSNI bridge and checks that the first player has
 * ended.
 */
package com.lorvoro.webapp.quickreads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.view.View;

import cloudapi.CloudApiServer;

import com.bn.nook.widget.LinearListView;
import com.bn.nook.widget.NookTabLayout;
import com.lorvoro.app.lib.R;
import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.globalnav.GlobalNavListAdapter;
import com.lorvoro.lib.globalnav.TargetConfiguration;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.web.JSI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The reads pages, opened from the library home's navigation drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class QuickReadsTest {
    /**
     * Shared by both tests; started once before them and stopped once after.
     */
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Port 0 lets the system pick a free port.
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    @Test
    public void drawerOpensReadsWithTheirTabsAndBackLeaves() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        Activity home = cloud.signIn("reader@example.com", "ReadMore1");

        LinearListView drawer = home.findViewById(R.id.listview);
        GlobalNavListAdapter rows = (GlobalNavListAdapter) drawer.getAdapter();
        // Stays -1 when no row has the target; the loop keeps the last matching index.
        int readsRow = -1;
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getTarget(i) == TargetConfiguration.Target.QUICKREADS) {
                readsRow = i;
            }
        }
        assertTrue("no reads row in the drawer", readsRow >= 0);
        // The drawer's child at the adapter index is the row's view, so clicking it fires that
        // row's navigation.
        drawer.getChildAt(readsRow).performClick();

        // The click only records the intent; the activity is then built from it separately below.
        Intent reads = shadowOf(home).getNextStartedActivity();
        ActivityInfo info = home.getPackageManager().resolveActivity(reads, 0).activityInfo;
        assertEquals(QuickReadsActivity.class.getName(), info.name);

        QuickReadsActivity activity = Robolectric.buildActivity(QuickReadsActivity.class, reads).setup().get();
        // The screen adds its page under the tag "QuickReads"; null means no page was shown.
        QuickReadsFragment page = (QuickReadsFragment) activity.getSupportFragmentManager().findFragmentByTag("QuickReads");
        assertNotNull("the reads screen shows no page", page);
        // waitFor polls until the web view has a URL, since the page loads asynchronously.
        assertTrue("the daily picks were not loaded", cloud.waitFor(() -> page.getWebView().getUrl() != null));
        // The URL itself is the failure message, so a wrong page shows where it went.
        assertTrue(page.getWebView().getUrl(), page.getWebView().getUrl().endsWith("#/android/snack_stream"));
        NookTabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(2, tabs.getTabCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_bar).getVisibility());

        // the page asks for the serial reads tab by its name
        page.switchTab("serialreads");
        // The wait's result is not asserted here; the assertion on the next line does the check.
        cloud.waitFor(() -> activity.getSelectedTab() == 1);
        assertEquals(1, activity.getSelectedTab());

        // with no article open (no up arrow), back leaves the screen
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSecondPodcastStopsTheOneThatPlays() throws Exception {
        Activity home = new LibrarySession(server).signIn("reader@example.com", "ReadMore1");
        // Built straight from an intent, without going through the drawer.
        QuickReadsActivity activity = Robolectric.buildActivity(QuickReadsActivity.class, new Intent(home, QuickReadsActivity.class)).setup().get();
        QuickReadsFragment page = (QuickReadsFragment) activity.getSupportFragmentManager().findFragmentByTag("QuickReads");
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records each player's shadow in creation order, so index 0 belongs to the
        // first podcast.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (String url : new String[] {"https://cdn.example/a.mp3", "https://cdn.example/b.mp3"}) {
            // Registers a 600000 ms duration for both URLs so each player can prepare without a
            // network.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }

        // the page plays one podcast, then the user plays another
        JSI bridge = (JSI) shadowOf(page.getWebView()).getJavascriptInterface("JSNI");
        bridge.playPodcast("a", "Author", "https://cdn.example/a.mp3", false, true, false);
        bridge.playPodcast("b", "Author", "https://cdn.example/b.mp3", false, true, false);
        assertEquals(2, players.size());
        // Starting the second podcast must take the first player to the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
