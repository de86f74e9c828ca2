/*
 * Opens the home screen through the splash, against the test server, and checks what it shows. One
 * test reads the tab titles and waits for the featured and trending lists to fill, printing their
 * texts. Another checks that only the pager's current tab is marked selected. The third feeds a
 * drag straight to a tab bar layout and checks that the action bar ends up hidden.
 */
package com.adobe.mobile_playpanel;

import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

import com.adobe.mobile_playpanel.widget.TabLinearlayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 2: the home screen shows Featured, Trending and My Games with the stand-in's games. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsTheThreeTabsWithGames() throws Exception {
        ActivityController<MainActivity> home = GamesApi.openHome();
        MainActivity main = home.get();
        // The titles are read as the visible texts under the tab layout, so a hidden tab would not
        // count.
        List<String> tabs = GamesApi.shownTexts(main.findViewById(R.id.sliding_tabs));
        System.out.println("Home tabs: " + tabs);
        assertTrue(tabs.contains("Featured") && tabs.contains("Trending") && tabs.contains("My Games"));

        // The lists fill from background loads, so the test waits on the adapter count instead of
        // checking at once.
        assertTrue(GamesApi.await(() -> {
            ListView featured = main.findViewById(R.id.gamesListView);
            return featured != null && featured.getAdapter() != null && featured.getAdapter().getCount() > 0;
        }));
        List<String> featuredTexts = GamesApi.shownTexts(main.findViewById(R.id.gamesListView));
        System.out.println("Featured: " + featuredTexts);
        assertTrue(featuredTexts.contains("Sky Racer"));

        assertTrue(GamesApi.await(() -> {
            ListView trending = main.findViewById(R.id.tgListView);
            return trending != null && trending.getAdapter() != null && trending.getAdapter().getCount() > 0;
        }));
        System.out.println("Trending: " + GamesApi.shownTexts(main.findViewById(R.id.tgListView)));
    }

    @Test
    public void theShownTabIsMarkedSelectedOnOpening() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        int shown = ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem();
        // The tab layout's first child is the strip that holds one view per tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        for (int i = 0; i < strip.getChildCount(); i++) {
            assertEquals("tab " + i, i == shown, strip.getChildAt(i).isSelected());
        }
    }

    @Test
    public void dragsKeepMovingTheBarsAfterTheNavigationBarShows() throws Exception {
        MainActivity main = GamesApi.openHome().get();
        TabLinearlayout bars = new TabLinearlayout(main);
        // The events go straight to the intercept method, never through a window: a down at y 500,
        // then moves ten pixels at a time.
        bars.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        // Up, up, down, then up twice: the last two go through the title bar to hidden bars.
        for (int y : new int[] {490, 480, 490, 480, 470}) {
            bars.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, y, 0));
        }
        // Idles the looper once so that work posted by the moves finishes before the action bar is
        // read.
        GamesApi.await(() -> true);
        assertFalse(main.getSupportActionBar().isShowing());
    }
}
