/*
 * Drives the sideload path end to end: a book written into a granted storage folder is scanned
 * into the library, shown on the home grid, and opened in the reader from the scanner's own copy.
 * A CloudApiServer shared by the class on a free port backs sign-in. bindScanner, writeEpub and
 * tap are public and static so SideloadRemovalTest reuses them, while grid finds the visible
 * GridView that tap searches. The test grants the folder and saves its URI before the scan
 * broadcast, polls the home screen's texts with the main looper idled, then taps the title and
 * checks the reader intent's component and data path.
 */
package com.lorvoro.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;

import cloudapi.CloudApiServer;

import com.bn.nook.app.NookApplication;
import com.bn.nook.r2reader.ReaderLauncherActivity;
import com.bn.nook.util.ActivityHelper;
import com.lorvoro.app.CloudTestBase;
import com.lorvoro.app.ScannerServiceApplication;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.library.LibraryV2Activity;
import com.lorvoro.productview.ProductView2;

import app.settings.SettingsHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Books that the user copies to the device's storage join the library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudTestBase.ShadowSleepingSystemClock.class)
public class SideloadTest {
    /**
     * Shared by every test in the class; started once before them and stopped once after.
     */
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Port 0 lets the system pick a free port.
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    /** Hands the scanner service to the connection that the app binds at its start. */
    public static void bindScanner(Application app) {
        // setupService creates the service and runs its onCreate, so onBind below returns a
        // working binder.
        ScannerService scanner = Robolectric.setupService(ScannerService.class);
        // Robolectric records every ServiceConnection the app passed to bindService; the scanner's
        // connection is the one declared inside ScannerServiceApplication.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getEnclosingClass() == ScannerServiceApplication.class) {
                // Only the first matching connection is fed; if none matches, the method returns
                // without connecting anything.
                connection.onServiceConnected(new ComponentName(app, ScannerService.class), scanner.onBind(new Intent()));
                break;
            }
        }
    }

    /** A one-chapter EPUB with the title. */
    public static void writeEpub(File file, String title) throws Exception {
        // Builds the EPUB container layout: the mimetype entry, META-INF/container.xml pointing to
        // the package file, the package file and one chapter.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Written first, the position the EPUB container format gives the mimetype entry.
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/book.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The title appears in both the identifier and dc:title, so "Small Book" gets the
            // identifier "urn:test:Small Book" and books with different titles never share one.
            put(zip, "OEBPS/book.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"id\">urn:test:" + title + "</dc:identifier>"
                    + "<dc:title>" + title + "</dc:title><dc:creator>Ann Author</dc:creator><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine><itemref idref=\"c1\"/></spine></package>");
            put(zip, "OEBPS/ch1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Hello.</p></body></html>");
        }
    }

    /**
     * Each call writes one complete entry holding the text as UTF-8 bytes.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    @Test
    public void anEpubCopiedToTheGrantedFolderJoinsTheLibrary() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers free blocks for the files directory so StatFs on it reports available space.
        ShadowStatFs.registerStats(app.getFilesDir(), 100000, 100000, 100000);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LibrarySession session = new LibrarySession(server);
        LibraryV2Activity home = session.signIn("reader@example.com", "ReadMore1");

        // Must precede the broadcast, since the scan runs through the service handed to the app
        // here.
        bindScanner(app);

        // the user copies a book to the NOOK folder of the storage and grants the app that folder,
        // as the folder picker of the permission screen does
        File storage = new File(app.getCacheDir(), "storage");
        new File(storage, "NOOK").mkdirs();
        writeEpub(new File(storage, "NOOK/Small Book.epub"), "Small Book");
        // Installs the provider over the storage folder and returns the tree URI for its NOOK
        // folder.
        Uri folder = FolderDocumentsProvider.grant(storage, "NOOK");
        SettingsHelper.putString(app, "contentUriNookFolder", folder.toString());
        // The scanner starts scanning on this broadcast, reading the granted folder from the
        // setting saved just above.
        ActivityHelper.sendBroadcast(app, new Intent("com.bn.nook.intent.FORCE_SCAN_SIDELOAD_CONTENT"));

        assertTrue("the book is in the library", session.waitFor(() -> {
            // Each poll first runs 200 ms of main looper time, so the library's posted UI updates
            // reach the grid before its texts are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return LibrarySession.shownTexts(home).contains("Small Book");
        }));

        // a tap opens the book (the scanner's copy in the app's NOOK folder) in the reader
        tap(home, "Small Book");
        // A one-element array lets the lambda hand the started intent out of waitFor.
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the poll stops at the first
        // activity started after the tap.
        assertTrue(session.waitFor(() -> (opened[0] = shadowOf(home).getNextStartedActivity()) != null));
        assertEquals(ReaderLauncherActivity.class.getName(), opened[0].getComponent().getClassName());
        // The data path is the app's copy under its main file path, not the provider's document
        // URI.
        assertEquals(new File(NookApplication.getMainFilePath(), "NOOK/Small Book.epub").getPath(), opened[0].getData().getPath());
    }

    /** Touches the library grid's item of the title, briefly. */
    public static void tap(Activity home, String title) {
        // The search starts from the decor view, so the grid is found wherever the layout nests
        // it.
        GridView grid = grid(home.getWindow().getDecorView());
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // Matches by the product title of each ProductView2 child; only children currently
            // laid out in the grid are checked.
            if (item instanceof ProductView2 && title.equals(((ProductView2) item).getBadgeInfo().getProduct().getTitle())) {
                long now = SystemClock.uptimeMillis();
                // getLeft and getTop are relative to the grid, the view that receives the events,
                // so x and y hit the item's centre in the grid's coordinates.
                float x = item.getLeft() + item.getWidth() / 2f;
                float y = item.getTop() + item.getHeight() / 2f;
                // Down and up at the same point 50 ms apart, which the grid reads as a short tap.
                grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                // the tap counts once no second tap follows
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
                return;
            }
        }
        // Reached when no laid-out child carries the title.
        throw new AssertionError(title + " not shown");
    }

    private static GridView grid(View view) {
        // Only a visible GridView counts, so a hidden grid elsewhere in the layout is skipped.
        if (view instanceof GridView && view.getVisibility() == View.VISIBLE) {
            return (GridView) view;
        }
        // Depth-first over children in order; the first visible grid found wins, and a view that
        // is not a ViewGroup ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
