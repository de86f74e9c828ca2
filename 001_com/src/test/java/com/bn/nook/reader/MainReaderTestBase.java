package com.bn.nook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.bn.nook.model.product.Product;
import com.bn.nook.model.sideloaded.SideLoadingUtils;
import com.bn.nook.reader.activities.ReaderActivity;
import com.bn.nook.reader.activities.ReaderFilterActivity;
import com.bn.nook.util.ReaderFormatPrefs;
import com.lorvoro.app.CloudTestBase;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Signs in and has another app send a file to the reader (a VIEW intent, with the newer readers
 * turned off), as a user does; gives the intent that ReaderUtils sends to the main reader.
 */
public abstract class MainReaderTestBase extends CloudTestBase {
    protected Application app;

    protected Intent sendToReader(File file) throws Exception {
        if (app == null) {
            app = RuntimeEnvironment.getApplication();
            signInToLibrary("reader@example.com", "ReadMore1");
        }
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the screens that signing in opened
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        ReaderFormatPrefs.setNoneEnabled(app, true);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), app, ReaderFilterActivity.class);
        view.setDataAndType(Uri.fromFile(file), file.getName().endsWith(".pdf") ? "application/pdf" : "application/epub+zip");
        Robolectric.buildActivity(ReaderFilterActivity.class, view).setup();
        waitFor("the reader's start", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    @After
    public void leaveReader() throws Exception {
        leaveScreens();
        // the opened file's sideload flush (5 s later, on the one timer of the process) would run in
        // the next test on this test's application; thrown there, it ended the timer for every later test
        ((Timer) ReflectionHelpers.getStaticField(SideLoadingUtils.class, "sTimer")).cancel();
        ReflectionHelpers.setStaticField(SideLoadingUtils.class, "sTimer", new Timer());
        ((List<?>) ReflectionHelpers.getStaticField(SideLoadingUtils.class, "sOperations")).clear();
    }

    /**
     * Leaves each screen that the test left open as a user does (it finishes, pauses, stops and is
     * destroyed, through a controller made for it, as Robolectric keeps none for an activity that a
     * test built), and lets the threads that the reader started end, so that none of their work runs
     * in the next test.
     */
    public static void leaveScreens() throws Exception {
        for (Stage stage : new Stage[] {Stage.RESUMED, Stage.PAUSED, Stage.STOPPED}) {
            for (Activity activity : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage))) {
                activity.finish();
                ActivityController<?> controller = ReflectionHelpers.callConstructor(ActivityController.class,
                        ClassParameter.from(Activity.class, activity), ClassParameter.from(Intent.class, activity.getIntent()));
                if (stage == Stage.RESUMED) {
                    controller.pause();
                } else if (stage == Stage.PAUSED) {
                    controller.stop();
                } else {
                    controller.destroy();
                }
            }
        }
        // the reader's work runs on threads of its own (new Thread), which end when it is done
        for (int i = 0; i < 500 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().matches("Thread-\\d+")); i++) {
            Thread.sleep(20);
        }
    }

    /** Opens the book in the main reader and waits until it is open. */
    protected ReaderActivity openBook(Intent open) throws Exception {
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, open).setup().get();
        waitFor("the book to open", reader::isBookOpen);
        return reader;
    }

    protected File book(String name) throws Exception {
        return ReaderFilterTest.writeEpub(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name));
    }

    /**
     * Lays the window that holds the views out at its size and checks that each view has height
     * and lies inside it.
     */
    public static void assertHaveRoom(View window, View... views) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue("the window is laid out", window.getWidth() > 0 && window.getHeight() > 0);
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        window.layout(window.getLeft(), window.getTop(), window.getRight(), window.getBottom());
        int[] at = new int[2];
        for (View view : views) {
            view.getLocationInWindow(at);
            String name = view.getResources().getResourceEntryName(view.getId());
            assertTrue(name + " has room (" + view.getHeight() + " px at " + at[1] + ")",
                    view.getHeight() > 0 && at[1] >= 0 && at[1] + view.getHeight() <= window.getHeight());
        }
    }

    /** Files the book in the library's products under this EAN, as a download of the title does. */
    public static void fileInLibrary(Application app, String ean, File book, int deliveryId) {
        ContentValues values = new ContentValues();
        values.put("ean", ean);
        values.put("_data", book.getPath());
        values.put("title", "Two Chapters");
        values.put("product_type", 1);
        values.put("launcher_type", "epub");
        values.put("purchase_status", Product.PURCHASE_STATUS_ACTIVE);
        values.put("locker_delivery_id", deliveryId);
        values.put("luid", String.valueOf(deliveryId));
        values.put("locker_status", "2");
        for (String column : new String[] {"product_code", "format_code", "authors", "mainAuthorLastName", "publisher",
                "date_published", "date_added"}) {
            values.put(column, "1");
        }
        app.getContentResolver().insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values);
    }
}
