/*
 * Runs the read-in-store session against a local HTTP server that answers as the store's network,
 * reached through the JVM proxy properties. A simulated Wi-Fi connect broadcast makes the
 * connectivity service start the in-store service. The test builds that service from the captured
 * start intent, polls for the sticky session-state broadcast, then checks the store id, the
 * session id and the single status report. A disconnect broadcast then makes the service stop
 * itself. Destroying it ends the session, and the session id resets.
 */
package com.lorvoro.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bn.nook.app.NookApplication;
import com.bn.nook.util.AppSettingsUtils;
import com.bn.nook.util.InStoreUtils;
import com.lorvoro.connectivity.instore.InstoreService;
import com.lorvoro.connectivity.service.NookConnectivityService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The read-in-store session: Wi-Fi connects in a store, the connectivity service starts the
 * in-store service, which finds the store and announces the session; Wi-Fi drops and it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class InStoreSessionTest {
    /**
     * Set by openStore and stopped in closeStore, so every test must call openStore before it
     * ends.
     */
    private HttpServer store;

    /**
     * The proxy properties are cleared so later tests in the same JVM do not route HTTP through a
     * closed port. The server is then stopped with no grace delay.
     */
    @After
    public void closeStore() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        store.stop(0);
    }

    /** The store's network answers the store id and takes the device's status (through a proxy setting). */
    private List<String> openStore() throws Exception {
        // Handlers run on the server's threads while the test thread reads the list, hence a
        // thread-safe list.
        List<String> statusQueries = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port, which is read back when the proxy port is set.
        store = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        store.createContext("/ebooks/getstoreid.xml", exchange -> {
            // The body length is sent in the headers before the bytes are written, and closing the
            // exchange ends the response.
            byte[] body = "<response><success>Y</success><storeId>2154</storeId></response>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        store.createContext("/ebooks/UpdateInStoreStatus.xml", exchange -> {
            // Only the query string of each status report is kept. The test checks how many
            // arrived and that the first one ends with the store id.
            statusQueries.add(exchange.getRequestURI().getQuery());
            byte[] body = "<response><success>Y</success></response>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        store.start();
        // With these properties set, requests made through the JDK's HTTP client go to this server
        // whatever their host. Its contexts then match them by path alone.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(store.getAddress().getPort()));
        return statusQueries;
    }

    private static Intent wifi(NetworkInfo.DetailedState state) {
        // The NetworkInfo is of Wi-Fi type with subtype 0 and is available. It counts as connected
        // only when the state is CONNECTED.
        return new Intent("android.net.wifi.STATE_CHANGE").putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
    }

    private static Intent sessionState(Context app) {
        // Registering a null receiver returns the last sticky broadcast for the action, or null if
        // none has been sent yet. This reads the current session state without listening for it.
        return app.registerReceiver(null, new IntentFilter("com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE"));
    }

    @Test
    public void wifiInAStoreOpensTheSessionAndItsLossEndsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<String> statusQueries = openStore();
        NookApplication.setFeatureEnabled(14, true);
        AppSettingsUtils.setDeviceProvisioned(app, true);
        Robolectric.setupService(NookConnectivityService.class);
        // Services the setup itself started are cleared, so only those started in answer to the
        // Wi-Fi broadcast are examined below.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        app.sendBroadcast(wifi(NetworkInfo.DetailedState.CONNECTED));
        // Idling the main looper delivers the queued broadcast to the connectivity service.
        shadowOf(Looper.getMainLooper()).idle();
        // the app may also start its cloud request service meanwhile (seen on a slower machine): skip it
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Started services are drained in order until the in-store service turns up or the list
        // runs out, which leaves start as null.
        while (start != null && !InstoreService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // A missing service compares as null, so the failure message names what was expected.
        assertEquals(InstoreService.class.getName(), start == null ? null : start.getComponent().getClassName());
        // Robolectric does not run started services by itself. The service is therefore built from
        // the captured intent and given one start command, with flags 0 and start id 1.
        ServiceController<InstoreService> service = Robolectric.buildService(InstoreService.class, start).create().startCommand(0, 1);

        // Polls for up to 1500 rounds of 20 ms, about 30 s, until the session-state broadcast
        // appears. Each round idles the main looper so the service's posted work can run.
        for (int i = 0; i < 1500 && sessionState(app) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent session = sessionState(app);
        // The default of 0 makes a missing extra fail. A value of 1 marks the session as open,
        // against the 0 checked once it ends.
        assertEquals(1, session.getIntExtra("EXTRA_BN_INSTORE_SESSION_STATE", 0));
        assertEquals("2154", session.getStringExtra("EXTRA_BN_READINSTORE_STOREID"));
        assertTrue(session.getLongExtra("EXTRA_BN_READINSTORE_SESSIONID", 0) > 0);
        // the shop takes the session, whose id the in-store reads are sent with
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(session.getLongExtra("EXTRA_BN_READINSTORE_SESSIONID", 0), InStoreUtils.getInStoreSessionId());
        assertEquals(2154, InStoreUtils.getInStoreStoreId());
        // Exactly one status report reached the server.
        assertEquals(1, statusQueries.size());
        assertTrue(statusQueries.get(0), statusQueries.get(0).endsWith("&storeId=2154"));

        // Wi-Fi drops: the connectivity service tells the in-store service to stop, and the session ends
        app.sendBroadcast(wifi(NetworkInfo.DetailedState.DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The service must have called stopSelf itself in answer to the disconnect.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Destroying the service re-sends the sticky state as 0. The default of 1 makes a missing
        // extra fail.
        assertEquals(0, sessionState(app).getIntExtra("EXTRA_BN_INSTORE_SESSION_STATE", 1));
        shadowOf(Looper.getMainLooper()).idle();
        // After the looper runs, the shop's session id is back to -1.
        assertEquals(-1, InStoreUtils.getInStoreSessionId());
    }
}
