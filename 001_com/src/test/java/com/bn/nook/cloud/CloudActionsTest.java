/*
 * Runs four tests against one CloudApiServer that is started for the class on a free port and
 * stopped after all of them. Name-ascending order makes them run from a to d, and only the
 * server's data carries between them: b expects the position that a sent, and c and d sign in to
 * the same account. Each test signs in through a new LibrarySession and waits on the app's
 * provider or the server's records.
 */
package com.bn.nook.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import android.content.Intent;
import android.database.Cursor;

import cloudapi.CloudApiServer;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.model.profile.Profile;
import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.library.LibrarySession;
import com.lorvoro.lib.nookcore.adapter.LastReadingPointStorageImpl;
import com.peldavex.provider.PeldaVexProvider.PeldaVexStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading position that the reader reports and the device's heartbeat go to the cloud at once;
 * the position comes back to a device whose data was cleared; samples join the locker and a title
 * deleted from it is sent (each test runs on a new device, in order, against the same cloud).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudActionsTest {
    private static CloudApiServer server;

    @BeforeClass
    public static void startCloud() throws Exception {
        // Port 0 lets the system choose a free port.
        server = new CloudApiServer().start(0);
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    @Test
    public void a_positionThatTheReaderReportsAndTheHeartbeatReachTheCloud() throws Exception {
        LibrarySession cloud = new LibrarySession(server);
        cloud.signIn("reader@example.com", "ReadMore1");
        long profileId = Profile.getCurrentProfileInfo(cloud.app.getContentResolver()).getId();

        // The position string sent here is the one that b later expects the sync to bring back.
        CloudHandler.updateReadingPosition(cloud.app, "9780000000011", profileId, "/6/4!/4/2:42", 3, 0, false,
                System.currentTimeMillis(), 0);
        assertTrue("the position reached the cloud", cloud.waitFor(() -> !server.readPositions("reader@example.com").isEmpty()));
        // The server reports each position as the profile id, a slash, the ean, a space and the
        // position: with profile id 5 that reads "5/9780000000011 /6/4!/4/2:42".
        assertEquals(List.of(profileId + "/9780000000011 /6/4!/4/2:42"), server.readPositions("reader@example.com"));

        // and the heartbeat that the app sends
        CloudUtils.doHeartBeat(cloud.app);
        // Only the arrival of some heartbeat is checked, not its content.
        assertTrue("the heartbeat reached the cloud", cloud.waitFor(() -> server.lastHeartBeat("reader@example.com") != null));

    }

    @Test
    public void b_positionComesBackAfterTheLocalDataIsCleared() throws Exception {
        LibrarySession session = new LibrarySession(server);
        session.signIn("reader@example.com", "ReadMore1");
        LastReadingPointStorageImpl positions = new LastReadingPointStorageImpl(RuntimeEnvironment.getApplication());
        assertTrue("the cloud's position came back with the sync",
                session.waitFor(() -> "/6/4!/4/2:42".equals(positions.load("9780000000011", "9780000000011").getSyncedReadingPoint())));
    }

    /**
     * Looks up the product row by the bound ean; the caller's selection is appended as raw SQL
     * text.
     */
    private static boolean hasRow(LibrarySession session, String ean, String selection) {
        try (Cursor c = session.app.getContentResolver().query(PeldaVexStore.Docs.Products.EXTERNAL_CONTENT_URI,
                new String[] {"ean"}, "ean=? AND " + selection, new String[] {ean}, null)) {
            return c.moveToFirst();
        }
    }

    @Test
    public void c_samplesAddedToTheLockerJoinTheLibrary() throws Exception {
        LibrarySession session = new LibrarySession(server);
        session.signIn("reader@example.com", "ReadMore1");
        // setPackage limits the broadcast to the app's own package.
        Intent add = new Intent("com.bn.nook.intent.action.add.samples.to.locker").setPackage(session.app.getPackageName());
        add.putStringArrayListExtra("com.bn.intent.extra.samples.ean.list", new ArrayList<>(List.of("9780000000042")));
        add.putExtra("com.bn.intent.extra.profile.id", Profile.getCurrentProfileInfo(session.app.getContentResolver()).getId());
        session.app.sendBroadcast(add);
        // The test passes once the title has a product row marked isSample=1.
        assertTrue("the title joins as a sample", session.waitFor(() -> hasRow(session, "9780000000042", "isSample=1")));
    }

    @Test
    public void d_aTitleDeletedFromTheLockerReachesTheCloud() throws Exception {
        LibrarySession session = new LibrarySession(server);
        session.signIn("reader@example.com", "ReadMore1");
        // Waiting for sync_status=0 first makes sure the title is synced before the delete, so the
        // delete is a new change on a synced row.
        assertTrue(session.waitFor(() -> hasRow(session, "9780000000011", "sync_status=0")));
        assertTrue(Products.deleteLockerItem(session.app, "9780000000011"));
        // the cloud acknowledged the deleted state: the row has nothing left to send
        assertTrue("the delete is sent", session.waitFor(() -> hasRow(session, "9780000000011",
                "sync_status=0 AND locker_status=" + Product.LOCKER_STATUS_DELETED)));
    }
}
