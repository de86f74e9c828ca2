/*
 * Robolectric tests that drive DRPReaderActivity from launch to close. Each test writes a small
 * replica EPUB zip into a temporary folder and launches it through ReaderUtils.launchReader, so
 * the intent used is the one the app itself sends. The activity is then built from that intent by
 * hand. Tests that read pages, indexes or views first call waitForPages, which polls the main
 * looper until the background parse has handed over the pages. Reopen checks destroy the first
 * controller before building a second, so whatever the first stored on the way down is what the
 * second sees; store-backed tests insert a products row first and open the item by EAN.
 */
package com.bn.nook.drpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bn.nook.app.NookApplication;
import com.bn.nook.drpcommon.adapters.SpreadAdapter;
import com.bn.nook.drpcommon.views.DrpOobeView;
import com.bn.nook.drpcommon.views.TipBubble;
import com.bn.nook.drpreader.DRPReaderActivity;
import com.bn.nook.drpreader.Settings;
import com.bn.nook.epub.Meta;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.reader.lib.util.ReaderCommonUIUtils;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.lib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The DRP reader, opened the way the program opens a replica file it finds on the device: its
 * pages, the article of a page, the place kept on reopening and the error for a missing file.
 */
@RunWith(RobolectricTestRunner.class)
public class DRPReaderTest {
    /**
     * Used both in the replica file names and in the products rows the store-backed tests insert,
     * so both name the same item.
     */
    private static final String EAN = "9780000000017";

    /**
     * A new folder for each test, removed afterwards, so every test writes its replica afresh.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Robolectric's application: the launch goes through it, and its shadow records the activities
     * and services started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** A replica item of three pages; the second links to the one article. */
    private File replica() throws IOException {
        // Left to right is the default; only the right-to-left test passes the other direction.
        return replica("ltr");
    }

    /**
     * Writes the whole container: mimetype, a container.xml pointing at OPS/pub.opf, an OPF
     * marking the content kind and the spine direction, one PNG per page, the replica map with its
     * pages, article list and TOC, and the article itself.
     */
    private File replica(String direction) throws IOException {
        // Calling this twice in one test writes over the same file, since the name depends only on
        // EAN.
        File file = new File(folder.getRoot(), EAN + "_drp.epub");
        // The zip is finished only when the try block closes it, so the file is returned after the
        // block.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/pub.opf\""
                    + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The spine carries only the direction attribute and no itemrefs; the page list comes
            // from replicaMap.xml below.
            put(zip, "OPS/pub.opf", "<package><metadata><meta name=\"BNContentKind\" content=\"magazine\"/></metadata>"
                    + "<manifest><item id=\"p0\" href=\"images/pages/p0.png\"/></manifest><spine page-progression-direction=\"" + direction + "\"/></package>");
            StringBuilder map = new StringBuilder("<ReplicaMap><Title>Replica</Title><Pages>");
            // Three pages, indexes 0 to 2, each 60×80, using its own PNG as both page and
            // thumbnail.
            for (int i = 0; i < 3; i++) {
                map.append("<Page pageNum=\"").append(i).append("\" file=\"images/pages/p").append(i)
                        .append(".png\" thumbFile=\"images/pages/p").append(i).append(".png\" width=\"60\" height=\"80\">");
                // Only the page with i == 1 gets a Group targeting article.html, which is why the
                // second page (curl index 1) shows the mode button in the first test.
                map.append(i == 1 ? "<Group ePubTarget=\"article.html\"/>" : "").append("</Page>");
                // Page images are written into the zip while the map is still being built; the map
                // itself goes in as one entry after the loop.
                zip.putNextEntry(new ZipEntry("OPS/images/pages/p" + i + ".png"));
                zip.write(png());
            }
            // The TOC's single entry points at pagenum 1, the same page that links to the article.
            map.append("</Pages><Articles><Article file=\"article.html\" id=\"a1\"><title>Inside</title></Article>"
                    + "</Articles><TOC><TocEntry title=\"Inside\"><Page pagenum=\"1\"/></TocEntry></TOC></ReplicaMap>");
            put(zip, "OPS/replicaMap.xml", map.toString());
            put(zip, "OPS/article.html", "<html><head></head><body><p>The article.</p></body></html>");
        }
        return file;
    }

    /**
     * A new entry closes the previous one, so entries need no explicit close here.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An all-black 60×80 RGB image encoded as PNG by ImageIO, the same size the map declares for
     * every page.
     */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The intent that the program's open of the file sends. */
    private Intent openFromLibrary(File book) {
        // The product is built from the file path alone, with no store row behind it; the tests
        // treat this as a sideloaded book.
        return openFromLibrary(Products.newParcelableProductFromUri(app, book.getPath()));
    }

    /**
     * Launches the product and returns the intent the launch produced, asserting it targets
     * DRPReaderActivity; the activity is not created here, so each test builds it with Robolectric
     * from this intent.
     */
    private Intent openFromLibrary(Product product) {
        // Feature 21 is switched on before the launch call so the launch sees it.
        NookApplication.setFeatureEnabled(21, true);
        ReaderUtils.launchReader(app, product);
        // A change of book type starts the reader 300 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // This removes the intent from Robolectric's queue; another call would return the next
        // started activity or null.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("the reader is started", intent);
        assertEquals(DRPReaderActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until the parser has handed the reader its pages. */
    private static void waitForPages(DRPReaderActivity reader) throws InterruptedException {
        // A 10 second limit. Parsing runs off the main thread, so the loop alternates idling the
        // main looper, which runs what the worker posted, with short sleeps that give the worker
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (reader.getPages() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle runs anything posted together with the pages before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails when the limit ran out with the pages still null.
        assertNotNull("the pages were parsed", reader.getPages());
    }

    @Test
    public void replicaOpensTurnsShowsItsArticleAndReopensOnTheSamePage() throws Exception {
        Intent intent = openFromLibrary(replica());
        // Each test creates its own activity from the intent, so the lifecycle is in the test's
        // hands.
        ActivityController<DRPReaderActivity> controller = Robolectric.buildActivity(DRPReaderActivity.class, intent).setup();
        DRPReaderActivity reader = controller.get();
        waitForPages(reader);
        assertEquals(3, reader.getPageCount());
        assertEquals(0, reader.getCurrentCurlIndex());

        // Moves from curl index 0 to 1, the page whose map entry carries the article group.
        reader.goNextPage();
        assertEquals(1, reader.getCurrentCurlIndex());
        View modeButton = reader.findViewById(R.id.drp_mode_area);
        assertEquals("page 2 links to an article", View.VISIBLE, modeButton.getVisibility());
        modeButton.performClick();
        // The click's work is posted, so the looper is idled before the article frame is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.article_frame).getVisibility());
        assertTrue(reader.isArticleNavigating());

        // Taking the activity down to destroy is what stores the position that the second open
        // reads back.
        controller.pause().stop().destroy();

        // The same file, taken from the first intent's data path, launched again through the
        // library path rather than by reusing the old intent.
        ActivityController<DRPReaderActivity> again = Robolectric.buildActivity(DRPReaderActivity.class, openFromLibrary(new File(intent.getData().getPath()))).setup();
        waitForPages(again.get());
        assertEquals("the page read last is shown again", 1, again.get().getCurrentCurlIndex());
        again.pause().stop().destroy();
    }

    @Test
    public void anEpub3ReplicaWithItsPackageAtTheTopOfTheFileOpens() throws Exception {
        // Same file name as replica() but a different layout: the package file at the zip root, a
        // navigation document, and a two-item spine with no replica map, so the two pages come
        // from the spine.
        File book = new File(folder.getRoot(), EAN + "_drp.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"package.opf\""
                    + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "package.opf", "<package><metadata><meta name=\"BNContentKind\" content=\"magazine\"/></metadata><manifest>"
                    + "<item id=\"nav\" href=\"nav.xhtml\" media-type=\"application/xhtml+xml\" properties=\"nav\"/>"
                    + "<item id=\"p0\" href=\"p0.png\" media-type=\"image/jpeg\"/><item id=\"p1\" href=\"p1.png\" media-type=\"image/jpeg\"/>"
                    + "</manifest><spine page-progression-direction=\"ltr\"><itemref idref=\"p0\"/><itemref idref=\"p1\"/></spine></package>");
            put(zip, "nav.xhtml", "<html><body><nav><ol></ol></nav></body></html>");
            for (int i = 0; i < 2; i++) {
                zip.putNextEntry(new ZipEntry("p" + i + ".png"));
                zip.write(png());
            }
        }
        // A products row for the file, so the locker product built from EAN below has a path and a
        // status.
        ContentValues values = new ContentValues();
        values.put("ean", EAN);
        values.put("_data", book.getPath());
        values.put("title", "Replica");
        values.put("product_type", 1);
        values.put("purchase_status", Product.PURCHASE_STATUS_ACTIVE);
        values.put("locker_delivery_id", 40002);
        values.put("luid", "40002");
        values.put("locker_status", "2");
        // These columns all get the text "1"; no assertion reads them.
        for (String column : new String[] {"product_code", "format_code", "authors", "mainAuthorLastName", "publisher",
                "date_published", "date_added"}) {
            values.put(column, "1");
        }
        app.getContentResolver().insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values);
        // Opened by EAN through the inserted row instead of by path.
        ActivityController<DRPReaderActivity> controller = Robolectric.buildActivity(DRPReaderActivity.class,
                openFromLibrary(Products.newParcelableLockerProduct(app, EAN))).setup();
        DRPReaderActivity reader = controller.get();
        waitForPages(reader);
        // Two spine items give two pages.
        assertEquals(2, reader.getPageCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void theTextButtonOverAnArticleOpensTheTextSettingsAndALargerFontShowsInTheArticle() throws Exception {
        // visible() attaches the window, which the text dialog and the web view settings checks
        // need.
        ActivityController<DRPReaderActivity> controller = Robolectric.buildActivity(DRPReaderActivity.class, openFromLibrary(replica())).setup().visible();
        DRPReaderActivity reader = controller.get();
        waitForPages(reader);
        reader.goNextPage();
        reader.findViewById(R.id.drp_mode_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read before the change, so the check is one step above whatever size is current.
        int size = Settings.getInstance().getFontSize();
        // the dialog's font spinner tells of its selection once laid out, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");

        // A RoboMenuItem carries only the id, which is enough for the activity's menu handler.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_button_text));
        shadowOf(Looper.getMainLooper()).idle();
        // The larger-size button is found in the latest dialog Robolectric saw, the one the text
        // button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.font_size_larger).performClick();
        // 400 ms of looper time lets work the click posted with a delay run before the settings
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("the dialog's choice is kept", size + 1, Settings.getInstance().getFontSize());
        WebView article = reader.findViewById(R.id.article_frame).findViewById(R.id.web_view);
        assertEquals("and the article is shown in it", Constants.Settings.FONT_SIZE[size], article.getSettings().getDefaultFontSize());
        controller.pause().stop().destroy();
    }

    @Test
    public void theSettingsButtonOpensTheReaderSettings() throws Exception {
        ActivityController<DRPReaderActivity> controller = Robolectric.buildActivity(DRPReaderActivity.class, openFromLibrary(replica())).setup().visible();
        DRPReaderActivity reader = controller.get();
        waitForPages(reader);
        // The item is taken from the activity's real options menu, so the test also needs it to be
        // there.
        reader.onOptionsItemSelected(shadowOf(reader).getOptionsMenu().findItem(R.id.toolbar_button_settings));
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is started by an action string, not by a component, so the action is
        // what is checked.
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertNotNull("the settings button starts a screen", started);
        assertEquals("com.bn.nook.reader.intent.action.readersettings", started.getAction());
        controller.pause().stop().destroy();
    }

    @Test
    public void aSinglePageThumbnailIsAsWideAsATwoPageSpread() throws Exception {
        ActivityController<DRPReaderActivity> controller = Robolectric.buildActivity(DRPReaderActivity.class, openFromLibrary(replica())).setup();
        DRPReaderActivity reader = controller.get();
        waitForPages(reader);
        // Built straight over the parsed pages, left to right, outside the reader's own thumbnail
        // view.
        SpreadAdapter adapter = new SpreadAdapter(reader, reader.getPages(), Meta.ReadingDirection.leftToRight, false);
        View row = adapter.getView(0, null, new FrameLayout(reader));
        // Four columns in portrait and six in landscape.
        int columns = reader.getOrientation() == Configuration.ORIENTATION_PORTRAIT ? 4 : 6;
        // Expected width is (screen width − 80) / columns × 2, divided as integers before
        // doubling; for example a 480 px portrait screen gives (480 − 80) / 4 = 100, then 200, so
        // the single first page is given a two-page width.
        assertEquals((ReaderCommonUIUtils.getRealScreenWidth() - 80) / columns * 2, row.findViewById(R.id.leftimage).getLayoutParams().width);
        controller.pause().stop().destroy();
    }

    /** A tap on the middle of the page, as the curl view's gestures take it. */
    private static void tapCenter(View view) {
        // Down and up at the same point, 50 ms apart, both stamped from uptimeMillis.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 400 ms of looper time lets tap handling that waits before acting run before the test
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void centerTapsHideAndShowTheToolbarWithTheMiniProductPageAndHomeCloses() throws Exception {
        ActivityController<DRPReaderActivity> controller = Robolectric.buildActivity(DRPReaderActivity.class, openFromLibrary(replica())).setup().visible();
        DRPReaderActivity reader = controller.get();
        waitForPages(reader);
        // Robolectric's record of the menu the activity created; null would mean the toolbar
        // buttons were never set up.
        Menu menu = shadowOf(reader).getOptionsMenu();
        assertNotNull("the toolbar's buttons are set up", menu);
        assertTrue(menu.findItem(R.id.toolbar_button_toc).isVisible());
        assertFalse("a sideloaded book has no product page", menu.findItem(R.id.toolbar_button_info).isVisible());
        assertTrue(reader.getSupportActionBar().isShowing());
        // Cleared so that only services started by the taps below are seen.
        shadowOf(app).clearStartedServices();

        tapCenter(reader.getCurlView());
        assertFalse("the first tap hides the toolbar", reader.getSupportActionBar().isShowing());
        tapCenter(reader.getCurlView());
        assertTrue("the next shows it again", reader.getSupportActionBar().isShowing());
        // Null means the queue held nothing but cloud request services.
        assertNull("a sideloaded file has no mini product page", nextStartedBesidesTheCloud());

        // The up/home item, sent with only its id.
        reader.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("home closes the reader", reader.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aSampleFromTheStoreShowsTheMiniProductPageWithTheToolbar() throws Exception {
        // A sample row (isSample 1) pointing at a replica file; unlike the sideloaded open, this
        // product has a product page.
        ContentValues values = new ContentValues();
        values.put("ean", EAN);
        values.put("_data", replica().getPath());
        values.put("title", "Replica");
        values.put("product_type", 1);
        values.put("isSample", 1);
        values.put("purchase_status", Product.PURCHASE_STATUS_ACTIVE);
        values.put("locker_delivery_id", 40001);
        values.put("luid", "40001");
        values.put("locker_status", "2");
        for (String column : new String[] {"product_code", "format_code", "authors", "mainAuthorLastName", "publisher",
                "date_published", "date_added"}) {
            values.put(column, "1");
        }
        app.getContentResolver().insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values);
        Intent intent = openFromLibrary(Products.newParcelableLockerProduct(app, EAN));
        ActivityController<DRPReaderActivity> controller = Robolectric.buildActivity(DRPReaderActivity.class, intent).setup().visible();
        DRPReaderActivity reader = controller.get();
        waitForPages(reader);
        assertTrue(shadowOf(reader).getOptionsMenu().findItem(R.id.toolbar_button_info).isVisible());
        // Cleared so the first service read below is the one the tap started.
        shadowOf(app).clearStartedServices();

        // The first tap hides the toolbar, and with it the mini product page is told to close.
        tapCenter(reader.getCurlView());
        Intent stop = nextStartedBesidesTheCloud();
        assertEquals("com.lorvoro.lib.shop.common.DRPMiniPDPService", stop.getComponent().getClassName());
        assertFalse("hiding the toolbar closes the mini product page", stop.getBooleanExtra("show_pdp", true));
        tapCenter(reader.getCurlView());
        // The second tap shows the toolbar, which sends the same service an open request for this
        // EAN.
        Intent open = nextStartedBesidesTheCloud();
        assertTrue("showing it opens the page of the sample's title", open.getBooleanExtra("show_pdp", false));
        assertEquals(EAN, open.getStringExtra("com.bn.intent.extra.book.ean"));
        controller.pause().stop().destroy();
    }

    /** The next service started besides the cloud request service, which the app may also start meanwhile (seen on a slower machine). */
    private Intent nextStartedBesidesTheCloud() {
        Intent started;
        // Pops started services and drops cloud request ones; returns null once the queue is
        // empty, which the sideloaded check relies on.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && "com.bn.cloud.BnCloudRequestSvc".equals(started.getComponent().getClassName()));
        return started;
    }

    /**
     * Looks only at the direct children of drp_root; a bubble nested deeper or hidden does not
     * count.
     */
    private static boolean tipShown(DRPReaderActivity reader) {
        ViewGroup root = reader.findViewById(R.id.drp_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof TipBubble && root.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rightToLeftReplicaStandsReversedOpensOnItsCoverAndTellsItsTipOnce() throws Exception {
        // The same three pages read right to left, so the order is reversed: page 0, the cover,
        // stands at curl index 2.
        File book = replica("rtl");
        ActivityController<DRPReaderActivity> first = Robolectric.buildActivity(DRPReaderActivity.class, openFromLibrary(book)).setup();
        DRPReaderActivity reader = first.get();
        waitForPages(reader);
        assertEquals("the cover stands last", 2, reader.getCurrentCurlIndex());
        assertEquals(reader.getString(R.string.cover), ((TextView) reader.findViewById(R.id.page_info)).getText().toString());
        assertTrue("the tip tells of the direction", tipShown(reader));
        // Going back from index 2 reaches index 1, which is page 1 in this order.
        reader.goPrevPage();
        assertEquals("page 1", reader.getString(R.string.page_number_label, "1"), ((TextView) reader.findViewById(R.id.page_info)).getText().toString());
        first.pause().stop().destroy();

        // The same file opened again; the tip was already shown for it, so it stays hidden.
        ActivityController<DRPReaderActivity> second = Robolectric.buildActivity(DRPReaderActivity.class, openFromLibrary(book)).setup();
        waitForPages(second.get());
        assertFalse("once per book", tipShown(second.get()));
        second.pause().stop().destroy();
    }

    @Test
    public void firstRunTipsShowOnceUntilTappedThrough() throws Exception {
        File book = replica();
        ActivityController<DRPReaderActivity> first = Robolectric.buildActivity(DRPReaderActivity.class, openFromLibrary(book)).setup();
        DRPReaderActivity reader = first.get();
        waitForPages(reader);
        // The first-run tutorial is looked up by its root id; its presence in the hierarchy is
        // what counts as shown.
        DrpOobeView tips = reader.findViewById(R.id.root);
        assertNotNull("the tutorial shows on the first run", tips);
        // Four taps step through the tutorial to its end.
        for (int scene = 0; scene < 4; scene++) {
            tips.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Once ended it is taken out of the hierarchy, so the lookup finds nothing.
        assertNull("the last tap ends it", reader.findViewById(R.id.root));
        first.pause().stop().destroy();

        ActivityController<DRPReaderActivity> second = Robolectric.buildActivity(DRPReaderActivity.class, openFromLibrary(book)).setup();
        waitForPages(second.get());
        assertNull("it does not come back", second.get().findViewById(R.id.root));
        second.pause().stop().destroy();
    }

    @Test
    public void missingFileShowsTheReadersError() throws Exception {
        File book = replica();
        // The intent is made while the file still exists, so only the reader meets the missing
        // file.
        Intent intent = openFromLibrary(book);
        book.delete();
        ActivityController<DRPReaderActivity> controller = Robolectric.buildActivity(DRPReaderActivity.class, intent).setup();
        // Nothing here waits for pages; one idle is enough for the error dialog to be posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the open error is shown", ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
    }
}
