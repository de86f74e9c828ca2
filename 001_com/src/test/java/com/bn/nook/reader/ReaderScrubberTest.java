/*
 * Plays a drag on the footer scrubber by calling the seek bar's own change listener by hand, then
 * polls the reader's page number and the back button's text until both agree, and clicks that
 * button to go back.
 */
package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.SeekBar;
import android.widget.TextView;

import com.bn.nook.reader.activities.ReaderActivity;
import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import reader.state.BookState;

/** The footer scrubber's "Go back to page 1" returns to the page where a drag to page 2 began. */
@RunWith(RobolectricTestRunner.class)
public class ReaderScrubberTest extends ReaderTestBase {

    @Test
    public void goBackReturnsToThePageWhereTheDragBegan() throws Exception {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, readerIntent()).setup().get();
        runUntil(() -> reader.isBookOpen() && BookState.getInstance().isChapterListLoaded()
                && Integer.valueOf(1).equals(reader.getCurrentPageNumber()));
        SeekBar seek = reader.getScrubber().findViewById(R.id.seek);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        // Waiting on an empty task sent to the scrubber's static executor holds the test until
        // that executor reaches it, after the drag's start has been handled.
        java.lang.reflect.Field saves = com.bn.nook.reader.addons.scrub.AddOnScrubber.class.getDeclaredField("executor");
        saves.setAccessible(true);
        ((java.util.concurrent.ExecutorService) saves.get(null)).submit(() -> { }).get();
        // Progress 1 on the bar leads to page 2, as the wait below expects.
        seek.setProgress(1);
        drag.onStopTrackingTouch(seek);
        TextView back = reader.getScrubber().findViewById(R.id.back_button);
        runUntil(() -> Integer.valueOf(2).equals(reader.getCurrentPageNumber()) && "Go back to page 1".contentEquals(back.getText()));
        assertEquals(Integer.valueOf(2), reader.getCurrentPageNumber());
        assertEquals("Go back to page 1", back.getText().toString());

        // The click should bring back page 1, the page shown when onStartTrackingTouch was called.
        back.performClick();
        runUntil(() -> Integer.valueOf(1).equals(reader.getCurrentPageNumber()));
        assertEquals(Integer.valueOf(1), reader.getCurrentPageNumber());
    }
}
