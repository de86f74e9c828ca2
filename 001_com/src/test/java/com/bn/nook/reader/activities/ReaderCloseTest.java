package com.bn.nook.reader.activities;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.bn.nook.reader.ReaderTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.FutureTask;

/**
 * Closing the main reader releases the book's session on the reader's background executor, and
 * the released session sends the book thread no page move (message 8); a spinner toggle that a
 * page thread posted before the close, and a footer update that the book's opening asks for after
 * it, do nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCloseTest extends ReaderTestBase {

    @Test
    public void closingTheReaderSendsTheBookThreadNoPageMove() throws Exception {
        ActivityController<ReaderActivity> controller = Robolectric.buildActivity(ReaderActivity.class, readerIntent()).setup();
        ReaderActivity reader = controller.get();
        waitFor("the book to open", reader::isBookOpen);
        // the book thread holds what it is sent
        Handler bookThread = reader.getReaderDocument();
        shadowOf(bookThread.getLooper()).pause();
        // a page thread hides the spinner as the reader closes: the toggle comes after the close
        Thread pageThread = new Thread(() -> reader.getReaderMainView().showSpinner(false));
        pageThread.start();
        pageThread.join();

        controller.pause().stop().destroy();
        // the book's opening thread sets the book's details, and the book thread shows a page, once
        // the reader has closed
        Thread openingThread = new Thread(() -> {
            reader.setBookInfo(true);
            reader.onPage(1, false);
        });
        openingThread.start();
        openingThread.join();
        // the executor runs a task at a time: once this one has run, the close's release has run
        FutureTask<Void> closed = new FutureTask<>(() -> { }, null);
        ReaderActivity.getBackgroundExecutor().execute(closed);
        waitFor("the reader's background executor", closed::isDone);

        assertFalse(bookThread.hasMessages(8));
    }
}
