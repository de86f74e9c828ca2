/*
 * Round-trips a sync request holding one bookmark item and one category anchor through its
 * protobuf bytes, then checks that the parsed copy equals the original and that its fields read
 * back.
 */
package com.bn.gpb.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The sync request as the sync engine sends it: a bookmark packed into a sync item, and the state
 * of its category, through the bytes that go on the wire and back.
 */
public class SyncRequestRoundTripTest {

    @Test
    public void syncRequestSurvivesTheWire() throws Exception {
        SyncGPB.BookMarkV1 bookmark = SyncGPB.BookMarkV1.newBuilder()
                .setEan("9780000000001").setStartAbs("/4/2/6").setCreated(1700000000000L).build();
        SyncGPB.SyncRequestV1 request = SyncGPB.SyncRequestV1.newBuilder()
                .addItems(SyncGPB.SyncItem.newBuilder()
                        .setCategoryType(SyncGPB.SyncCategoryType.BOOKMARK)
                        .setLuid("7")
                        .setData(bookmark.toByteString()))
                .addCategory(SyncGPB.SyncCategory.newBuilder()
                        .setCategoryType(SyncGPB.SyncCategoryType.BOOKMARK)
                        .setLastAnchor(42L))
                .setInitialSync(true)
                .build();

        // The same bytes go over the wire, so toByteArray and parseFrom model a send and a
        // receive.
        SyncGPB.SyncRequestV1 parsed = SyncGPB.SyncRequestV1.parseFrom(request.toByteArray());

        assertEquals(request, parsed);
        SyncGPB.SyncItem item = parsed.getItems(0);
        assertEquals(SyncGPB.SyncCategoryType.BOOKMARK, item.getCategoryType());
        // The guid was never set, and the parsed item still reports it as absent rather than
        // empty.
        assertFalse(item.hasGuid());
        // The item's data is opaque bytes and has to be parsed again as a bookmark.
        SyncGPB.BookMarkV1 sent = SyncGPB.BookMarkV1.parseFrom(item.getData());
        assertEquals("/4/2/6", sent.getStartAbs());
        assertEquals(1700000000000L, sent.getCreated());
        assertEquals(42L, parsed.getCategory(0).getLastAnchor());
        assertTrue(parsed.getInitialSync());
    }
}
