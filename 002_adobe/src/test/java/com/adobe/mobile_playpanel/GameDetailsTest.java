/*
 * Drives the game details screen, both from the home screen and from intents built by hand. The
 * first test opens a featured game from its row and checks the name, screenshots, free label,
 * sharing and trailer link. It then installs the package and reopens the screen to see the open
 * label. The second test opens another game's details while the first screen is stopped, then
 * checks that the first still shares its own game.
 */
package com.adobe.mobile_playpanel;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: a featured game's details show screenshots, video, share, and install or open. */
@RunWith(RobolectricTestRunner.class)
public class GameDetailsTest {

    @Test
    public void tappingAFeaturedGameOpensItsDetails() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        View[] skyRacer = new View[1];
        // The one-element array lets the lambda hand the found row out; await returns once the
        // list has laid out that row.
        assertTrue(GamesApi.await(() -> (skyRacer[0] = featuredRow(main, "Sky Racer")) != null));
        skyRacer[0].findViewById(R.id.gameLayout).performClick();
        // The click only starts an activity, so the intent is read back and used to build the
        // details screen here.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals("COM.ADOBE.GAME_DETAIL.ACTION", details.getAction());

        GameDetailsActivity game = Robolectric.buildActivity(GameDetailsActivity.class, details).setup().get();
        assertEquals("Northwind Games", ((TextView) game.findViewById(R.id.gameinfo_name)).getText().toString());
        assertTrue(((ViewPager) game.findViewById(R.id.game_screenshots)).getAdapter().getCount() >= 2);
        TextView install = game.findViewById(R.id.game_info_download);
        assertEquals(game.getString(R.string.playpanel_free), install.getText().toString().trim());

        // Selecting the menu item directly skips inflating the options menu; the share goes out
        // wrapped in a chooser, and its inner intent carries the text.
        game.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_game));
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("Sky Racer"));

        // Without the YouTube app the trailer opens in the browser.
        game.findViewById(R.id.playVideoBtn).performClick();
        assertEquals("https://www.youtube.com/watch?v=g1001playVd", shadowOf(game).getNextStartedActivity().getDataString());

        // The package is installed after the first screen was built, so the open label is checked
        // on a newly built screen.
        GamesApi.install("com.playpanel.demo.skyracer", "Sky Racer");
        GameDetailsActivity again = Robolectric.buildActivity(GameDetailsActivity.class, details).setup().get();
        assertEquals(game.getString(R.string.playpanel_open),
                ((TextView) again.findViewById(R.id.game_info_download)).getText().toString().trim());
    }

    @Test
    public void aDetailsScreenSharesItsOwnGameAfterAnotherGamesDetailsWereOpened() throws Exception {
        GamesApi.openHome().get();
        ActivityController<GameDetailsActivity> skyRacer = Robolectric.buildActivity(GameDetailsActivity.class,
                details("com.playpanel.demo.skyracer")).setup();
        // Stopping the first screen before the second is built, then restarting it, is the path of
        // going back to it.
        skyRacer.pause().stop();
        Robolectric.buildActivity(GameDetailsActivity.class, details("com.playpanel.demo.puzzlecastle")).setup();
        skyRacer.restart().resume();

        skyRacer.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_share_game));
        Intent share = shadowOf(skyRacer.get()).getNextStartedActivity();
        assertTrue(share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT).contains("Sky Racer"));
    }

    private static Intent details(String packageName) {
        return new Intent("COM.ADOBE.GAME_DETAIL.ACTION").putExtra(GameDetailsActivity.GAMEDETAIL_PACKAGENAME, packageName);
    }

    /** The featured list's row of the game, wherever the sponsored games put it. */
    private static View featuredRow(MainActivity main, String title) {
        // Only rows laid out as children are searched, so a row scrolled out of view is not found
        // and the caller keeps waiting.
        ListView list = main.findViewById(R.id.gamesListView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.gameTitle);
            if (name != null && title.contentEquals(name.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
