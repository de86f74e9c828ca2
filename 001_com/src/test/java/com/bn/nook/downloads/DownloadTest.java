/*
 * Signs in to a CloudApiServer started once for the class and drives downloads through the app's
 * download intent, collecting completed and failed broadcasts in one list. Titles reach the
 * products provider either through the sync after sign-in or through inLibrary. download() waits
 * for the first broadcast and removes it, so each call consumes exactly one end. For an owned book
 * and a sample, the test checks the file path, the stored MD5, the EPUB entries and the reader
 * launch. It then checks removal from the device and a 404 failure reported back to the server.
 */
package com.bn.nook.downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import cloudapi.CloudApiServer;

import com.bn.nook.Downloads;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ReaderUtils;
import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.library.LibraryV2Activity;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

/** Downloads of titles of the account's library from the cloud API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
public class DownloadTest {
    private static CloudApiServer server;
    private LibrarySession cloud;
    private LibraryV2Activity home;
    /**
     * Completion and failure intents in arrival order. download() removes the head each time.
     */
    private final List<Intent> ends = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startCloud() throws Exception {
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    @Before
    public void signIn() throws Exception {
        cloud = new LibrarySession(server);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        // signIn returns the library home activity, which later launches the reader.
        home = cloud.signIn("reader@example.com", "ReadMore1");
        IntentFilter filter = new IntentFilter("com.bn.nook.download.DOWNLOAD_COMPLETED");
        filter.addAction("com.bn.nook.download.FAILED_DOWNLOAD");
        cloud.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ends.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** The title as the library's sync files it: its ean and the delivery id of the account's copy. */
    private void inLibrary(String ean, long deliveryId) {
        ContentValues values = new ContentValues();
        values.put("ean", ean);
        values.put("title", "Title " + ean);
        // The delivery id goes into locker_delivery_id as a number and into luid as text.
        values.put("locker_delivery_id", deliveryId);
        values.put("product_type", 1);
        values.put("luid", String.valueOf(deliveryId));
        values.put("locker_status", "2");
        for (String column : new String[] {"product_code", "format_code", "purchase_status", "authors",
                "mainAuthorLastName", "publisher", "date_published", "date_added"}) {
            values.put(column, "1");
        }
        cloud.app.getContentResolver().insert(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI, values);
    }

    private boolean inProducts(String ean) {
        try (Cursor c = cloud.app.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                new String[] {"ean"}, "ean=?", new String[] {ean}, null)) {
            return c.moveToFirst();
        }
    }

    private String localPath(String ean) {
        try (Cursor c = cloud.app.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                new String[] {"_data"}, "ean=?", new String[] {ean}, null)) {
            // Returns null both when no row has the EAN and when the row's _data is null, so one
            // check covers either case after removal.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The library's Download action, as Products.triggerDownload sends it; waits for the end. */
    private Intent download(String ean) throws Exception {
        CloudUtils.sendDownloadIntent(cloud.app, ean, 1);
        assertTrue("the download of " + ean + " ended", cloud.waitFor(() -> !ends.isEmpty()));
        // Removing the head leaves the list empty for the next call's wait. Any extra broadcast
        // would be taken by the next download instead.
        return ends.remove(0);
    }

    private int downloadRows(String ean) {
        try (Cursor c = cloud.app.getContentResolver().query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
                new String[] {"_id"}, "title=?", new String[] {ean + ".epub"}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void ownedBookAndSampleDownloadTheBookIsRemovedAndAMissingFileFails() throws Exception {
        // the owned book comes with the library's sync; the sample is filed as the shop files one
        assertTrue("the library's sync filed the owned book", cloud.waitFor(() -> inProducts("9780000000011")));
        // Delivery id 40002 for the sample. The EAN's ending, 35, is how the zip check below tells
        // it apart.
        inLibrary("9780000000035", 40002);
        for (String ean : new String[] {"9780000000011", "9780000000035"}) {
            Intent done = download(ean);
            assertEquals("com.bn.nook.download.DOWNLOAD_COMPLETED", done.getAction());
            String path = done.getStringExtra("com.bn.nook.download.downloaded_file_path");
            // The broadcast's path must equal the _data the provider holds.
            assertEquals(path, localPath(ean));
            // the checksum that the cloud gave is kept with the title and is the file's
            try (Cursor c = cloud.app.getContentResolver().query(PeldaVexStore.Docs.ProductsExtraInfo.getContentUri(),
                    new String[] {"fileMd5"}, "ean=?", new String[] {ean}, null)) {
                assertTrue(c.moveToFirst());
                // HexFormat writes lowercase hex, so the stored fileMd5 must match in that case.
                assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(path).toPath()))),
                        c.getString(0));
            }
            try (ZipFile epub = new ZipFile(new File(path))) {
                assertTrue(epub.getEntry("OEBPS/chapter1.xhtml") != null);
                // the sample holds the first chapter only
                assertEquals(!ean.endsWith("35"), epub.getEntry("OEBPS/chapter2.xhtml") != null);
            }
            // it opens in the reader, as the library opens a title on the device
            ReaderUtils.launchReaderWithBundle(home, Products.newParcelableLockerProduct(cloud.app, ean), null);
            Intent[] opened = new Intent[1];
            assertTrue("the reader opened " + ean, cloud.waitFor(() -> {
                // Each poll advances the main looper by 100 ms so delayed starts run. The loop
                // keeps taking started activities until one carries a data URI.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return (opened[0] = shadowOf(home).getNextStartedActivity()) != null && opened[0].getData() != null;
            }));
            // The reader's intent points at the downloaded file.
            assertEquals(path, opened[0].getData().getPath());
        }

        // remove from device: the file, the library's path and the download's row go
        String book = localPath("9780000000011");
        // removeFromDevice must return true, after which the file, its _data and the downloads row
        // must all be gone.
        assertTrue(Products.removeFromDevice(cloud.app, Products.newParcelableLockerProduct(cloud.app, "9780000000011")));
        assertFalse(new File(book).exists());
        assertNull(localPath("9780000000011"));
        try (Cursor c = cloud.app.getContentResolver().query(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI,
                new String[] {"_id"}, "title=?", new String[] {"9780000000011.epub"}, null)) {
            assertEquals(0, c.getCount());
        }

        // a title that the cloud holds no file of
        inLibrary("9780000000097", 40003);
        Intent failed = download("9780000000097");
        assertEquals("com.bn.nook.download.FAILED_DOWNLOAD", failed.getAction());
        // The failure broadcast carries the HTTP status, 404. The 0 is only the default used when
        // the extra is missing.
        assertEquals(404, failed.getIntExtra("com.bn.nook.download.FAILED_STATUS", 0));
        assertNull(localPath("9780000000097"));
        assertTrue("the failure reached the cloud", cloud.waitFor(() -> !server.downloadFailures().isEmpty()));
        // The first failure reported to the server starts with the EAN, then a localhost URL.
        assertTrue(server.downloadFailures().get(0).startsWith("9780000000097 http://localhost:"));
    }
}
