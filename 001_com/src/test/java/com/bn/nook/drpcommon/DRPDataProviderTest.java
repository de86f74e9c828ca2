/*
 * Exercises the DRP content provider through the application's ContentResolver on two tables of
 * the internal volume, highlights and last_reading_points. Rows are inserted with an EAN and a
 * lastupdated value. The returned URIs carry the new id, which the tests then use for single-row
 * queries and updates. The cases cover a round trip with MIME types, an id URI limiting a wider
 * where clause to its own row, and the refusal of unknown paths.
 */
package com.bn.nook.drpcommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The DRP data provider that the manifest declares: highlights and last reading points by volume.
 */
@RunWith(RobolectricTestRunner.class)
public class DRPDataProviderTest {
    /**
     * Both table URIs sit under the internal volume of the provider's authority.
     */
    private static final Uri HIGHLIGHTS = Uri.parse("content://com.bn.nook.drpreader.providers/internal/data/highlights");
    private static final Uri POINTS = Uri.parse("content://com.bn.nook.drpreader.providers/internal/data/last_reading_points");

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a row with only the two columns the tests read and filter on.
     */
    private static ContentValues values(String ean, long time) {
        ContentValues v = new ContentValues();
        v.put("ean", ean);
        v.put("lastupdated", time);
        return v;
    }

    @Test
    public void highlightIsStoredAndReadBack() {
        Uri row = resolver.insert(HIGHLIGHTS, values("9781111111111", 5L));
        long id = ContentUris.parseId(row);
        // The insert returns the table URI with the new id appended.
        assertEquals(ContentUris.withAppendedId(HIGHLIGHTS, id), row);

        try (Cursor c = resolver.query(HIGHLIGHTS, new String[] {"ean", "lastupdated"}, "ean=?", new String[] {"9781111111111"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(5L, c.getLong(1));
        }
        // Querying the id URI with no selection returns just that row.
        try (Cursor c = resolver.query(row, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // The id URI and the table URI report different MIME types.
        assertEquals("vnd.android.cursor.item/highlight", resolver.getType(row));
        assertEquals("vnd.android.cursor.dir/highlights", resolver.getType(HIGHLIGHTS));
    }

    @Test
    public void idUrisKeepTheUserClauseInsideTheIdFilter() {
        long first = ContentUris.parseId(resolver.insert(POINTS, values("a", 1L)));
        long second = ContentUris.parseId(resolver.insert(POINTS, values("b", 2L)));

        // "a" OR "b" matches both rows, but the id form touches only its own row.
        int updated = resolver.update(ContentUris.withAppendedId(POINTS, first), values("a", 9L), "ean='a' OR ean='b'", null);
        // Only the id row changes, though the clause alone matches two rows.
        assertEquals(1, updated);
        try (Cursor c = resolver.query(ContentUris.withAppendedId(POINTS, second), new String[] {"lastupdated"}, null, null, null)) {
            c.moveToFirst();
            // The second row keeps its lastupdated of 2.
            assertEquals(2L, c.getLong(0));
        }
        // A plain table URI applies the selection as given, so deleting "b" leaves one row.
        assertEquals(1, resolver.delete(POINTS, "ean=?", new String[] {"b"}));
        try (Cursor c = resolver.query(POINTS, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void unknownPathsAreRefused() {
        // A bare volume names no table: a query answers null, a write throws.
        Uri volume = Uri.parse("content://com.bn.nook.drpreader.providers/internal");
        // The bare volume answers a query with null rather than throwing.
        assertNull(resolver.query(volume, null, null, null, null));
        try {
            // notes is not a table the provider knows, so insert must throw. fail() turns reaching
            // the next line into an error.
            resolver.insert(Uri.parse("content://com.bn.nook.drpreader.providers/internal/data/notes"), values("x", 1L));
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        // Another volume has no database until one is attached.
        assertNull(resolver.query(Uri.parse("content://com.bn.nook.drpreader.providers/external/data/highlights"), null, null, null, null));
    }
}
