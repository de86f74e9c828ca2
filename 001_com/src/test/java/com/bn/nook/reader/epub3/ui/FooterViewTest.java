/*
 * Checks the EPUB3 footer scrubber against a three-page book. A proxied PageNavigator reports
 * three pages and records each goToPage argument array into a shared list. The footer is
 * initialized with that navigator and a fixed callback, and the activity is then resumed and the
 * looper drained so the thumbnail strip lays out its rows. Thumbnail clicks, the back button and
 * seek-bar releases are checked by what they sent to the navigator and by the text they show.
 */
package com.bn.nook.reader.epub3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.records.ImageFileName;
import com.lorvoro.app.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.nook.sdk.android.SpineItem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import navigation.PageNavigator;
import reader.engine.PageNavigationCallback;
import reader.state.SpineEntry;

/**
 * The EPUB3 reader's footer scrubber: a page picked on its thumbnail strip or its bar goes to the
 * reader, and its back button returns to the page that was left.
 */
@RunWith(RobolectricTestRunner.class)
public class FooterViewTest {
    /** The pages that the footer sent the reader to, with the control that sent each. */
    private final List<Object[]> moves = new ArrayList<>();
    /**
     * Set in showFooter before each test, so every test starts on page index 0 with no recorded
     * moves.
     */
    private FooterView footer;

    @Before
    public void showFooter() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        activity.setContentView(R.layout.epub3_footer);
        footer = activity.findViewById(R.id.footer);
        // Only getPageCount and goToPage are answered. Any other method returns null, and
        // goToPage's whole argument array is kept so the sender can be checked.
        PageNavigator reader = (PageNavigator) Proxy.newProxyInstance(PageNavigator.class.getClassLoader(),
                new Class<?>[] {PageNavigator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getPageCount")) {
                        return 3;
                    }
                    if (method.getName().equals("goToPage")) {
                        moves.add(args);
                    }
                    return null;
                });
        List<SpineEntry> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three entries with indices 0 to 2 back the three thumbnails.
            pages.add(new ImageFileName(activity.getCacheDir() + "/", "book", i));
        }
        footer.initialize(activity, pages, reader, new PageNavigationCallback() {
            public boolean isRightToLeft() { return false; }
            public List<SpineItem> getSpineItems() { return Collections.emptyList(); }
            // Each page is its own group, so one thumbnail maps to one page.
            public int getPageGroup(int pageIndex) { return pageIndex; }
            public boolean canScrub() { return true; }
            public boolean isThumbnailScrubberEnabled() { return true; }
        });
        // The starting page is set before the activity becomes visible, which is the page the back
        // button later offers.
        footer.updateCurrentPage(0);
        controller.start().resume().visible();
        // Without draining the main looper the RecyclerView has no bound holders, and
        // findViewHolderForAdapterPosition would return null.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thumbnailGoesToItsPageAndBackReturns() {
        RecyclerView strip = footer.findViewById(R.id.recycler_view);
        assertEquals(3, strip.getAdapter().getItemCount());
        // Adapter position 2 is the third page. The navigator receives 3 (one-based), and
        // page_info reads 3/3.
        strip.findViewHolderForAdapterPosition(2).itemView.performClick();

        assertEquals(3, moves.get(0)[0]);
        assertEquals("3/3", ((TextView) footer.findViewById(R.id.page_info)).getText().toString());
        TextView back = footer.findViewById(R.id.back_button);
        assertEquals(View.VISIBLE, back.getVisibility());
        // Page index 0 from updateCurrentPage is shown one-based as page 1.
        assertEquals("Go back to page 1", back.getText().toString());

        back.performClick();
        // Back returns to page 1, sent with the seek bar as the source, and the button hides again
        // afterwards.
        assertEquals(1, moves.get(1)[0]);
        assertSame(footer.findViewById(R.id.scrubber_progress), moves.get(1)[1]);
        assertEquals(View.INVISIBLE, back.getVisibility());
    }

    @Test
    public void barGoesToAPageOnlyWhenReleasedOnAnother() {
        SeekBar bar = footer.findViewById(R.id.scrubber_progress);
        // The maximum is the page count minus one: 3 - 1 = 2.
        assertEquals(2, bar.getMax());
        // Released at progress 0, which is the current page, so no move is sent.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(0, moves.size());

        // Progress 1 is the second page, so the navigator gets 2 and the bar describes itself as
        // Page 2.
        bar.setProgress(1);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(2, moves.get(0)[0]);
        assertEquals("Page 2", bar.getContentDescription().toString());
    }
}
