package com.bn.nook.cloud.essentials;

import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.bn.nook.app.NookApplication;
import com.lorvoro.app.oobe.SignInTest;
import com.lorvoro.lib.library.LibrarySession;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.readium.nook.sdk.android.launcher.util.NookAsyncSSLSocketWrapper;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The remote configuration: a newer shop release on the documents server replaces the shop that the
 * app bundles. The JDK's TLS serves the test's proxy (Conscrypt's provider breaks its set-up).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SignInTest.ShadowSleepingSystemClock.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RemoteConfigurationTest {
    @Rule
    public final LibrarySession.Cloud cloud = new LibrarySession.Cloud();
    private ServerSocket proxy;

    @After
    public void stopProxy() throws IOException {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        if (proxy != null) {
            proxy.close();
        }
    }

    /**
     * The documents server's address is the code's own: an HTTPS proxy on this machine takes its
     * connections, answers them with a certificate of that name that the test trusts, and passes
     * the requests on to the stand-in.
     */
    private void proxyDocumentsServer() throws Exception {
        Pair<KeyPair, Certificate> certificate = NookAsyncSSLSocketWrapper.selfSignCertificate(null, "docs.ereader.example");
        char[] password = "proxy".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("docs", certificate.first.getPrivate(), password, new Certificate[] {certificate.second});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    InputStream in = client.getInputStream();
                    // the CONNECT request, up to its blank line
                    for (int breaks = 0, c; breaks < 4 && (c = in.read()) >= 0; ) {
                        breaks = c == '\r' || c == '\n' ? breaks + 1 : 0;
                    }
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(client, null, client.getPort(), true);
                    secure.setUseClientMode(false);
                    Socket standIn = new Socket(InetAddress.getLoopbackAddress(), cloud.server.port());
                    daemon(() -> pump(secure, standIn));
                    daemon(() -> pump(standIn, secure));
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    private static void daemon(Runnable run) {
        Thread thread = new Thread(run);
        thread.setDaemon(true);
        thread.start();
    }

    private static void pump(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
            // either side closed the connection
        }
    }

    private static String read(File file) {
        try {
            return Files.readString(file.toPath()).trim();
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void newerShopReleaseReplacesTheBundledShop() throws Exception {
        LibrarySession session = new LibrarySession(cloud.server);
        File env = new File(NookApplication.getMainFilePath(), "Shop/.env");
        // the start unpacks the shop that the app bundles
        assertTrue(session.waitFor(() -> read(env).equals("VERSION=1.0.0")));

        proxyDocumentsServer();
        // what the daily remote configuration worker runs
        RemoteConfigurationShopController.fetchLatestShopVersion(session.app);
        assertTrue(read(env), session.waitFor(() -> read(env).equals("VERSION=1.0.1")));
    }
}
