/*
 * Covers three library entry points against the rule's cloud server, each after signing in through
 * a fresh LibrarySession. The apps activity is started directly and polled until its container
 * shows the apps media type. The widget launch wrapper is started with the library entry extra,
 * and the activity it opens is checked. The screensaver picker reads the device's pictures from
 * the Pictures provider registered under the media store authority, which lists one real PNG file.
 * Tapping that picture must finish the picker and broadcast its path.
 */
package com.lorvoro.lib.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.lib.R;
import com.lorvoro.home.widget.WidgetLaunchWrapperActivity;
import com.lorvoro.lib.library.view.CategoryFragment;
import com.lorvoro.lib.library.view.ScreenSaverAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** The apps library (the older category screen opened on the apps), the screensaver picker and the library the widgets open. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class AppsLibraryTest {
    /**
     * Provides the cloud server that each test's LibrarySession signs in against.
     */
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();

    @Test
    public void appsLibraryOpensOnTheApps() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        session.signIn("reader@example.com", "ReadMore1");
        // setup runs the activity to resumed. waitFor then polls until the content container
        // reports the apps media type.
        AppsMainActivity apps = Robolectric.buildActivity(AppsMainActivity.class).setup().get();
        assertTrue(session.waitFor(() -> apps.getContentContainer().getMediaType() == LibraryConstants.MediaType.APPS));
        // the apps category, titled with its count
        assertTrue(apps.getActionBar().getTitle().toString().startsWith(apps.getString(R.string.apps_title)));
    }

    @Test
    public void widgetLibraryEntryOpensTheLibrary() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        session.signIn("reader@example.com", "ReadMore1");
        // the library entry of the home widgets goes through the launch wrapper
        Intent entry = new Intent(RuntimeEnvironment.getApplication(), WidgetLaunchWrapperActivity.class)
                .putExtra("com.lorvoro.home.widget.activeshelf.entry", "entry_library");
        WidgetLaunchWrapperActivity wrapper = Robolectric.buildActivity(WidgetLaunchWrapperActivity.class, entry).setup().get();
        // The wrapper, given the library entry extra, must start the library activity next.
        assertEquals(LibraryV2Activity.class, session.next(wrapper).getClass());
    }

    @Test
    public void screenSaverPickerSendsThePictureTapped() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        session.signIn("reader@example.com", "ReadMore1");
        // A real 6 by 8 PNG is written to the cache directory, so the picker has an existing file
        // at the path the provider lists.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "harbour.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(6, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Set before the provider is registered, since query reads this static path for every
        // cursor it builds.
        Pictures.path = picture.getPath();
        // Registering under the media store authority sends the picker's media queries to the
        // one-row Pictures cursor.
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);

        ScreenSaverPickerActivity picker = Robolectric.buildActivity(ScreenSaverPickerActivity.class).setup().get();
        // Waits until the main fragment's grid is backed by the screensaver adapter and holds the
        // single picture.
        assertTrue(session.waitFor(() -> pictureGrid(picker) != null && pictureGrid(picker).getCount() == 1));
        GridView pictures = pictureGrid(picker);
        // its tile shows the picture, described by its file's name
        ArrayList<View> described = new ArrayList<>();
        // Each poll searches the decor view for views whose content description contains the
        // file's name. Matches pile up across polls, but only whether any exist matters.
        assertTrue(session.waitFor(() -> {
            LibrarySession.shownTexts(picker);
            picker.getWindow().getDecorView().findViewsWithText(described, picture.getName(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            return !described.isEmpty();
        }));
        // Clicks position 0 with item id 0, passing a freshly built view for that position as the
        // clicked view.
        pictures.performItemClick(pictures.getAdapter().getView(0, null, pictures), 0, 0);

        assertTrue(picker.isFinishing());
        // Takes the first broadcast with the screensaver action. orElseThrow fails the test when
        // none was sent.
        Intent chosen = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.lorvoro.partner.action.SCREEN_SAVER_FROM_SDCARD".equals(i.getAction()))
                .findFirst().orElseThrow(AssertionError::new);
        assertEquals(picture.getPath(), chosen.getStringExtra("EXTRA_SCREEN_SAVER_PATH"));
    }

    /**
     * Returns null until the FRAG_MAIN fragment exists, has a grid, and that grid uses the
     * screensaver adapter. Waiting callers keep polling through any earlier state.
     */
    private static GridView pictureGrid(ScreenSaverPickerActivity picker) {
        CategoryFragment shown = (CategoryFragment) picker.getFragmentManager().findFragmentByTag("FRAG_MAIN");
        GridView grid = shown == null ? null : shown.getGridView();
        return grid != null && grid.getAdapter() instanceof ScreenSaverAdapter ? grid : null;
    }

    /** The device's pictures, as the media store lists them: one file. */
    public static class Pictures extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself. The test hands it the
         * path through this field.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, projection, selection and order are all ignored. Every query returns one
            // row, with id 1 and the current path.
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA });
            cursor.addRow(new Object[] { 1, path });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports a PNG type for any URI.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert adds nothing and returns null, and delete and
            // update report zero rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
