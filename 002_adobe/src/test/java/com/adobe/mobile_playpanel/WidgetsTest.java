/*
 * Robolectric tests of the two home screen widgets. Each widget service's factory is created by
 * hand and read row by row. Each RemoteViews row is applied to a FrameLayout, giving real views
 * whose texts can be checked. The My Games factory is read only after GamesPlayedService has run
 * for the installed package. A second test opens the featured-game click handler as if relaunched
 * from recents and expects only the home screen.
 */
package com.adobe.mobile_playpanel;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;

import com.adobe.mobile_playpanel.appwidget.FeaturedGamesWidgetClickInstallHandler;
import com.adobe.mobile_playpanel.appwidget.FeaturedGamesWidgetService;
import com.adobe.mobile_playpanel.appwidget.MyGamesWidgetService;
import com.adobe.mobile_playpanel.services.GamesPlayedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the Featured Games and My Games widgets fill from their factories. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void widgetFactoriesListFeaturedAndInstalledGames() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        RemoteViewsService.RemoteViewsFactory featured =
                Robolectric.setupService(FeaturedGamesWidgetService.class).onGetViewFactory(new Intent());
        featured.onCreate();
        assertTrue(featured.getCount() > 0);
        // apply inflates the remote row against the app context, so its texts can be read like any
        // other view.
        View row = featured.getViewAt(0).apply(main.getApplicationContext(), new FrameLayout(main));
        assertTrue(GamesApi.shownTexts(row).size() > 0);

        GamesApi.install("com.playpanel.demo.towerdefense", "Tower Defense");
        // Started by hand because Robolectric only records started services; the My Games factory
        // below depends on this run.
        Robolectric.buildService(GamesPlayedService.class, new Intent()).create().startCommand(0, 1);
        RemoteViewsService.RemoteViewsFactory myGames =
                Robolectric.setupService(MyGamesWidgetService.class).onGetViewFactory(new Intent());
        myGames.onCreate();
        // onDataSetChanged is called on each check, so the factory reloads until the installed
        // game makes the count exactly 1.
        assertTrue(GamesApi.await(() -> {
            myGames.onDataSetChanged();
            return myGames.getCount() == 1;
        }));
        assertTrue(GamesApi.shownTexts(myGames.getViewAt(0).apply(main.getApplicationContext(), new FrameLayout(main))).contains("Tower Defense"));
    }

    @Test
    public void featuredGameClickReopenedFromRecentsOpensOnlyHome() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        // Drains the activities started while opening home, so the checks below see only what the
        // click handler starts.
        while (shadowOf(main).getNextStartedActivity() != null) { }
        Intent click = new Intent(main, FeaturedGamesWidgetClickInstallHandler.class)
                .putExtra(FeaturedGamesWidgetService.PACKAGE_NAME, "com.playpanel.demo.skyracer")
                .putExtra(FeaturedGamesWidgetClickInstallHandler.LAUNCH_GAME_DETAILS, true)
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        // Only create runs. With FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY set, the handler must start
        // MainActivity and nothing after it, such as the game details screen.
        Robolectric.buildActivity(FeaturedGamesWidgetClickInstallHandler.class, click).create();
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
