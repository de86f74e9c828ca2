/*
 * Runs the download service against a JDK HttpServer on a loopback port. It inserts rows into the
 * downloads provider and polls their status while idling the main looper. The busy context answers
 * 503 with Retry-After once, then sends the whole book. The cut context sends half the book with
 * an ETag, then serves the rest in answer to a Range request. Instead of sleeping out a retry
 * delay, the test moves the row's lastmod back. A second test holds a response open on a latch,
 * deletes the file and its folder between the two halves, and expects status 492 instead of a
 * wait.
 */
package com.bn.nook.downloads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.bn.nook.Downloads;
import com.bn.nook.downloads.provider.DownloadService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntPredicate;

/** The download engine's retries: a busy server is asked again after its Retry-After, a cut transfer resumes. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRetryTest {
    /**
     * 20000 bytes of 'x' ending in 'z', so a file assembled from wrong offsets differs in content
     * and not just in length.
     */
    private final byte[] book = new byte[20000];
    /**
     * Each request the handlers receive, in order. The handlers run on the server's threads, hence
     * the concurrent list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        Arrays.fill(book, (byte) 'x');
        book[book.length - 1] = 'z';
        // Port 0 lets the system pick a free port, and request() reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // busy at first, then the whole book
        server.createContext("/busy.epub", exchange -> {
            requests.add("busy");
            // Only the first busy request gets the 503. JUnit makes a new instance for each test,
            // so the list starts empty.
            if (requests.size() == 1) {
                exchange.getResponseHeaders().set("Retry-After", "10");
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            } else {
                send(exchange, 200, book, 0);
            }
        });
        // the first answer breaks off halfway; the next asks for the rest by range
        server.createContext("/cut.epub", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            requests.add(range == null ? "cut" : range + " " + exchange.getRequestHeaders().getFirst("If-Match"));
            if (range == null) {
                exchange.getResponseHeaders().set("ETag", "\"v1\"");
                // Announces all 20000 bytes but writes 10000 and closes, so the body ends early.
                exchange.sendResponseHeaders(200, book.length);
                OutputStream out = exchange.getResponseBody();
                out.write(book, 0, book.length / 2);
                out.flush();
                exchange.close();
            } else {
                // The Range header reads bytes=N-. The substring drops the prefix and the trailing
                // dash, so bytes=10000- gives offset 10000 and a 206 carrying the other 10000
                // bytes.
                send(exchange, 206, book, Integer.parseInt(range.substring("bytes=".length(), range.length() - 1)));
            }
        });
        server.start();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
    }

    /**
     * Sends the same ETag with the bytes from the offset to the end, declaring data.length - from
     * as the content length.
     */
    private static void send(HttpExchange exchange, int status, byte[] data, int from) throws IOException {
        exchange.getResponseHeaders().set("ETag", "\"v1\"");
        exchange.sendResponseHeaders(status, data.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A row as the download receiver makes it from the app's request. */
    private Uri request(String name) {
        ContentValues values = new ContentValues();
        values.put("uri", "http://localhost:" + server.getAddress().getPort() + "/" + name);
        // The title is 97800000000 plus the name's length: busy.epub (9 characters) gives
        // 9780000000009.epub, and cut.epub (8) gives 9780000000008.epub.
        values.put("title", "97800000000" + name.length() + ".epub");
        values.put("destination", 11);
        values.put("bn_relative_path", "/B&N Downloads/Books");
        values.put("extras", "1");
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);
    }

    /**
     * Reads the row's five columns as strings, so callers convert them with getAsInteger or
     * getAsLong.
     */
    private ContentValues row(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            ContentValues values = new ContentValues();
            for (String column : new String[] {"status", "numfailed", "method", "_data", "current_bytes"}) {
                values.put(column, c.getString(c.getColumnIndexOrThrow(column)));
            }
            return values;
        }
    }

    /** Waits for the status (up to a minute, as a loaded machine may be slow to run the service's thread). */
    private ContentValues awaitStatus(Uri uri, IntPredicate status) throws InterruptedException {
        // 3000 rounds with 20 ms sleeps make up the minute. Each round idles the main looper
        // first, so work posted there runs before the row is read.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ContentValues row = row(uri);
            if (status.test(row.getAsInteger("status"))) {
                return row;
            }
            Thread.sleep(20);
        }
        // The message carries the row's last state.
        throw new AssertionError("status stayed " + row(uri));
    }

    @Test
    public void busyServerIsAskedAgainAfterItsRetryAfterAndACutTransferResumes() throws Exception {
        Uri uri = request("busy.epub");
        Robolectric.setupService(DownloadService.class);
        // setupService creates and starts the service. It fetches the busy URL, gets the 503, and
        // the row is expected at status 194 with one failure counted.
        ContentValues waiting = awaitStatus(uri, s -> s == 194);
        assertEquals(1, (int) waiting.getAsInteger("numfailed"));
        // Retry-After 10 s is raised to 30 s and given up to 30 s of jitter
        int retryAfter = waiting.getAsInteger("method");
        assertTrue(String.valueOf(retryAfter), retryAfter >= 30000 && retryAfter <= 60000);

        // not asked again before its time
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // After 200 ms and a looper idle, the server has still seen only one request.
        assertEquals(1, requests.size());

        ContentValues earlier = new ContentValues();
        // Setting lastmod to now minus the delay minus one second puts the retry time in the past,
        // so the service asks again without a real 30 s wait.
        earlier.put("lastmod", System.currentTimeMillis() - retryAfter - 1000);
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, earlier, null, null);
        ContentValues done = awaitStatus(uri, s -> s == 200);
        assertEquals(0, (int) done.getAsInteger("numfailed"));
        // Every byte is compared, so the final 'z' must arrive too.
        assertArrayEquals(book, Files.readAllBytes(new File(done.getAsString("_data")).toPath()));

        // a transfer cut halfway keeps its part and asks for the rest by range, with its ETag
        requests.clear();
        uri = request("cut.epub");
        // The service started above is not set up again for this row.
        waiting = awaitStatus(uri, s -> s == 194);
        // 10000 bytes, the half that the cut handler wrote.
        assertEquals(book.length / 2, (long) waiting.getAsLong("current_bytes"));
        assertTrue("the part that came is kept", new File(waiting.getAsString("_data")).length() == book.length / 2);

        // A lastmod of 0 puts the retry time far in the past.
        earlier.put("lastmod", 0);
        RuntimeEnvironment.getApplication().getContentResolver().update(uri, earlier, null, null);
        done = awaitStatus(uri, s -> s == 200);
        // Two recorded requests: a plain one, then a Range from 10000 with "v1" sent as If-Match.
        assertEquals(Arrays.asList("cut", "bytes=" + book.length / 2 + "- \"v1\""), requests);
        assertArrayEquals(book, Files.readAllBytes(new File(done.getAsString("_data")).toPath()));
    }

    @Test
    public void aDownloadWhoseFolderGoesAwayMidwayFailsInsteadOfHanging() throws Exception {
        // Holds back the second half until the test has removed the file.
        CountDownLatch rest = new CountDownLatch(1);
        server.createContext("/away.epub", exchange -> {
            exchange.sendResponseHeaders(200, book.length);
            OutputStream out = exchange.getResponseBody();
            out.write(book, 0, book.length / 2);
            out.flush();
            try {
                // Waits up to 60 s. If interrupted, the handler returns without writing the rest.
                rest.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            out.write(book, book.length / 2, book.length - book.length / 2);
            exchange.close();
        });
        // Mounts external storage and gives it space figures. This row's destination is 0 rather
        // than the 11 used by request().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ContentValues values = new ContentValues();
        values.put("uri", "http://localhost:" + server.getAddress().getPort() + "/away.epub");
        values.put("title", "9780000000011.epub");
        values.put("destination", 0);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);
        Robolectric.setupService(DownloadService.class);
        // Waits for status 192, then polls until _data is set and the file holds at least half the
        // book.
        awaitStatus(uri, s -> s == 192);
        String data = null;
        // Up to 3000 rounds of 20 ms. data stays null until the row names its file.
        for (int i = 0; i < 3000 && (data == null || new File(data).length() < book.length / 2); i++) {
            Thread.sleep(20);
            data = row(uri).getAsString("_data");
        }
        File file = new File(data);
        // the storage goes away between two parts
        assertTrue(file.delete() && file.getParentFile().delete());
        // Releases the handler to write the second half into a download whose folder is gone.
        rest.countDown();
        // Waits for any status other than 192, then expects 492.
        assertEquals(492, (int) awaitStatus(uri, s -> s != 192).getAsInteger("status"));
    }
}
