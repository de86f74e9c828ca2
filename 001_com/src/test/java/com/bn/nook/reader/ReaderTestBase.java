package com.bn.nook.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.curlOGL.CurlView;
import com.lorvoro.app.lib.R;

import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The main reader's tests on one small EPUB, handed over by another app's VIEW intent. */
public abstract class ReaderTestBase extends MainReaderTestBase {
    protected File book;

    /** The reader's start intent for the book, after signing in with the newer readers turned off. */
    protected Intent readerIntent() throws Exception {
        book = book("small.epub");
        return sendToReader(book);
    }

    /** Starts the curl view's renderer drawing on a thread of its own, as a device's GL thread does, while drawing holds. */
    protected static Thread drawCurl(ReaderActivity reader, AtomicBoolean drawing) throws ReflectiveOperationException {
        CurlView curl = reader.findViewById(R.id.curl_ogl_view);
        Method getRenderer = CurlView.class.getDeclaredMethod("getRenderer");
        getRenderer.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) getRenderer.invoke(curl);
        Thread gl = new Thread(() -> {
            renderer.onSurfaceCreated(null, null);
            renderer.onSurfaceChanged(null, curl.getWidth(), curl.getHeight());
            while (drawing.get()) {
                renderer.onDrawFrame(null);
                Thread.yield();
            }
        });
        gl.start();
        return gl;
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

    /**
     * Waits until the reader takes a finger's touches: it handles gestures, and it was laid out 5 s
     * ago by the wall clock, which its touch handler reads.
     */
    protected void waitForTouches(ReaderActivity reader) throws Exception {
        Field laidOut = ReaderActivity.class.getDeclaredField("createdAtMillis");
        laidOut.setAccessible(true);
        runUntil(() -> {
            try {
                return reader.canHandleUserGestures() && System.currentTimeMillis() - laidOut.getLong(reader) > 5000;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A finger's touch through the window: down at one point, moved in five steps to another, and up. */
    protected static void touch(View window, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 5; step++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, fromY + (toY - fromY) * step / 5, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Goes through the first-run tips that lie over the page as a finger does: the first tip says
     * what to do, a tap on the right edge turns to page 2, one on the left edge back to page 1, and
     * a tap in the centre ends them.
     */
    protected void passFirstRunTips(ReaderActivity reader) throws InterruptedException {
        View window = reader.getWindow().getDecorView();
        int middle = window.getHeight() / 2;
        runUntil(() -> reader.findViewById(R.id.reader_oobe_touch_layout) != null);
        assertTrue(((TextView) reader.findViewById(R.id.reader_oobe_swipe_message)).length() > 0);
        touch(window, window.getWidth() - 10, middle, window.getWidth() - 10, middle);
        runUntil(() -> Integer.valueOf(2).equals(reader.getCurrentPageNumber()));
        assertEquals(Integer.valueOf(2), reader.getCurrentPageNumber());
        touch(window, 10, middle, 10, middle);
        runUntil(() -> Integer.valueOf(1).equals(reader.getCurrentPageNumber()));
        touch(window, window.getWidth() / 2, middle, window.getWidth() / 2, middle);
        runUntil(() -> reader.findViewById(R.id.reader_oobe_touch_layout) == null);
    }
}
