package com.bn.nook.reader;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The main reader's tests on one small EPUB, handed over by another app's VIEW intent. */
public abstract class ReaderTestBase extends MainReaderTestBase {
    protected File book;

    /** The reader's start intent for the book, after signing in with the newer readers turned off. */
    protected Intent readerIntent() throws Exception {
        book = book("small.epub");
        return sendToReader(book);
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
