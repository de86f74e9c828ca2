package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import app.display.DebugFlags;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.addons.search.AddOnSearchBar;
import com.bn.nook.reader.lib.cnp.ui.CNPBookmarksTabView;
import com.bn.nook.reader.lib.util.ReaderApplication;
import com.bn.nook.reader.util.LookupHistoryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import readerres.KeyHandler;
import reader.state.DeviceHelper;

import com.lorvoro.app.lib.R;

/**
 * The menu's bookmark item, chosen after another menu item, adds a bookmark to the page, which the
 * core context's store keeps, the book opened again reads and the bookmarks tab of the contents
 * panel (opened from the menu's contents item) lists by its page; the same item removes it again,
 * from the tab too. The menu's search and lookup items open the search bar and the looked-up words;
 * a page key closes the bar that has no results, and the page stays.
 * On a page that holds a bookmark, the toolbar's menu offers to remove it and the page shows its
 * ribbon, also when the book opens again on that page. In Curl, in pure reading, a finger on the
 * page's top-right corner adds a bookmark with its ribbon and removes both again, also after the page
 * before was bookmarked; the page stays where it was, a centre tap shows the toolbar at the window's
 * top, and a finger on its overflow button opens its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderBookmarkTest extends ReaderTestBase {

    @Test
    public void bookmarkIsAddedAndRemoved() throws Exception {
        Intent open = readerIntent();
        ActivityController<ReaderActivity> first = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        ReaderActivity firstReader = first.get();
        runUntil(() -> firstReader.isBookOpen() && Integer.valueOf(1).equals(firstReader.getCurrentPageNumber()));

        // the menu's go-to-page item, and after it its bookmark item
        firstReader.onOptionsItemSelected(new RoboMenuItem(R.id.action_jump_to_page));
        long later = SystemClock.uptimeMillis() + 600;
        runUntil(() -> SystemClock.uptimeMillis() > later);
        firstReader.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
        runUntil(() -> firstReader.getBookmarkStore().isBookmarked(1));
        assertTrue(firstReader.getBookmarkStore().isBookmarked(1));
        // the store that the library and sync read
        assertEquals(1, ReaderApplication.getCoreContext().getBookmarksStorage().load(firstReader.getBookmarkStore().getBookEan()).size());

        // the book closed and opened again (the reader deletes a sideloaded file when it closes) reads its bookmark
        byte[] bytes = Files.readAllBytes(book.toPath());
        first.pause().stop().destroy();
        Files.write(book.toPath(), bytes);
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        runUntil(() -> reader.isBookOpen() && Integer.valueOf(1).equals(reader.getCurrentPageNumber()));
        assertTrue(reader.getBookmarkStore().isBookmarked(1));
        KeyHandler.getInstance().dispatchAction(10);
        // the panel, not the page's tip bubble that the second open shows again while the panel settles
        PopupWindow[] shown = new PopupWindow[1];
        runUntil(() -> {
            PopupWindow latest = shadowOf(app).getLatestPopupWindow();
            if (latest != null && latest.getContentView().findViewById(R.id.cnp_bookmarks_tab_button) != null) {
                shown[0] = latest;
            }
            return shown[0] != null && shown[0].isShowing();
        });
        PopupWindow panel = shown[0];
        panel.getContentView().findViewById(R.id.cnp_bookmarks_tab_button).performClick();
        runUntil(() -> find(panel.getContentView(), CNPBookmarksTabView.class) != null);
        CNPBookmarksTabView tab = find(panel.getContentView(), CNPBookmarksTabView.class);
        runUntil(() -> listed(tab) == 1);
        assertEquals(1, listed(tab));
        View row = tab.getBookmarksListAdapter().getView(0, null, tab.getBookmarksListView());
        assertEquals("Page 1", ((TextView) row.findViewById(R.id.cnp_bookmark_item_pageno)).getText().toString());

        KeyHandler.getInstance().dispatchAction(5);
        runUntil(() -> !reader.getBookmarkStore().isBookmarked(1));
        assertFalse(reader.getBookmarkStore().isBookmarked(1));
        assertEquals(0, ReaderApplication.getCoreContext().getBookmarksStorage().load(reader.getBookmarkStore().getBookEan()).size());
        runUntil(() -> listed(tab) == 0);
        assertEquals(0, listed(tab));

        // the menu's search item opens the search bar over the page, its results list inside the
        // window, and its lookup item the looked-up words
        KeyHandler.getInstance().dispatchAction(3);
        runUntil(() -> find(reader.getWindow().getDecorView(), AddOnSearchBar.class) != null);
        assertTrue(find(reader.getWindow().getDecorView(), AddOnSearchBar.class).isShown());
        assertHaveRoom(reader.getWindow().getDecorView(), find(reader.getWindow().getDecorView(), AddOnSearchBar.class).findViewById(R.id.list));
        // its close button closes it, back to pure reading
        AddOnSearchBar bar = find(reader.getWindow().getDecorView(), AddOnSearchBar.class);
        // the keyboard that the bar raises brings the window new insets on a device, which the bar
        // waits for once; here the test asks for them
        ViewCompat.requestApplyInsets(reader.getWindow().getDecorView());
        runUntil(() -> true);
        bar.findViewById(R.id.search_btn_close).performClick();
        runUntil(() -> !bar.isShown() && reader.isModePureReading());
        assertFalse(bar.isShown());
        assertTrue(reader.isModePureReading());
        // opened again, with no results a page key closes it and the page stays
        KeyHandler.getInstance().dispatchAction(3);
        ViewCompat.requestApplyInsets(reader.getWindow().getDecorView());
        runUntil(bar::isShown);
        reader.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        runUntil(() -> !bar.isShown() && reader.isModePureReading());
        assertFalse(bar.isShown());
        assertEquals(Integer.valueOf(1), reader.getCurrentPageNumber());
        KeyHandler.getInstance().dispatchAction(7);
        Intent started = shadowOf(app).getNextStartedActivity();
        while (started != null && !LookupHistoryActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(started);
    }

    @Test
    public void bookmarkedPageShowsRemoveItemAndRibbon() throws Exception {
        Intent open = readerIntent();
        ActivityController<ReaderActivity> first = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        ReaderActivity reader = first.get();
        runUntil(() -> reader.isBookOpen() && Integer.valueOf(1).equals(reader.getCurrentPageNumber()));
        reader.onKeyDown(KeyEvent.KEYCODE_PAGE_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PAGE_DOWN));
        runUntil(() -> Integer.valueOf(2).equals(reader.getCurrentPageNumber()));
        assertBookmarkShown(reader, false);

        // the toolbar's bookmark item, chosen on page 2
        ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_bookmark, 0);
        runUntil(() -> reader.getBookmarkStore().isBookmarked(2));
        assertBookmarkShown(reader, true);

        byte[] bytes = Files.readAllBytes(book.toPath());
        first.pause().stop().destroy();
        Files.write(book.toPath(), bytes);
        ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        runUntil(() -> again.isBookOpen() && Integer.valueOf(2).equals(again.getCurrentPageNumber()));
        assertBookmarkShown(again, true);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi", shadows = ReaderSettingsTest.ShadowRgb565Bitmap.class)
    public void aFingerOnTheCornerInCurlAddsAndRemovesABookmarkAndThePageStays() throws Exception {
        Intent open = readerIntent();
        DeviceHelper.setAnimationMode(app, DebugFlags.NavigationMode.NAVIGATION_CURL_MODE);
        ReaderActivity reader = openBook(open);
        assertTrue(reader.isCurlAnimationEnabled());
        AtomicBoolean drawing = new AtomicBoolean(true);
        Thread gl = drawCurl(reader, drawing);
        try {
            runUntil(reader::canHandleUserGestures);
            passFirstRunTips(reader);
            runUntil(() -> Integer.valueOf(1).equals(reader.getCurrentPageNumber()) && reader.isModePureReading());
            assertTrue(reader.isModePureReading());
            View window = reader.getWindow().getDecorView();
            View ribbon = reader.findViewById(R.id.cnp_bookmark_img);
            // a finger on the page's top-right corner adds a bookmark, with its ribbon
            touch(window, window.getWidth() - 10, 10, window.getWidth() - 10, 10);
            runUntil(() -> reader.getBookmarkStore().isBookmarked(1) && ribbon.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, ribbon.getVisibility());
            // a right-edge tap turns to page 2, which shows no ribbon; there the corner adds a bookmark and
            // the next removes both, while page 1 keeps its own
            touch(window, window.getWidth() - 10, window.getHeight() / 2, window.getWidth() - 10, window.getHeight() / 2);
            runUntil(() -> Integer.valueOf(2).equals(reader.getCurrentPageNumber()) && ribbon.getVisibility() == View.GONE);
            assertEquals(View.GONE, ribbon.getVisibility());
            touch(window, window.getWidth() - 10, 10, window.getWidth() - 10, 10);
            runUntil(() -> reader.getBookmarkStore().isBookmarked(2) && ribbon.getVisibility() == View.VISIBLE);
            touch(window, window.getWidth() - 10, 10, window.getWidth() - 10, 10);
            runUntil(() -> !reader.getBookmarkStore().isBookmarked(2) && ribbon.getVisibility() == View.GONE);
            assertFalse(reader.getBookmarkStore().isBookmarked(2));
            assertTrue(reader.getBookmarkStore().isBookmarked(1));
            assertEquals(View.GONE, ribbon.getVisibility());
            // the page stays where it was, and a centre tap shows the toolbar at the window's top
            assertEquals(0f, reader.getReaderMainView().getTranslationY(), 0f);
            touch(window, window.getWidth() / 2, window.getHeight() / 2, window.getWidth() / 2, window.getHeight() / 2);
            runUntil(() -> reader.getSupportActionBar().isShowing());
            assertTrue(reader.getSupportActionBar().isShowing());
            Toolbar toolbar = reader.findViewById(R.id.toolbar);
            assertHaveRoom(window, toolbar);
            // a finger on the toolbar's overflow button, inside the corner, opens its menu
            touch(window, window.getWidth() - 20, toolbar.getHeight() / 2, window.getWidth() - 20, toolbar.getHeight() / 2);
            runUntil(toolbar::isOverflowMenuShowing);
            assertTrue(toolbar.isOverflowMenuShowing());
        } finally {
            drawing.set(false);
            gl.join();
        }
    }

    /** A tap on the page's centre brings up the toolbar, whose menu and the page's ribbon tell the page's bookmark. */
    private void assertBookmarkShown(ReaderActivity reader, boolean bookmarked) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        reader.getReaderMainView().onSingleTapUp(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, reader.getViewportWidth() / 2f, 300, 0), 1f, 1f, new PointF());
        String title = bookmarked ? "Remove bookmark" : "Add bookmark";
        int ribbon = bookmarked ? View.VISIBLE : View.GONE;
        Toolbar toolbar = reader.findViewById(R.id.toolbar);
        runUntil(() -> title.contentEquals(toolbar.getMenu().findItem(R.id.action_bookmark).getTitle())
                && reader.findViewById(R.id.cnp_bookmark_img).getVisibility() == ribbon);
        assertEquals(title, toolbar.getMenu().findItem(R.id.action_bookmark).getTitle().toString());
        assertEquals(ribbon, reader.findViewById(R.id.cnp_bookmark_img).getVisibility());
    }

    private static int listed(CNPBookmarksTabView tab) {
        return tab.getBookmarksListAdapter() == null ? -1 : tab.getBookmarksListAdapter().getCount();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
