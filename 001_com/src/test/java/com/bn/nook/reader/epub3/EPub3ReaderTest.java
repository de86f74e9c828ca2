/*
 * Each test writes a small EPUB 3 zip into a temporary folder with the epub3 overloads and files
 * it in the library under EAN. openFromLibrary then launches it through ReaderUtils.launchReader,
 * returning the EPub3ReaderActivity intent that the test builds the activity with. The tests drive
 * the reader through its menu items, the activity's static accessors, the "LauncherUI" JavaScript
 * bridge that the web view holds, and touches sent with touch and tap. The reader reports its page
 * only after goToPage together with a bridge pagination call, and turnTo pairs the two. Most tests
 * destroy their controller at the end, and leaveReader runs leaveScreens after each one.
 */
package com.bn.nook.reader.epub3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bn.nook.app.NookApplication;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.reader.MainReaderTestBase;
import com.bn.nook.reader.ReaderBookmarkTest;
import com.bn.nook.reader.epub3.ui.TableOfContentView;
import com.bn.nook.reader.lib.ui.GotoPageView;
import com.bn.nook.util.ReaderFormatPrefs;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.lib.shop.common.EPub3MiniPDPService;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import app.audio.records.AudioRecords;
import app.toc.TocEntry;
import items.BookmarkItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An EPUB3 book in the library opens in the EPUB3 reader on the Readium SDK stand-in: its content
 * documents are its pages (the menu's go to page goes to one), its navigation document its
 * contents, its bookmarks are listed, and a book that the SDK can't open shows the reader's error.
 */
@RunWith(RobolectricTestRunner.class)
public class EPub3ReaderTest {
    /**
     * One EAN names the zip, its library row, the mini product page's extras and the recordings'
     * directory.
     */
    private static final String EAN = "9780000000031";

    /**
     * The folder is made fresh for each test and deleted after it, so each test writes its own
     * book.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void leaveReader() throws Exception {
        MainReaderTestBase.leaveScreens();
    }

    /** A fixed-layout EPUB 3 of two chapters, each its own content document, listed by its navigation document. */
    private File epub3() throws IOException {
        // The defaults are the package at OPS/package.opf, no extra metadata and two documents.
        return epub3("OPS/package.opf");
    }

    /** The book with its container naming rootFile as its package document. */
    private File epub3(String rootFile) throws IOException {
        return epub3(rootFile, "");
    }

    /** The book with more of its package's metadata (a rendition property). */
    private File epub3(String rootFile, String meta) throws IOException {
        return epub3(rootFile, meta, 2);
    }

    /** The book with that many content documents, c1 to cN; its navigation document lists the first two. */
    private File epub3(String rootFile, String meta, int documents) throws IOException {
        // For documents = 3 this gives manifest items c1 to c3 and spine itemrefs in that order.
        // The spine is the reading order, so page N is cN.xhtml.
        StringBuilder items = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        for (int c = 1; c <= documents; c++) {
            items.append("<item id=\"c" + c + "\" href=\"c" + c + ".xhtml\" media-type=\"application/xhtml+xml\"/>");
            spine.append("<itemref idref=\"c" + c + "\"/>");
        }
        // The file is always named EAN.epub, so a second call in the same test overwrites it.
        File file = new File(folder.getRoot(), EAN + ".epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written first.
            put(zip, "mimetype", "application/epub+zip");
            // The container names rootFile, but only OPS/package.opf is ever written, so any other
            // path names a package that is not in the zip.
            put(zip, "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
                    + "<rootfile full-path=\"" + rootFile + "\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The meta argument is added inside the metadata, after the pre-paginated layout, for
            // example a rendition:spread property.
            put(zip, "OPS/package.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\">\n"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Two Chapters</dc:title>"
                    + "<meta property=\"rendition:layout\">pre-paginated</meta>" + meta + "</metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + items + "</manifest><spine>" + spine + "</spine></package>");
            // The navigation document lists c1 and c2 only, so the contents show two rows whatever
            // the document count.
            put(zip, "OPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><body>"
                    + "<nav epub:type=\"toc\"><ol><li><a href=\"c1.xhtml\">The Start</a></li><li><a href=\"c2.xhtml\">The End</a></li>"
                    + "</ol></nav></body></html>");
            for (int c = 1; c <= documents; c++) {
                // Each document's body is just its number, such as "1.".
                put(zip, "OPS/c" + c + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>" + c + ".</p></body></html>");
            }
        }
        return file;
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        // putNextEntry closes the entry before it, and the zip's close in epub3 ends the last one,
        // so put never closes its own entry.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The book in the library's products, as a download puts it, and the reader that opening it starts. */
    private Intent openFromLibrary(File book) {
        return openFromLibrary(book, false);
    }

    private Intent openFromLibrary(File book, boolean sample) {
        // Files the book under EAN, as a download would.
        MainReaderTestBase.fileInLibrary(app, EAN, book, 40003);
        if (sample) {
            // For a sample, the products row with this ean gets isSample = 1 before the launch
            // reads it.
            ContentValues values = new ContentValues();
            values.put("isSample", 1);
            app.getContentResolver().update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values, "ean=?", new String[] {EAN});
        }
        NookApplication.setFeatureEnabled(56, true);
        ReaderFormatPrefs.setNoneEnabled(app, true);
        ReaderUtils.launchReader(app, Products.newParcelableLockerProduct(app, EAN));
        // 300 ms of main-looper time lets the launch's posted and delayed work start the reader.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("the reader is started", intent);
        // The assertion ensures that the launch chose the EPUB3 reader for this book.
        assertEquals(EPub3ReaderActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper, with the reader's background loaders, until the condition holds. */
    private static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each running the main looper dry and then sleeping 10 ms so background
        // threads can post their results. It returns without failing when the rounds run out, so
        // callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last run of the looper handles whatever the final check's work posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView contentsList(EPub3ReaderActivity reader) {
        return EPub3ReaderActivity.getTableOfContentView(reader).findViewById(R.id.table_of_contents_list);
    }

    @Test
    public void bookOpensTurnsThroughItsDocumentsAndListsItsContents() throws Exception {
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3())).setup();
        EPub3ReaderActivity reader = controller.get();
        // The two spine documents give two pages.
        assertEquals("its content documents are its pages", 2, reader.getSpineCount());
        assertEquals(1, (int) reader.getCurrentPageNumber());

        reader.goToPage(2, null);
        assertEquals(2, (int) reader.getCurrentPageNumber());
        reader.goToPage(1, null);
        assertEquals(1, (int) reader.getCurrentPageNumber());
        // the menu's go to page, with the second page typed in its field
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_jump_to_page));
        // The go-to-page view is found inside the window's view tree, and its field takes the
        // typed number.
        EditText field = ReaderBookmarkTest.find(reader.getWindow().getDecorView(), GotoPageView.class)
                .findViewById(R.id.search_field);
        field.setText("2");
        // IME_ACTION_GO submits the field as the keyboard's Go key would.
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(2, (int) reader.getCurrentPageNumber());
        // Going back to page 1 lets the contents click below show a move to page 2.
        reader.goToPage(1, null);

        reader.setTocVisible(true);
        // The contents load in the background, so the test waits for both rows of the navigation
        // document.
        runUntil(() -> contentsList(reader) != null && contentsList(reader).getAdapter() != null
                && contentsList(reader).getAdapter().getCount() == 2);
        ListView contents = contentsList(reader);
        assertEquals("The Start", ((TocEntry) contents.getAdapter().getItem(0)).getChapterName());
        assertEquals("The End", ((TocEntry) contents.getAdapter().getItem(1)).getChapterName());
        // Row 1 is "The End", which links to c2.xhtml, the second page.
        contents.performItemClick(null, 1, 1);
        assertEquals("a chapter of the contents opens its page", 2, (int) reader.getCurrentPageNumber());

        // the reading system hands the page's place to the bookmark button's bridge
        EPub3ReaderActivity.EPub3ReaderJsInterface bridge = (EPub3ReaderActivity.EPub3ReaderJsInterface)
                shadowOf(EPub3ReaderActivity.getWebView(reader)).getJavascriptInterface("LauncherUI");
        // The bridge gets the idref and contentCFI. The stored position joins them as "c2#(/4/2)",
        // and the page index 2 comes from c2 being the second spine item.
        bridge.getBookmarkData("{\"idref\":\"c2\",\"contentCFI\":\"/4/2\"}");
        ListView bookmarks = EPub3ReaderActivity.getTableOfContentView(reader).findViewById(R.id.notes_list);
        // The bookmark reaches the list only after background loading, so the test waits for
        // exactly one row.
        runUntil(() -> bookmarks.getAdapter() != null && bookmarks.getAdapter().getCount() == 1);
        BookmarkItem bookmark = (BookmarkItem) bookmarks.getAdapter().getItem(0);
        assertEquals("c2#(/4/2)", bookmark.getPosition());
        assertEquals(2, bookmark.getPageIndex());
        // its row drawn in the list
        assertNotNull(bookmarks.getAdapter().getView(0, null, bookmarks));
        controller.pause().stop().destroy();
    }

    @Test
    public void aSampleAsksForItsMiniProductPageAndClosesItWithTheReader() throws Exception {
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3(), true)).setup();
        // the reader's chrome shown, the reader left and come back to: its window has the focus again
        controller.get().setPanelVisible(true);
        // Pause, resume and window focus are what prompt the reader to ask for the sample's mini
        // product page.
        controller.pause().resume().windowFocusChanged(true);
        Intent show = null;
        // This drains the started services until it meets the mini product page's one, dropping
        // the others. It stops with null once the queue is empty.
        for (Intent started; show == null && (started = shadowOf(app).getNextStartedService()) != null; ) {
            show = EPub3MiniPDPService.class.getName().equals(started.getComponent().getClassName()) ? started : null;
        }
        assertNotNull("the sample's mini product page is asked for", show);
        assertTrue(show.getBooleanExtra("show_pdp", false));
        assertEquals(EAN, show.getStringExtra("com.bn.intent.extra.book.ean"));
        // The product passed along has to carry the same EAN as the book.
        assertEquals(EAN, ((Product) show.getParcelableExtra("product")).getEan());

        controller.pause().stop().destroy();
        // The first service stopped after the close has to be the mini product page.
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals("closing the sample takes its mini product page away",
                EPub3MiniPDPService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void bookWithoutItsPackageShowsTheReadersError() throws Exception {
        // missing.opf is named by the container but not written, so the SDK cannot find the
        // package.
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3("OPS/missing.opf"))).setup();
        EPub3ReaderActivity reader = controller.get();
        // The error dialog is posted, so the looper runs before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("the reader's error shows", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.error_redownload_book),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("its OK closes the reader", reader.isFinishing());
    }

    /** The sound menu's popup, its content shown. */
    private static View soundMenu(EPub3ReaderActivity reader) {
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_sound));
        // The sound menu opens as a popup window, not as a dialog.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The recordings' chooser that the reader shows, its list loaded. */
    private static ListView chooser() throws InterruptedException {
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.gallery);
        // The chooser fills its list in the background, so the test waits for an adapter.
        runUntil(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void narrationIsRecordedReadToMeAndDeletedFromTheSoundMenu() throws Exception {
        // A microphone, storage access and external storage let the sound menu offer recording.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3())).setup();
        EPub3ReaderActivity reader = controller.get();
        // Without RECORD_AUDIO, the first click starts an activity whose "microphone" extra asks
        // for the permission.
        soundMenu(reader).findViewById(R.id.read_and_record_button).performClick();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertTrue("the microphone is asked for", asked != null && asked.getBooleanExtra("microphone", false));

        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the same click shows the record controls.
        soundMenu(reader).findViewById(R.id.read_and_record_button).performClick();
        TextView record = reader.findViewById(R.id.record_start);
        assertEquals("Record", record.getText().toString());
        record.performClick();
        // The file that page 1's recording is kept in, under <EAN>/<profile id>/1.m4a in the
        // recordings' directory.
        File page1 = new File(AudioRecords.getRecordingsDir(app), EAN + "/"
                + EPub3ReaderActivity.getReadAloudController(reader).getCurrentProfileRecords().profileId + "/1.m4a");
        // The test creates the file itself between the start and stop clicks, so that page 1 has a
        // recording.
        page1.createNewFile();
        record.performClick();
        assertEquals("Play", record.getText().toString());
        // The manifest sits in the EAN directory, one level above the profile's.
        assertTrue(new File(page1.getParentFile().getParentFile(), "manifest.json").exists());
        reader.findViewById(R.id.record_done).performClick();

        // Registers the recording with the media player shadow: 1000 ms long, with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page1.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        View sound = soundMenu(reader);
        sound.findViewById(R.id.read_to_me_button).performClick();
        // Row 0 is the one recorded profile.
        chooser().performItemClick(null, 0, 0);
        assertTrue("Read to me plays the recording", EPub3ReaderActivity.getReadAloudController(reader).isPlaying());
        assertEquals("Pause shows", View.VISIBLE, sound.findViewById(R.id.pause_button).getVisibility());
        // After a second of looper time the 1000 ms recording has ended, and the read-to-me button
        // is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("it plays to its end", View.VISIBLE, sound.findViewById(R.id.read_to_me_button).getVisibility());

        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_manage_audio));
        ListView recordings = chooser();
        assertEquals(1, recordings.getAdapter().getCount());
        // The click passes the row's view, as a real tap on the row would.
        recordings.performItemClick(recordings.getAdapter().getView(0, null, recordings), 0, 0);
        // Delete asks for confirmation, and the confirmation's positive button is pressed next.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The whole profile directory is deleted, not just page 1's file.
        assertFalse("the recording is deleted", page1.getParentFile().exists());
        controller.pause().stop().destroy();
    }

    /** Turns to the page, which the reading system then reports as the page it shows. */
    private static void turnTo(EPub3ReaderActivity reader, int page) {
        // goToPage on its own does not change the page the activity reports.
        reader.goToPage(page, null);
        ((EPub3ReaderActivity.EPub3ReaderJsInterface) shadowOf(EPub3ReaderActivity.getWebView(reader))
                .getJavascriptInterface("LauncherUI"))
                .onPaginationChanged("{\"openPages\":[{\"idref\":\"c" + page + "\",\"spineItemIndex\":" + (page - 1) + "}]}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's gesture from one point to another, sent to the view as the window hands it on. */
    private static void touch(View view, float fromX, float toX, float y) {
        // The events' times are set 20 ms apart from the down time rather than by advancing the
        // clock, and the up comes at 120 ms.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 5; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * step, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 5, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, toX, y, 0));
        // Running the looper lets the reader handle what the gesture posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view, float x, float y) {
        // A tap is a gesture that starts and ends at the same point.
        touch(view, x, x, y);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void thePageHasRoomAndTurnsBySwipeAndOnAChromebookByTap() throws Exception {
        // Reports the device as a Chromebook, where taps turn the page.
        shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3())).setup();
        EPub3ReaderActivity reader = controller.get();
        View window = reader.getWindow().getDecorView();
        EPub3WebView page = EPub3ReaderActivity.getWebView(reader);
        int width = window.getWidth();
        int middle = window.getHeight() / 2;
        // the page settled: the last reading point's loader, when done, shows its page again
        runUntil(() -> EPub3ReaderActivity.getLrpLoaderTask(reader) != null
                && EPub3ReaderActivity.getLrpLoaderTask(reader).getStatus() == AsyncTask.Status.FINISHED);
        tap(page, width - 10, middle);
        // The turn effect's item index is zero-based, so 1 is the second page.
        assertEquals("a tap on the right turns the page", 1, EPub3ReaderActivity.getTurnEffect(reader).getCurrentItem());
        // A left-to-right swipe from 10% to 80% of the width, both taken from the width.
        touch(window, width * 0.1f, width * 0.8f, middle);
        assertEquals("a swipe turns the page back", 0, EPub3ReaderActivity.getTurnEffect(reader).getCurrentItem());
        // The tap goes to the web view itself, halfway across.
        tap(page, width / 2f, middle);
        assertTrue("a tap in the centre shows the bars", reader.getSupportActionBar().isShowing());
        // Room is checked for the toolbar, the content and the footer together, with the bars
        // showing.
        MainReaderTestBase.assertHaveRoom(window, reader.findViewById(R.id.toolbar), reader.findViewById(R.id.content),
                reader.findViewById(R.id.footer));
        controller.pause().stop().destroy();
    }

    @Test
    public void recordingAgainPlaysThisPagesRecordingAndShowsTheRecordProgress() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3())).setup();
        EPub3ReaderActivity reader = controller.get();
        soundMenu(reader).findViewById(R.id.read_and_record_button).performClick();
        TextView record = reader.findViewById(R.id.record_start);
        // The profile's directory, which holds one .m4a file per page.
        File pages = new File(AudioRecords.getRecordingsDir(app), EAN + "/"
                + EPub3ReaderActivity.getReadAloudController(reader).getCurrentProfileRecords().profileId);
        // For each page: turn to it, start recording, create its file, and stop.
        for (int page = 1; page <= 2; page++) {
            turnTo(reader, page);
            record.performClick();
            new File(pages, page + ".m4a").createNewFile();
            record.performClick();
        }
        reader.findViewById(R.id.record_done).performClick();

        soundMenu(reader).findViewById(R.id.read_and_record_button).performClick();
        // Turning to page 1 again shows its recording, so the label reads Play.
        turnTo(reader, 1);
        assertEquals("Play", record.getText().toString());
        List<DataSource> played = new ArrayList<>();
        // Every source the player is asked to prepare is recorded here, each given 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        record.performClick();
        // The first source prepared is page 1's file.
        assertEquals("Play plays this page's recording", DataSource.toDataSource(new File(pages, "1.m4a").getPath()), played.get(0));

        reader.findViewById(R.id.record_progress_button).performClick();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.record_progress_view).getVisibility());
        // Opening the progress view fills its grid through an adapter.
        assertNotNull("the record progress grid is filled", ((GridView) reader.findViewById(R.id.vtoc)).getAdapter());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void recordControlsHaveRoomPlayFollowsThePageAndRecordAgainStopsTheRecording() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ShadowEnvironment.addExternalDir("sdcard");
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3())).setup();
        EPub3ReaderActivity reader = controller.get();
        soundMenu(reader).findViewById(R.id.read_and_record_button).performClick();
        // The record controls are laid out once the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        MainReaderTestBase.assertHaveRoom(reader.getWindow().getDecorView(), reader.findViewById(R.id.content),
                reader.findViewById(R.id.record_done), reader.findViewById(R.id.record_progress_button),
                reader.findViewById(R.id.record_start), reader.findViewById(R.id.record_again));
        TextView record = reader.findViewById(R.id.record_start);
        File page1 = new File(AudioRecords.getRecordingsDir(app), EAN + "/"
                + EPub3ReaderActivity.getReadAloudController(reader).getCurrentProfileRecords().profileId + "/1.m4a");
        turnTo(reader, 1);
        record.performClick();
        page1.createNewFile();
        record.performClick();
        reader.findViewById(R.id.record_done).performClick();

        // read and record again: page 1's recording played and stopped, then page 2, which has none
        soundMenu(reader).findViewById(R.id.read_and_record_button).performClick();
        turnTo(reader, 1);
        // This makes page 1's recording playable before Play is clicked.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(page1.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        View play = reader.findViewById(R.id.record_play);
        play.performClick();
        // Clicking record while the page plays stops the playback, and Play stays on offer for
        // page 1.
        record.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        turnTo(reader, 2);
        // Page 2 was never recorded in this test, so Play is hidden.
        assertEquals("a page with no recording has nothing to play", View.GONE, play.getVisibility());

        record.performClick();
        assertTrue(EPub3ReaderActivity.getReadAloudController(reader).isRecording());
        // Record again asks for confirmation, and its positive button is pressed next.
        reader.findViewById(R.id.record_again).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper runs so the confirmation's work stops the recorder.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("Record again stops the recording", EPub3ReaderActivity.getReadAloudController(reader).isRecording());
        controller.pause().stop().destroy();
    }

    private static EPub3ReaderActivity.EPub3ReaderJsInterface bridge(EPub3ReaderActivity reader) {
        // The same bridge that the reading system calls in the web view.
        return (EPub3ReaderActivity.EPub3ReaderJsInterface) shadowOf(EPub3ReaderActivity.getWebView(reader))
                .getJavascriptInterface("LauncherUI");
    }

    @Test
    public void aBookmarkFromTheMenuStaysAfterATapOnTheCorner() throws Exception {
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3())).setup();
        EPub3ReaderActivity reader = controller.get();
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_bookmark));
        // The menu item asks for the page's place, and the bridge's reply for c1 is what saves the
        // bookmark.
        bridge(reader).getBookmarkData("{\"idref\":\"c1\",\"contentCFI\":\"/4/2\"}");
        View corner = reader.findViewById(R.id.bookmark_region);
        int[] at = new int[2];
        // The corner's window position, so the tap on the decor view lands on its centre.
        corner.getLocationInWindow(at);
        tap(reader.getWindow().getDecorView(), at[0] + corner.getWidth() / 2f, at[1] + corner.getHeight() / 2f);
        // The tap on the corner must leave page 1 bookmarked.
        assertTrue("the set read again holds the page's bookmark", reader.getProgressTracker().isBookmarked(1));
        RoboMenu menu = new RoboMenu(reader);
        reader.onCreateOptionsMenu(menu);
        // Preparing the menu from the current state gives the bookmark item the remove title.
        reader.onPrepareOptionsMenu(menu);
        assertEquals(reader.getString(R.string.cnp_remove_bookmark), menu.findItem(R.id.action_bookmark).getTitle().toString());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void theFooterGoesAndComesWithTheBarsAndBothGo30sAfterAShow() throws Exception {
        // Reported as a Chromebook, as in the swipe test.
        shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3())).setup();
        EPub3ReaderActivity reader = controller.get();
        View footer = reader.findViewById(R.id.footer);
        // The chapter list is loaded by then, so the bars' first state is settled.
        runUntil(() -> EPub3ReaderActivity.getChapterList(reader) != null);
        assertFalse(reader.getSupportActionBar().isShowing());
        assertFalse("the footer is hidden with the bars", footer.isShown());

        View window = reader.getWindow().getDecorView();
        tap(EPub3ReaderActivity.getWebView(reader), window.getWidth() / 2f, window.getHeight() / 2f);
        assertTrue(reader.getSupportActionBar().isShowing());
        assertTrue("the footer shows with the bars", footer.isShown());

        // 31 s of looper time runs past the 30 s hide, which the test's name gives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse("30 s after a show the bars go", reader.getSupportActionBar().isShowing());
        assertFalse("and the footer with them", footer.isShown());
        controller.pause().stop().destroy();
    }

    @Test
    public void inSpreadModeATapOnThePageThrowsNothing() throws Exception {
        ActivityController<EPub3ReaderActivity> controller = Robolectric.buildActivity(EPub3ReaderActivity.class,
                openFromLibrary(epub3("OPS/package.opf", "<meta property=\"rendition:spread\">both</meta>"))).setup();
        EPub3ReaderActivity reader = controller.get();
        // The test passes only if the tap from the reading system throws nothing.
        bridge(reader).onUserDidTap();
        turnTo(reader, 2);
        assertEquals(2, (int) reader.getCurrentPageNumber());
        controller.pause().stop().destroy();
    }

    @Test
    public void withVolumeKeyPagingTheVolumeKeysTurnThePage() throws Exception {
        // The default preferences file, written with commit so the value is stored before the
        // reader starts.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("pref_volume_btn_page_turn", true).commit();
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3())).setup();
        EPub3ReaderActivity reader = controller.get();
        runUntil(() -> EPub3ReaderActivity.getLrpLoaderTask(reader) != null
                && EPub3ReaderActivity.getLrpLoaderTask(reader).getStatus() == AsyncTask.Status.FINISHED);
        // The key goes straight to onKeyDown once the last reading point is loaded.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("volume down turns to the next page", 2, (int) reader.getCurrentPageNumber());
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("volume up turns back", 1, (int) reader.getCurrentPageNumber());
        controller.pause().stop().destroy();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-mdpi")
    public void aSpreadBookOpensWithThePageAloneAndOnAChromebookTurnsByTap() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc.device_management", true);
        ActivityController<EPub3ReaderActivity> controller = Robolectric.buildActivity(EPub3ReaderActivity.class,
                openFromLibrary(epub3("OPS/package.opf", "<meta property=\"rendition:spread\">both</meta>"))).setup();
        EPub3ReaderActivity reader = controller.get();
        View window = reader.getWindow().getDecorView();
        View footer = reader.findViewById(R.id.footer);
        // The reader is settled once the last reading point's loader has finished.
        runUntil(() -> EPub3ReaderActivity.getLrpLoaderTask(reader) != null
                && EPub3ReaderActivity.getLrpLoaderTask(reader).getStatus() == AsyncTask.Status.FINISHED);
        assertFalse("no action bar", reader.getSupportActionBar().isShowing());
        assertFalse("no footer", footer.isShown());
        tap(EPub3ReaderActivity.getWebView(reader), window.getWidth() - 10, window.getHeight() / 2f);
        assertEquals("a tap on the right turns the page", 1, EPub3ReaderActivity.getTurnEffect(reader).getCurrentItem());
        // Unlike in the single-page book, no bars come up after 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse("nothing comes 30 s later", reader.getSupportActionBar().isShowing());
        assertFalse(footer.isShown());
        controller.pause().stop().destroy();
    }

    /** The row of the page's bookmark in the contents panel's bookmarks; -1 while none is listed. */
    private static int bookmarkRow(EPub3ReaderActivity reader, int page) {
        ListView bookmarks = EPub3ReaderActivity.getTableOfContentView(reader).findViewById(R.id.notes_list);
        // A missing list gives -1 at once. With a bookmark on page 3 in its first row,
        // bookmarkRow(reader, 3) returns 0.
        for (int row = 0; bookmarks != null && row < bookmarks.getAdapter().getCount(); row++) {
            if (((BookmarkItem) bookmarks.getAdapter().getItem(row)).getPageIndex() == page) {
                return row;
            }
        }
        return -1;
    }

    @Test
    public void aBookmarksRowGoesToItOnItsPageAndFromTheNext() throws Exception {
        ActivityController<EPub3ReaderActivity> controller =
                Robolectric.buildActivity(EPub3ReaderActivity.class, openFromLibrary(epub3("OPS/package.opf", "", 4))).setup();
        EPub3ReaderActivity reader = controller.get();
        turnTo(reader, 3);
        // A bookmark on c3, the page that turnTo has just shown.
        bridge(reader).getBookmarkData("{\"idref\":\"c3\",\"contentCFI\":\"/4/2/1:0\"}");
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_toc));
        // The bookmark reaches the panel's list only after loading, hence the wait for its row.
        runUntil(() -> bookmarkRow(reader, 3) >= 0);
        TableOfContentView panel = EPub3ReaderActivity.getTableOfContentView(reader);
        ListView bookmarks = panel.findViewById(R.id.notes_list);
        // On the bookmark's own page, the row only closes the panel.
        bookmarks.performItemClick(null, bookmarkRow(reader, 3), 0);
        assertFalse("on its page the row closes the panel", panel.isShown());
        assertEquals(3, (int) reader.getCurrentPageNumber());

        turnTo(reader, 4);
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.action_toc));
        // The panel's list view is the same one, and the row is looked up again from page 4.
        bookmarks.performItemClick(null, bookmarkRow(reader, 3), 0);
        assertEquals("from the next page the row goes back to it", 3, (int) reader.getCurrentPageNumber());
        controller.pause().stop().destroy();
    }
}
