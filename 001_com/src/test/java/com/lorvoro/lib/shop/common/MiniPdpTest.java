/*
 * The mini product page is checked end to end through three helpers. shopTitle points the cloud
 * request service at a local CloudApiServer and fetches a title through the shop search task.
 * openReader writes a minimal replica EPUB and launches the DRP reader on it. librarySampleOf
 * files a library sample linked to the shop title's EAN. The test then starts DRPMiniPDPService
 * with that sample, waits for the page to appear in the reader's mini_pdp frame, clicks buy, and
 * starts the service again to hide the page. The fields server, cloud and found are filled by
 * shopTitle, so it must run before the other helpers and before stopCloud.
 */
package com.lorvoro.lib.shop.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import cloudapi.CloudApiServer;

import com.bn.cloud.BnCloudRequestSvc;
import com.bn.cloud.CloudRequestService;
import com.bn.nook.app.NookApplication;
import com.bn.nook.drpreader.DRPReaderActivity;
import com.bn.nook.model.ShopQuery;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.reader.MainReaderTestBase;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.lib.R;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.lib.shop.common.cloud.AbstractGetSearchResultsTask;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The mini product page under the DRP reader's page: for a sample in the library, the shop's
 * title that it is a sample of, shown with the shop's price on its buy button, which asks to
 * confirm the purchase; hiding the reader's chrome takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class MiniPdpTest {
    /**
     * Holds the generated EPUB files; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudApiServer server;
    private CloudRequestService cloud;
    /**
     * Set from the search task's cursor callback; shopTitle polls it until it is non-null.
     */
    private Product found;

    /**
     * Stops the server that shopTitle started, so each test must call shopTitle before it ends.
     */
    @After
    public void stopCloud() {
        server.stop();
    }

    /** A title of the shop, as the shop's search caches it. */
    private Product shopTitle(String keyword) throws Exception {
        server = new CloudApiServer().start(0);
        // Writes the server's URL under BNCLOUD_URL with commit, which stores it synchronously,
        // before the service is created and bound.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("BNCLOUD_URL", server.url()).commit();
        BnCloudRequestSvc svc = Robolectric.setupService(BnCloudRequestSvc.class);
        // Registers the service's binder with the shadow application, so the bind done by
        // requestHandler connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BnCloudRequestSvc.class), svc.onBind(null));
        CloudRequestService.requestHandler(app, new CloudRequestService.ServiceListener() {
            @Override
            public void onServiceConnectedBnCloudRequestSvc(CloudRequestService s) {
                cloud = s;
            }

            @Override
            public void onServiceDisconnectedBnCloudRequestSvc() {
            }
        });
        // Runs the queued connection callback on the main looper. Without this step cloud would
        // still be null when the task below is built.
        shadowOf(Looper.getMainLooper()).idle();
        ShopQuery query = new ShopQuery(ShopQuery.QueryType.Search);
        query.setKeyword(keyword);
        // The task gets the content resolver and the bound service. Only the cursor's first row is
        // kept, and any cloud error fails the test with an AssertionError.
        new AbstractGetSearchResultsTask(app.getContentResolver(), cloud, query) {
            @Override
            protected void onCursorObtained(Cursor cursor) {
                found = Products.newCachedPurchasableProductFromCursorAtPosition(cursor, 0);
            }

            @Override
            protected void onPreCloudFetch() {
            }

            @Override
            protected void onError(CloudRequestError error) {
                throw new AssertionError("cloud error " + error);
            }
        }.execute();
        // Polls up to 500 times with 20 ms sleeps, about 10 seconds in all. The main looper is
        // idled each round so callbacks posted there are run.
        for (int i = 0; i < 500 && found == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(found);
        return found;
    }

    /** The DRP reader, open on a replica file found on the device. */
    private ActivityController<DRPReaderActivity> openReader() throws Exception {
        // The file name carries the EAN with a _drp suffix. The archive holds only a mimetype
        // entry, a container pointing at OPS/pub.opf, a package whose metadata gives the content
        // kind, and a replica map with no pages.
        File book = new File(folder.getRoot(), "9780000000017_drp.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<container><rootfiles><rootfile full-path=\"OPS/pub.opf\""
                    + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(zip, "OPS/pub.opf", "<package><metadata><meta name=\"BNContentKind\" content=\"magazine\"/></metadata>"
                    + "<manifest/><spine/></package>");
            put(zip, "OPS/replicaMap.xml", "<ReplicaMap><Title>Replica</Title><Pages/></ReplicaMap>");
        }
        // Feature 21 is switched on before the launch and is not switched back by this test.
        NookApplication.setFeatureEnabled(21, true);
        ReaderUtils.launchReader(app, Products.newParcelableProductFromUri(app, book.getPath()));
        // The main looper runs for 300 ms of simulated time before the started intent is taken and
        // used to build the reader.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return Robolectric.buildActivity(DRPReaderActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** A sample of the shop's title in the library, as the reader holds it. */
    private ParcelableProduct librarySampleOf(Product shopTitle) {
        String sampleEan = "9780000000073";
        // Puts a library entry for the sample EAN, backed by a file in the temporary folder.
        MainReaderTestBase.fileInLibrary(app, sampleEan, new File(folder.getRoot(), sampleEan + ".epub"), 40007);
        ContentValues values = new ContentValues();
        values.put("isSample", 1);
        values.put("productEAN", shopTitle.getEan());
        values.put("title", shopTitle.getTitle());
        // Matches the row by the sample's EAN and marks it as a sample of the shop title, copying
        // in the shop title's EAN as productEAN and its title. The locker product returned is read
        // after this update.
        app.getContentResolver().update(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values, "ean=?", new String[] {sampleEan});
        return Products.newParcelableLockerProduct(app, sampleEan);
    }

    /**
     * Starts a new entry and writes the text as UTF-8. The next putNextEntry, or closing the
     * stream, closes the entry.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theReaderShowsTheMiniPageWhoseBuyButtonAsksToConfirmThePurchase() throws Exception {
        Product product = shopTitle("river keeper");
        ActivityController<DRPReaderActivity> controller = openReader();
        DRPReaderActivity reader = controller.get();
        // Feature 75 is switched on after the reader is set up and before the service starts.
        NookApplication.setFeatureEnabled(75, true);

        // What the reader sends for a sample in the library, which has no price of its own.
        ParcelableProduct sample = librarySampleOf(product);
        // The intent carries the sample, its EAN and show_pdp true. startCommand gets flags 0 and
        // start id 1.
        Intent show = new Intent(app, DRPMiniPDPService.class).putExtra("product", sample)
                .putExtra("com.bn.intent.extra.book.ean", sample.getEan()).putExtra("show_pdp", true);
        ServiceController<DRPMiniPDPService> service = Robolectric.buildService(DRPMiniPDPService.class, show).create().startCommand(0, 1);
        FrameLayout frame = reader.findViewById(R.id.mini_pdp);
        // Uses the same 10-second poll as shopTitle; the frame gets its child only once the
        // service has the shop's product.
        for (int i = 0; i < 500 && frame.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("the page shows once the shop's product is got", 1, frame.getChildCount());
        assertEquals("The River Keeper", ((TextView) frame.findViewById(R.id.title_view)).getText().toString());
        Button buy = frame.findViewById(R.id.purchase_flow_button);
        // The price checked is the shop title's formatted price, since the sample carries none.
        assertTrue(buy.getText().toString(), buy.getText().toString().contains(product.getFormattedPrice(app)));

        buy.performClick();
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals("com.lorvoro.lib.shop.action.purchase.confirm.minipdp", confirm.getAction());
        // The confirmation names the shop title's EAN, not the sample's, and carries the product
        // itself.
        assertEquals(product.getEan(), confirm.getStringExtra("product_details_ean"));
        assertTrue(confirm.hasExtra("product_details_product"));

        // Uses start id 2 with show_pdp false. The next assertion runs with no looper idling, so
        // the page must be removed within this startCommand call.
        service.withIntent(new Intent(app, DRPMiniPDPService.class).putExtra("show_pdp", false)).startCommand(0, 2);
        assertEquals("the page goes when the reader hides its chrome", 0, frame.getChildCount());
        // Takes the reader through pause, stop and destroy so it does not outlive the test.
        controller.pause().stop().destroy();
    }
}
