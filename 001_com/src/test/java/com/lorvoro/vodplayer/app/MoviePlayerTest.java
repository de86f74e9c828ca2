/*
 * Exercises MovieActivity with Robolectric's video view and media player shadows: opening a
 * downloaded file, resuming from a saved bookmark, seeking by dragging the TimeBar, and parsing a
 * SAMI caption file. The playback tests write a tiny file into the app's files dir and open the
 * activity with a video/wvm VIEW intent through open. await advances the main looper in steps
 * while real time also passes, so work finishing on other threads can complete. timeBar searches
 * the view tree for the seek bar that the drag test touches.
 */
package com.lorvoro.vodplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.lorvoro.app.lib.R;
import com.norradex.videocore.ClosedCaption.ClosedCaptionItem;
import com.norradex.videocore.ClosedCaption.ClosedCaptionParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The video player plays a downloaded video file on the platform's video view. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    /** Runs the main looper's time on until the condition holds (10 s at most). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 50 ms looper time give 25 s of simulated time; each round also sleeps 20
        // ms of real time for other threads, and the method answers false instead of throwing when
        // time runs out.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private static VideoView open(Intent intent) {
        // setup takes the activity through create, start and resume before the video surface view
        // is looked up by id.
        return Robolectric.buildActivity(MovieActivity.class, intent).setup().get().findViewById(R.id.video_surface_view);
    }

    @Test
    public void playsTheFileFromItsStartThenOffersToResumeWhereTheUserLeftIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "movie.wvm");
        // Four bytes are enough, since the shadow video view only needs the file to exist.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24});
        // the intent that the library's launcher sends for a downloaded video
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/wvm");
        // Confirms the manifest routes this intent to MovieActivity before the activity is built
        // directly.
        assertEquals(MovieActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        ShadowVideoView video = shadowOf(open(intent));
        // The shadow's START state means the activity called start on the view.
        assertTrue(await(() -> video.getCurrentVideoState() == ShadowVideoView.START));
        assertEquals(Uri.fromFile(file).toString(), video.getVideoURIString());

        // a video that the user left at 2 minutes offers to go on from there
        new Bookmarker(app).setBookmark(Uri.fromFile(file), 120000, 600000);
        // A second activity on the same intent now finds the bookmark and asks whether to resume.
        VideoView again = open(intent);
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.resume_playing_title), shadowOf(resume).getTitle().toString());
        // The positive button accepts resuming from the bookmark.
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> shadowOf(again).getCurrentVideoState() == ShadowVideoView.START));
        // The position matches the 120000 ms bookmark.
        assertEquals(120000, again.getCurrentPosition());
    }

    private static TimeBar timeBar(View view) {
        // Depth-first search that returns the first TimeBar in child order, or null when the tree
        // has none.
        if (view instanceof TimeBar) {
            return (TimeBar) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimeBar bar = timeBar(((ViewGroup) view).getChildAt(i));
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }

    @Test
    public void aDragOnTheTimeBarRightAfterTheFilmStartsSeeksThere() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "film.wvm");
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24});
        // Registers a 600000 ms duration with no preparation delay for this path, so a player on
        // it prepares at once and reports 10 minutes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        // A separate player prepared on the same file is what the view's prepared listener
        // receives below, giving the controls a real duration.
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(file.getPath());
        player.prepare();
        VideoView video = open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/wvm"));
        // Steps the clock 16 ms and runs one main looper task at a time, up to 3000 times, until
        // the activity has set its prepared listener on the view.
        for (int i = 0; i < 3000 && shadowOf(video).getOnPreparedListener() == null; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(2);
        }
        // the platform has the film ready as the player sets it up: the controls show for the first time
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        TimeBar bar = timeBar(video.getRootView());
        // A positive width means the time bar has been laid out and can take touches.
        assertTrue(await(() -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.START && bar.getWidth() > 0));

        // the knob at the bar's start, dragged to its end
        for (int x = 0; x < bar.getWidth() && !bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0)); x++) {
        }
        // Moving to the full width and releasing there carries the knob to the bar's end.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth(), 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth(), 10, 0));
        // The bar's end maps to the whole 600000 ms duration.
        assertEquals(600000, video.getCurrentPosition());
    }

    @Test
    public void captionsOfASamiFileKeepTheirText() throws Exception {
        // the captions file that the video's caption download leaves, as the player hands it to its view
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "film.smi");
        // Two SYNC blocks in ISO-8859-1: a caption at 1000 ms, and one at 2500 ms holding only a
        // non-breaking space.
        Files.write(file.toPath(), ("<SAMI><BODY>\n<SYNC Start=1000><P Class=ENCC>Hello World\n"
                + "<SYNC Start=2500><P Class=ENCC>&nbsp;\n</BODY></SAMI>\n").getBytes("ISO-8859-1"));
        CompletableFuture<ClosedCaptionItem[]> ready = new CompletableFuture<>();
        // The parser is chosen from the file URI, and its ready callback completes the future with
        // the parsed items.
        ClosedCaptionParserFactory.getParser("file://" + file.getPath()).setOnClosedCaptionReady(ready::complete);

        // Waits at most 10 s; get throws TimeoutException if the parser never reports.
        ClosedCaptionItem[] captions = ready.get(10, TimeUnit.SECONDS);
        // Only the first SYNC yields an item; the block holding only a space adds none.
        assertEquals(1, captions.length);
        assertEquals(1000, captions[0].getStartTime());
        // The text keeps the P tag as written in the file.
        assertEquals("<P Class=ENCC>Hello World", captions[0].getText());
    }
}
