package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.ui.GotoPageView;
import com.bn.nook.reader.ui.ReaderMainView;
import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import readerres.KeyHandler;

/**
 * Reading a book in the main reader: the page keys turn to the next and previous page, the jump
 * add-on (the menu's go-to-page) goes to a page, the footer says "n of total", the page read last
 * comes back when the book opens again, and the auto page turn broadcast turns the page. A
 * finger's tap on the right edge (at its middle, top and bottom) and a swipe turn the page on, a
 * tap in the centre shows the bars, where a finger opens the toolbar's overflow menu, and the next
 * tap hides them with the toolbar, which stays hidden as the pages turn, and shows it again after
 * its bookmark item; the highlight menu's buttons have their widths, and the menu fits the window.
 * With TalkBack turned on while the book is open, a swipe still turns the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPageTest extends ReaderTestBase {

    @Test
    public void pagesTurnAndThePositionIsRestored() throws Exception {
        Intent open = readerIntent();
        ActivityController<ReaderActivity> first = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        ReaderActivity reader = first.get();
        waitForPage(reader, 1);

        pressKey(reader, KeyEvent.KEYCODE_PAGE_DOWN);
        waitForPage(reader, 2);
        pressKey(reader, KeyEvent.KEYCODE_PAGE_UP);
        waitForPage(reader, 1);

        // go to page 2 with the jump add-on's field, which the menu's go-to-page item opens
        KeyHandler.getInstance().dispatchAction(6);
        EditText field = findGotoPage(reader.getReaderMainView()).findViewById(R.id.search_field);
        field.setText("2");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForPage(reader, 2);

        byte[] bytes = Files.readAllBytes(book.toPath());
        first.pause().stop().destroy();
        // the reader deletes a sideloaded book's file when it closes: the other app hands it in again
        Files.write(book.toPath(), bytes);
        ReaderActivity again = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        waitForPage(again, 2);

        // the auto page turn broadcast turns the pages by itself (mode 1: back a page each time)
        app.sendBroadcast(new Intent("com.bn.nook.reader.activities.action.AUTO_PAGE_TRUN")
                .putExtra("com.bn.nook.reader.activities.extra.START_AUTO_PAGE_TURN", true)
                .putExtra("com.bn.nook.reader.activities.extra.AUTO_PAGE_TURN_MODE", 1));
        waitForPage(again, 1);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aFingersTapsAndSwipeTurnThePagesAndACentreTapShowsTheBars() throws Exception {
        ReaderActivity reader = openBook(sendToReader(ReaderFilterTest.writeEpub(
                new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "three.epub"), "One", "Two", "Three")));
        waitForPage(reader, 1, 3);
        waitForTouches(reader);
        passFirstRunTips(reader);
        waitForPage(reader, 1, 3);
        View window = reader.getWindow().getDecorView();
        int width = window.getWidth();
        int height = window.getHeight();

        // a right-edge tap near the page's top and one near its bottom turn it on, as at its middle
        touch(window, width - 10, 10, width - 10, 10);
        waitForPage(reader, 2, 3);
        touch(window, width - 10, height * 4 / 5, width - 10, height * 4 / 5);
        waitForPage(reader, 3, 3);
        touch(window, 10, height / 2, 10, height / 2);
        waitForPage(reader, 2, 3);
        touch(window, 10, height / 2, 10, height / 2);
        waitForPage(reader, 1, 3);

        touch(window, width / 2, height / 2, width / 2, height / 2);
        // the toolbar (with it, once the first-run tips are through, the menu's tip bubble)
        runUntil(() -> reader.getSupportActionBar().isShowing() && reader.getOptionsPanel().isShown());
        assertTrue(reader.getSupportActionBar().isShowing());
        assertTrue(reader.getOptionsPanel().isShown());
        // a finger on the toolbar's overflow button opens its menu
        Toolbar toolbar = reader.findViewById(R.id.toolbar);
        touch(window, width - 20, toolbar.getHeight() / 2, width - 20, toolbar.getHeight() / 2);
        runUntil(toolbar::isOverflowMenuShowing);
        assertTrue(toolbar.isOverflowMenuShowing());
        toolbar.dismissPopupMenus();
        // the next tap hides the bars with the toolbar, which stays hidden as the taps and swipes
        // after it turn the pages again; a centre tap shows it again
        touch(window, width / 2, height / 2, width / 2, height / 2);
        runUntil(() -> reader.isModePureReading() && !reader.getOptionsPanel().isShown()
                && !reader.getSupportActionBar().isShowing());
        assertFalse(reader.getOptionsPanel().isShown());
        assertFalse(reader.getSupportActionBar().isShowing());
        touch(window, width - 10, height / 2, width - 10, height / 2);
        waitForPage(reader, 2, 3);
        assertFalse(reader.getSupportActionBar().isShowing());
        touch(window, width * 3 / 4, height / 2, width / 4, height / 2);
        waitForPage(reader, 3, 3);
        touch(window, width / 2, height / 2, width / 2, height / 2);
        runUntil(() -> reader.getSupportActionBar().isShowing() && reader.getOptionsPanel().isShown());
        assertTrue(reader.getSupportActionBar().isShowing());

        // the toolbar's go-to-page item goes to page 1, and a centre tap on the page after it shows
        // the toolbar
        toolbar.getMenu().performIdentifierAction(R.id.action_jump_to_page, 0);
        EditText field = findGotoPage(reader.getReaderMainView()).findViewById(R.id.search_field);
        field.setText("1");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitForPage(reader, 1, 3);
        touch(window, width / 2, height / 2, width / 2, height / 2);
        runUntil(() -> reader.getSupportActionBar().isShowing());
        assertTrue(reader.getSupportActionBar().isShowing());
        // its bookmark item, and a centre tap after it shows the toolbar, whose item now removes it
        toolbar.getMenu().performIdentifierAction(R.id.action_bookmark, 0);
        runUntil(() -> reader.getBookmarkStore().isBookmarked(1) && !reader.getSupportActionBar().isShowing());
        touch(window, width / 2, height / 2, width / 2, height / 2);
        runUntil(() -> reader.getSupportActionBar().isShowing());
        assertTrue(reader.getSupportActionBar().isShowing());
        assertEquals("Remove bookmark", toolbar.getMenu().findItem(R.id.action_bookmark).getTitle().toString());

        // the highlight menu over a selected word (the engine stand-in finds no word under a long
        // press): its buttons measure to their content
        Method show = ReaderMainView.class.getDeclaredMethod("showChickletPopup", int.class, int.class, int.class, int.class, boolean.class);
        show.setAccessible(true);
        show.invoke(reader.getReaderMainView(), width / 4, 100, width / 2, 120, true);
        runUntil(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing()
                && shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.cm_img_button_note) != null);
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        assertHaveRoom(menu.getRootView(), menu.findViewById(R.id.cm_img_button_note), menu.findViewById(R.id.cm_img_button_find));
        for (int id : new int[] {R.id.cm_img_button_note, R.id.cm_img_button_lookup, R.id.cm_img_button_find, R.id.cm_img_button_share}) {
            assertTrue(menu.getResources().getResourceEntryName(id) + " is " + menu.findViewById(id).getWidth() + " px wide",
                    menu.findViewById(id).getWidth() >= 24);
        }
        // the menu fits the window, and each button that it shows lies inside the window
        menu.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertTrue("the menu is " + menu.getMeasuredWidth() + " px wide", menu.getMeasuredWidth() <= width);
        ViewGroup buttons = menu.findViewById(R.id.cm_buttons_layout);
        int[] at = new int[2];
        for (int i = 0; i < buttons.getChildCount(); i++) {
            View button = buttons.getChildAt(i);
            button.getLocationOnScreen(at);
            assertTrue(menu.getResources().getResourceEntryName(button.getId()) + " lies from " + at[0] + " to " + (at[0] + button.getWidth()),
                    !button.isShown() || at[0] >= 0 && at[0] + button.getWidth() <= width);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aSwipeTurnsThePageAfterTalkBackIsTurnedOnWhileReading() throws Exception {
        ReaderActivity reader = openBook(sendToReader(ReaderFilterTest.writeEpub(
                new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "three.epub"), "One", "Two", "Three")));
        waitForPage(reader, 1, 3);
        waitForTouches(reader);
        passFirstRunTips(reader);
        waitForPage(reader, 1, 3);
        shadowOf((AccessibilityManager) reader.getSystemService(Context.ACCESSIBILITY_SERVICE)).setTouchExplorationEnabled(true);
        View window = reader.getWindow().getDecorView();
        touch(window, window.getWidth() * 3 / 4, window.getHeight() / 2, window.getWidth() / 4, window.getHeight() / 2);
        waitForPage(reader, 2, 3);
    }

    private static void pressKey(ReaderActivity reader, int code) {
        reader.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private static GotoPageView findGotoPage(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof GotoPageView) {
                return (GotoPageView) child;
            }
        }
        throw new AssertionError("no go-to-page view");
    }

    private void waitForPage(ReaderActivity reader, int page) throws InterruptedException {
        waitForPage(reader, page, 2);
    }

    private void waitForPage(ReaderActivity reader, int page, int pages) throws InterruptedException {
        String expected = page + " of " + pages;
        TextView info = reader.findViewById(R.id.reader_page_info);
        runUntil(() -> reader.isBookOpen() && Integer.valueOf(page).equals(reader.getCurrentPageNumber())
                && expected.contentEquals(info.getText()));
        assertEquals(Integer.valueOf(page), reader.getCurrentPageNumber());
        assertEquals(expected, info.getText().toString());
    }
}
