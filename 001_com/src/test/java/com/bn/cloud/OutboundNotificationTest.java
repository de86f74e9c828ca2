/*
 * Checks that a request failing on a refused connection updates the queued notification's row: its
 * attempt count and its retry time. The service URL points at a local port that was just freed, a
 * notification is queued, and a request runs through the bound service's interface. Once the
 * callback answers, the test polls the manager's private database table.
 */
package com.bn.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The cloud request service sends the queued outbound notifications with each request. */
@RunWith(RobolectricTestRunner.class)
public class OutboundNotificationTest {

    @Test
    public void aFailedSendWhileConnectedCountsTheTryAndWaitsBeforeTheNext() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int closedPort;
        // Port 0 gets a free port; closing the socket at once leaves that port refusing
        // connections, so the send fails fast.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // commit writes synchronously, so the service set up next reads this URL.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("BNCLOUD_URL", "http://127.0.0.1:" + closedPort + "/bncloud").commit();
        BnCloudRequestSvc service = Robolectric.setupService(BnCloudRequestSvc.class);
        long id = OutboundNotificationMgr.instance().add(new BnNotification(1, new byte[] {1, 2, 3}));

        CountDownLatch answered = new CountDownLatch(1);
        // The callback counts down on any answer, whether the request failed or not.
        IRequestHandler.Stub.asInterface(service.onBind(null)).execute(
                new RequestParcel(new BnCloudRequest(BnCloudRequest.Protocol.GPB, "GetServerTime", "1",
                        new byte[0], 5, BnCloudRequest.Priority.DEFAULT)),
                new IBlobCallback.Stub() {
                    @Override
                    public void handle(RequestStatusParcel status, byte[] payload, byte[] error) {
                        answered.countDown();
                    }
                }, null, null);
        assertTrue("the request failed", answered.await(20, TimeUnit.SECONDS));

        SQLiteDatabase db = ReflectionHelpers.getField(
                ReflectionHelpers.getField(OutboundNotificationMgr.instance(), "_db"), "_database");
        // Integer.MAX_VALUE marks a timeout not yet read or changed; the loop polls every 50 ms
        // until the column holds another value or 10 seconds pass.
        long timeout = Integer.MAX_VALUE;
        int attempts = 0;
        for (long end = System.currentTimeMillis() + 10000; timeout == Integer.MAX_VALUE
                && System.currentTimeMillis() < end; Thread.sleep(50)) {
            try (Cursor c = db.rawQuery("SELECT attempts, timeout FROM ntftable WHERE _id = ?",
                    new String[] {String.valueOf(id)})) {
                assertTrue("the notification is still queued", c.moveToFirst());
                attempts = c.getInt(0);
                timeout = c.getLong(1);
            }
        }
        assertEquals("the failed try is counted", 2, attempts);
        // The timeout column is compared in seconds, so the current time in milliseconds is
        // divided by 1000.
        assertTrue("the retry waits", timeout > System.currentTimeMillis() / 1000L);
    }
}
