/*
 * Each test starts ReaderActivity through a Robolectric ActivityController with an intent it
 * keeps, so that openBook can later open the same book again with that same intent.
 * Settings-screen tests go through openSettings, which starts SettingsActivity from the reader's
 * next started intent and pauses and stops the reader, as leaving it would. A test then changes a
 * preference and waits until the reader is finishing before it reopens the book. The curl test
 * installs ShadowRgb565Bitmap and runs the curl renderer on a thread of its own. That thread loops
 * until its flag is cleared, so the test clears the flag and joins the thread in its finally
 * block.
 */
package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.bn.nook.app.NookApplication;
import com.bn.nook.reader.activities.ReaderActionManager;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.controller.NavigationManager;
import com.bn.nook.reader.lib.util.PageTurnPreference;
import com.bn.nook.reader.model.UserPreferences;
import com.bn.nook.reader.ui.TextSettingsDialog;
import com.bn.nook.util.CommonLaunchUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.settings.SettingsActivity;
import com.lorvoro.usage.AnalyticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyBitmap;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import reader.state.BookState;

/**
 * A reader setting changed on the settings screen reaches the open book: the screen closes the
 * reader (its finish broadcast), and the book opens again with the new setting. The reader's own
 * text settings and theme apply to the open book at once, and to the book opened again. With the
 * volume keys and the status bar turned on, the book opened again turns its page on volume down
 * and keeps the status bar. With Curl, taps on the page's edges turn it on and back.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSettingsTest extends ReaderTestBase {

    @Test
    public void orientationChosenInTheSettingsAppliesToTheBook() throws Exception {
        // The intent is kept so the same book opens again further down.
        Intent open = sendToReader(book("settings.epub"));
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        ReaderActivity reader = controller.get();
        waitFor("the book to open", reader::isBookOpen);
        // Checking that the book does not start in sensor portrait shows that the later equality
        // comes from the setting and not from a default.
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, reader.getRequestedOrientation());
        assertFalse(reader.isFinishing());

        PreferenceFragmentCompat shown = openSettings(controller);
        ListPreference orientation = shown.findPreference("pref_orientation");
        // the list's choice of "Portrait"
        orientation.callChangeListener(orientation.getEntryValues()[1].toString());
        assertEquals("Portrait", orientation.getSummary().toString());
        // The change reaches the reader only as its finish, so reopening before this point would
        // read the old setting.
        waitFor("the reader to close", reader::isFinishing);

        ReaderActivity again = openBook(open);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, again.getRequestedOrientation());
    }

    @Test
    public void volumeKeysAndStatusBarChosenInTheSettingsApplyWhenTheBookOpensAgain() throws Exception {
        // readerIntent also stores the small.epub file in the base class's book field.
        Intent open = readerIntent();
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        ReaderActivity reader = controller.get();
        waitFor("the book to open", reader::isBookOpen);
        PreferenceFragmentCompat shown = openSettings(controller);
        // Each click flips a switch preference, and the class's description says both end up on,
        // so both start off here.
        shown.findPreference("pref_volume_btn_page_turn").performClick();
        shown.findPreference("pref_show_statusbar").performClick();
        waitFor("the reader to close", reader::isFinishing);

        // The status-bar choice is read back from the analytics content-consumed data of the
        // reopened reader.
        ReaderActivity again = openBook(open);
        assertTrue("the status bar shown", AnalyticsManager.getInstance().contentConsumedData.mAlwaysStatusBar);
        // The key is sent only once the chapter list is loaded and page 1 shows, so reaching page
        // 2 below measures exactly one turn.
        runUntil(() -> BookState.getInstance().isChapterListLoaded() && Integer.valueOf(1).equals(again.getCurrentPageNumber()));
        // true means the reader consumed the key instead of passing it on to the volume.
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        runUntil(() -> Integer.valueOf(2).equals(again.getCurrentPageNumber()));
        // runUntil gives up silently after 3000 rounds, so this assertion is what reports a page
        // that never turned.
        assertEquals(Integer.valueOf(2), again.getCurrentPageNumber());
    }

    /** A device's 16-bit bitmaps copy their pixels out, as the curl pages (RGB_565) do; Robolectric's copies 32-bit ones only. */
    @Implements(value = Bitmap.class, isInAndroidSdk = false)
    public static class ShadowRgb565Bitmap extends ShadowLegacyBitmap {
        /**
         * Robolectric injects the Bitmap that this shadow stands behind, so its config and pixels
         * can be read.
         */
        @RealObject
        private Bitmap bitmap;

        @Implementation
        @Override
        protected void copyPixelsToBuffer(Buffer dst) {
            // Bitmaps in other configs keep Robolectric's own copy.
            if (bitmap.getConfig() != Bitmap.Config.RGB_565) {
                super.copyPixelsToBuffer(dst);
                return;
            }
            // getPixels fills one ARGB int per pixel, row by row, so the array holds width ×
            // height entries.
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Each pixel is packed into 16 bits as 5-6-5. For example, opaque red 0xFFFF0000 gives
            // 0xF800 | 0 | 0 = 0xF800. dst must be a ByteBuffer with room for 2 × width × height
            // bytes, in the buffer's own byte order.
            for (int color : pixels) {
                ((ByteBuffer) dst).putShort((short) (((color >> 8) & 0xF800) | ((color >> 5) & 0x07E0) | ((color >> 3) & 0x1F)));
            }
        }
    }

    @Test
    @Config(shadows = ShadowRgb565Bitmap.class)
    public void curlChosenInTheSettingsOpensTheBookAtItsFirstPageAndTapsTurnItsPages() throws Exception {
        // the Animation row shows on e-paper hardware
        NookApplication.setFeatureEnabled(19, true);
        // A five-chapter book, which is where the footer's "of 5" in waitForCurlPage comes from.
        Intent open = sendToReader(ReaderFilterTest.writeEpub(new File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(null), "five.epub"), "One", "Two", "Three", "Four", "Five"));
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        ReaderActivity reader = controller.get();
        waitFor("the book to open", reader::isBookOpen);
        ListPreference animation = openSettings(controller).findPreference("pref_animation");
        // the list's choice of "Curl"
        animation.callChangeListener(animation.getEntryValues()[2].toString());
        waitFor("the reader to close", reader::isFinishing);

        ReaderActivity again = openBook(open);
        assertTrue(again.isCurlAnimationEnabled());
        // the curl view's page is the book's first, drawn from its first content document
        NavigationManager pages = again.getNavigationManager();
        // This is the location that the curl view's image reports for the start of the book.
        String first = "OEBPS/c1.xhtml#point(/1/2:0)";
        // getImage can return null until the page's image is made, hence the null check before the
        // location is compared.
        runUntil(() -> pages.getImage(pages.getCurrentPosition()) != null
                && first.equals(pages.getImage(pages.getCurrentPosition()).getLocation()));
        assertEquals(first, pages.getImage(pages.getCurrentPosition()).getLocation());
        assertFalse(again.isFinishing());
        waitForCurlPage(again, 1);

        // taps on the right edge turn on and one on the left edge back, while the curl view's
        // renderer draws
        AtomicBoolean drawing = new AtomicBoolean(true);
        // drawCurl takes the view's renderer by reflection and keeps drawing frames until the
        // drawing flag is cleared.
        Thread gl = drawCurl(again, drawing);
        try {
            runUntil(again::canHandleUserGestures);
            // The first-run tips take the first taps themselves, and they leave the book on page 1
            // again, which the next line checks.
            passFirstRunTips(again);
            waitForCurlPage(again, 1);
            View window = again.getWindow().getDecorView();
            // 10 px inside the right edge, halfway down. Equal start and end points make touch a
            // tap with no movement.
            int right = window.getWidth() - 10;
            int middle = window.getHeight() / 2;
            touch(window, right, middle, right, middle);
            waitForCurlPage(again, 2);
            touch(window, right, middle, right, middle);
            waitForCurlPage(again, 3);
            // The same tap at x = 10 on the left edge turns back from 3 to 2.
            touch(window, 10, middle, 10, middle);
            waitForCurlPage(again, 2);
            // a centre tap shows the toolbar, and the next one hides it
            int centre = window.getWidth() / 2;
            touch(window, centre, middle, centre, middle);
            runUntil(() -> again.getSupportActionBar().isShowing());
            assertTrue(again.getSupportActionBar().isShowing());
            touch(window, centre, middle, centre, middle);
            // The toolbar has to be hidden and the reader back in pure reading mode before the
            // test ends.
            runUntil(() -> again.isModePureReading() && !again.getSupportActionBar().isShowing());
            assertFalse(again.getSupportActionBar().isShowing());
        } finally {
            // Clearing the flag ends the renderer's loop. Without it, join would never return.
            drawing.set(false);
            gl.join();
        }
    }

    /** The curl view shows the page, and the footer says so. */
    private void waitForCurlPage(ReaderActivity reader, int page) throws InterruptedException {
        // For page 2 this is "2 of 5".
        String expected = page + " of 5";
        TextView info = reader.findViewById(R.id.reader_page_info);
        // getText returns a CharSequence, hence contentEquals rather than equals.
        runUntil(() -> Integer.valueOf(page).equals(reader.getCurrentPageNumber()) && expected.contentEquals(info.getText()));
        assertEquals(expected, info.getText().toString());
    }

    /** Opens the reader's settings from its menu, as the reader goes to the background. */
    private static PreferenceFragmentCompat openSettings(ActivityController<ReaderActivity> controller) {
        CommonLaunchUtils.openReaderSettings(controller.get());
        // The intent that the reader started for its settings, taken from the shadow's queue.
        Intent settingsIntent = shadowOf(controller.get()).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        // The reader stops as the settings screen covers it, which it must do before a change
        // closes it.
        controller.pause().stop();
        // Running the main looper lets the settings activity attach its fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.for_fragment);
    }

    /**
     * A fixed 360 × 640 dp screen at mdpi, so the room checks measure a known size.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void sizeMarginsAndThemeChosenInTheReaderApplyToTheOpenBookAndTheNextOpen() throws Exception {
        File book = book("text.epub");
        Intent open = sendToReader(book);
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, open).setup();
        ReaderActivity reader = controller.get();
        waitFor("the book to open", reader::isBookOpen);
        UserPreferences settings = reader.getUserPreferences();
        // The starting size and margins, to compare the new values against.
        double size = settings.getFontSize();
        int margins = settings.getMarginSize();

        // the font list tells its choice once laid out, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // the reader's text settings action
            new ReaderActionManager(reader).doAction(11);
            // The action shows its dialog through posted work, so the looper runs before the
            // latest dialog is read.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof TextSettingsDialog && dialog.isShowing());
            assertHaveRoom(dialog.getWindow().getDecorView(), dialog.findViewById(R.id.font_size_smaller),
                    dialog.findViewById(R.id.font_size_larger), dialog.findViewById(R.id.tab_margins_settings),
                    dialog.findViewById(R.id.tab_line_settings), dialog.findViewById(R.id.tab_justification_settings));
            dialog.findViewById(R.id.font_size_larger).performClick();
            // The larger-size button has to raise the size above the starting value.
            waitFor("the larger size", () -> settings.getFontSize() > size);
            // the margins page of the settings' pager
            ((View) dialog.findViewById(R.id.viewpager)).findViewById(R.id.margin_3).performClick();
            waitFor("the new margins", () -> settings.getMarginSize() != margins);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }

        // the brightness item's action, and the sepia theme of its popup
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_adjust_brightness));
        // The latest dialog is the brightness item's popup. Its content's first child groups the
        // actions, and clicking the first action brings up the dialog read on the next line.
        ViewGroup actions = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0);
        actions.getChildAt(0).performClick();
        Dialog brightness = ShadowDialog.getLatestDialog();
        assertHaveRoom(brightness.getWindow().getDecorView(), brightness.findViewById(R.id.theme_normal),
                brightness.findViewById(R.id.theme_evening));
        ShadowDialog.getLatestDialog().findViewById(R.id.theme_sepia).performClick();
        waitFor("the sepia theme", () -> settings.getBGColor() == 3);
        assertTrue(reader.isBookOpen());
        assertFalse(reader.isFinishing());

        // the book opened again (the reader deletes a sideloaded file when it closes) has them
        byte[] bytes = Files.readAllBytes(book.toPath());
        // The reader has to have stored bgcolor 3 in its preferences before it is destroyed, or
        // the reopened reader would read the old value.
        waitFor("the theme saved", () -> settings.getUserPreferences().getInt("bgcolor", 0) == 3);
        controller.pause().stop().destroy();
        // Writing the bytes back lets openBook find the file again.
        Files.write(book.toPath(), bytes);
        UserPreferences saved = openBook(open).getUserPreferences();
        assertEquals(3, saved.getBGColor());
        assertTrue(saved.getFontSize() > size);
    }

    @Test
    public void pageTurnPreferenceShowsItsTitle() {
        // An anonymous subclass with no overrides and no attribute set.
        PageTurnPreference pageTurn = new PageTurnPreference(RuntimeEnvironment.getApplication(), null) { };
        pageTurn.setTitle("Page turn");
        // getView is given no view to reuse and a FrameLayout as the parent.
        View view = pageTurn.getView(null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("Page turn", ((TextView) view.findViewById(R.id.title)).getText().toString());
    }
}
