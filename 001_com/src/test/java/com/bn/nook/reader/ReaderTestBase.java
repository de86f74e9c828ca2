package com.bn.nook.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.activities.ReaderFilterActivity;
import com.bn.nook.util.ReaderFormatPrefs;
import com.lorvoro.app.CloudTestBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Signs in and hands a small EPUB to the main reader the way another app's VIEW intent does. */
public abstract class ReaderTestBase extends CloudTestBase {
    protected File book;

    /** The reader's start intent for the book, after signing in with the newer readers turned off. */
    protected Intent readerIntent() throws Exception {
        signInToLibrary("reader@example.com", "ReadMore1");
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens that signing in opened
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ReaderFormatPrefs.setNoneEnabled(app, true);
        book = ReaderFilterTest.writeEpub(new File(app.getExternalFilesDir(null), "small.epub"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(book), app, ReaderFilterActivity.class);
        view.setDataAndType(Uri.fromFile(book), "application/epub+zip");
        Robolectric.buildActivity(ReaderFilterActivity.class, view).setup();
        waitFor("the reader's start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /**
     * Runs the main looper a task at a time with the clock moving (the page gallery's scroll posts
     * itself again until its time is up) until the condition holds and the reader has done what it
     * posted.
     */
    protected void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !(condition.getAsBoolean() && shadowOf(getMainLooper()).isIdle()); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            shadowOf(getMainLooper()).runOneTask();
            runStartedServices();
            Thread.sleep(2);
        }
    }
}
