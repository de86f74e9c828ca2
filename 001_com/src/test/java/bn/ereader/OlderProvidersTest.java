/*
 * Drives LastReadingPointProvider only through the ContentResolver and its public uris, so each
 * test checks the uri routing as well as the stored rows. Positions written on the device appear
 * on the sync-out uris until the cloud acknowledges them, positions that arrive through syncInUri
 * are not sent back, and a query on the drop uri empties both tables. The last test checks that
 * ReadingPositionReceiver turns a done broadcast into either a fetched call or a not-found call on
 * its listener.
 */
package bn.ereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import bn.ereader.reading.providers.LastReadingPointProvider;
import bn.ereader.receivers.ReadingPositionListener;
import bn.ereader.receivers.ReadingPositionReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The older generation's reading position provider and receiver, as the manifest declares them. */
@RunWith(RobolectricTestRunner.class)
public class OlderProvidersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Builds a row for profile 1; the offset column is written as offsetRmsdk, the same name that
     * rows() reads back.
     */
    private static ContentValues position(String ean, String offset) {
        ContentValues v = new ContentValues();
        v.put("ean", ean);
        v.put("offsetRmsdk", offset);
        v.put("profileId", 1L);
        return v;
    }

    /** The eans and offsets that the uri gives, in order; a sync-out uri also marks them as being sent. */
    private List<String> rows(Uri uri) {
        List<String> rows = new ArrayList<>();
        // Each row becomes "ean@offset", and sorting by ean gives a fixed order, so a whole result
        // can be compared as one string.
        try (Cursor c = resolver.query(uri, new String[] {"ean", "offsetRmsdk"}, null, null, "ean")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + "@" + c.getString(1));
            }
        }
        return rows;
    }

    /**
     * Looks up the luid the provider gave to the row for ean, then updates syncAckUri with it. The
     * result is the count the provider reports, which is 1 when the acknowledgement matched a row.
     */
    private int ack(String ean) {
        String luid;
        try (Cursor c = resolver.query(LastReadingPointProvider.contentUri, new String[] {"luid"}, "ean=?", new String[] {ean}, null)) {
            // The result of moveToFirst is not checked, so a row for ean must already exist.
            c.moveToFirst();
            luid = c.getString(0);
        }
        ContentValues v = new ContentValues();
        v.put("luid", luid);
        return resolver.update(LastReadingPointProvider.syncAckUri, v, "luid=?", new String[] {luid});
    }

    @Test
    public void aPositionReadOnTheDeviceIsSentUntilTheCloudAcknowledgesIt() {
        assertNotNull(resolver.insert(LastReadingPointProvider.clientUri, position("9780000000011", "loc-1")));
        assertEquals("[9780000000011@loc-1]", rows(LastReadingPointProvider.syncOutAddsUri).toString());
        // not acknowledged yet: the next sync sends it again
        assertEquals(1, rows(LastReadingPointProvider.syncOutAddsUri).size());
        assertEquals(1, ack("9780000000011"));
        // Once it is acknowledged, the add is no longer offered to the sync.
        assertEquals(0, rows(LastReadingPointProvider.syncOutAddsUri).size());

        ContentValues moved = new ContentValues();
        moved.put("offsetRmsdk", "loc-2");
        // An update made through clientUri after the acknowledgement shows up on syncOutUpdatesUri
        // with its new offset, loc-2.
        assertEquals(1, resolver.update(LastReadingPointProvider.clientUri, moved, "ean=?", new String[] {"9780000000011"}));
        assertEquals("[9780000000011@loc-2]", rows(LastReadingPointProvider.syncOutUpdatesUri).toString());
    }

    @Test
    public void aDeletedPositionIsHiddenAndGoneOnceTheCloudAcknowledgesTheDelete() {
        ContentValues fromCloud = position("9780000000028", "loc-9");
        // The luid comes with the row from the cloud, so the later delete acknowledgement can name
        // "77" without looking it up.
        fromCloud.put("luid", "77");
        resolver.insert(LastReadingPointProvider.syncInUri, fromCloud);
        assertEquals("[9780000000028@loc-9]", rows(LastReadingPointProvider.lastReadingPointUri).toString());
        // a position that the cloud sent is not sent back
        assertEquals(0, rows(LastReadingPointProvider.syncOutAddsUri).size());

        // A delete through clientUri hides the row from lastReadingPointUri at once but keeps it,
        // offset included, for syncOutDeletesUri; only the acknowledgement on syncAckUri with its
        // luid removes it from contentUri.
        assertEquals(1, resolver.delete(LastReadingPointProvider.clientUri, "ean=?", new String[] {"9780000000028"}));
        assertEquals(0, rows(LastReadingPointProvider.lastReadingPointUri).size());
        assertEquals("[9780000000028@loc-9]", rows(LastReadingPointProvider.syncOutDeletesUri).toString());
        assertEquals(1, resolver.delete(LastReadingPointProvider.syncAckUri, "luid=?", new String[] {"77"}));
        assertEquals(0, rows(LastReadingPointProvider.contentUri).size());
    }

    @Test
    public void devicePositionsStayLocalAndTheDropEmptiesBothTables() {
        // The local row and the client row stay apart: the local one appears only on its own uri,
        // and only the client one is offered on syncOutAddsUri.
        resolver.insert(LastReadingPointProvider.localLastReadingPointUri, position("9780000000035", "loc-3"));
        resolver.insert(LastReadingPointProvider.clientUri, position("9780000000042", "loc-4"));
        assertEquals("[9780000000035@loc-3]", rows(LastReadingPointProvider.localLastReadingPointUri).toString());
        assertEquals("[9780000000042@loc-4]", rows(LastReadingPointProvider.syncOutAddsUri).toString());

        // A query on the drop uri returns no cursor, but it empties the local table and the rows
        // under contentUri.
        assertNull(resolver.query(LastReadingPointProvider.dropLastReadingPointUri, null, null, null, null));
        assertEquals(0, rows(LastReadingPointProvider.localLastReadingPointUri).size());
        assertEquals(0, rows(LastReadingPointProvider.contentUri).size());
    }

    @Test
    public void theCloudsReadingPositionReachesTheScreenThatAskedForIt() {
        List<String> heard = new ArrayList<>();
        ReadingPositionReceiver receiver = new ReadingPositionReceiver();
        receiver.setListener(new ReadingPositionListener() {
            @Override
            public void onReadingPositionFetched(String ean, String position) {
                heard.add(ean + "@" + position);
            }

            @Override
            public void onReadingPositionNotFound() {
                heard.add("none");
            }
        });
        // The first broadcast carries the EAN and the value and gives a fetched call; the second
        // has no extras and gives the not-found call.
        context.registerReceiver(receiver, new IntentFilter("com.bn.ereader.intent.action.do.get.readposition.done"));
        Intent done = new Intent("com.bn.ereader.intent.action.do.get.readposition.done");
        // new Intent(done) copies the intent, so the extras added here do not reach the bare done
        // intent sent next.
        context.sendBroadcast(new Intent(done).putExtra("com.bn.intent.extra.getreadposition.ean", "9780000000011")
                .putExtra("com.bn.intent.extra.getreadposition.value", "loc-5"));
        context.sendBroadcast(done);
        // Robolectric delivers these broadcasts through the main looper; idling it runs both
        // deliveries in the order they were sent before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[9780000000011@loc-5, none]", heard.toString());
    }
}
