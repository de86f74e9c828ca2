package com.lorvoro.vodplayer.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import com.lorvoro.app.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The video player plays a downloaded video file on the platform's video view. */
@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

    /** Runs the main looper's time on until the condition holds (10 s at most). */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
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
        return Robolectric.buildActivity(MovieActivity.class, intent).setup().get().findViewById(R.id.video_surface_view);
    }

    @Test
    public void playsTheFileFromItsStartThenOffersToResumeWhereTheUserLeftIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "movie.wvm");
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24});
        // the intent that the library's launcher sends for a downloaded video
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/wvm");
        assertEquals(MovieActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);

        ShadowVideoView video = shadowOf(open(intent));
        assertTrue(await(() -> video.getCurrentVideoState() == ShadowVideoView.START));
        assertEquals(Uri.fromFile(file).toString(), video.getVideoURIString());

        // a video that the user left at 2 minutes offers to go on from there
        new Bookmarker(app).setBookmark(Uri.fromFile(file), 120000, 600000);
        VideoView again = open(intent);
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog resume = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.resume_playing_title), shadowOf(resume).getTitle().toString());
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> shadowOf(again).getCurrentVideoState() == ShadowVideoView.START));
        assertEquals(120000, again.getCurrentPosition());
    }
}
