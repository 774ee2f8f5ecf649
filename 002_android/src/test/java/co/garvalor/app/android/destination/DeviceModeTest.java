/*
 * Checks that device mode loads a destination's configuration over https and then forwards SDK
 * events to CleverTap with that configuration applied. The SDK starts against a local server. A
 * loopback tunnel then stands in for the https configuration host: it completes the client's TLS
 * handshake with a freshly generated certificate, records the request line and answers with
 * CONFIG. Once the unique work reports ENQUEUED, tracked, screen and identify calls are checked
 * against CleverTap's local counts and profile properties. tearDown puts back the system
 * properties and the default TLS socket factory that routing changed.
 */
package co.garvalor.app.android.destination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import co.garvalor.app.android.AttributeBuilder;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import com.clevertap.android.sdk.CleverTapAPI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

// The JDK's own TLS serves the routed https request; Conscrypt ahead of it breaks its set-up.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner.class)
public class DeviceModeTest {

    /**
     * Name in the generated certificate's CN and SAN, and the host the tunnel's TLS socket
     * presents, so hostname checks on the routed connection pass.
     */
    private static final String CONFIG_HOST = "api.analytics.example";
    /**
     * Body the tunnel returns. "Bought" is a charge event and crm maps to "CRM Id", which the
     * assertions below rely on. Content-Length uses length() and so counts bytes only because this
     * text is ASCII.
     */
    private static final String CONFIG = "{\"clevertap\":{\"chargeEvents\":[\"Bought\"],"
            + "\"chargeDetails\":[\"amount\"],\"otherIdsMapping\":{\"crm\":\"CRM Id\"}}}";

    private LocalServer server;
    private ServerSocket proxy;
    /**
     * Filled by the tunnel thread and polled by the test thread; the blocking queue makes that
     * hand-over thread-safe.
     */
    private final LinkedBlockingQueue<String> configRequests = new LinkedBlockingQueue<>();
    /**
     * Cloned when the instance is built, before any test sets the https proxy properties, so
     * tearDown can put them all back.
     */
    private final Properties savedProperties = (Properties) System.getProperties().clone();

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        server = new LocalServer();
    }

    @After
    public void tearDown() throws IOException {
        System.setProperties(savedProperties);
        // Without this reset, later https connections in the same JVM would trust only this test's
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
        // Null when the test failed before routing. Closing it makes accept throw, which ends the
        // tunnel loop.
        if (proxy != null) {
            proxy.close();
        }
        server.close();
    }

    @Test
    public void eventsReachCleverTapWithTheFetchedConfiguration() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("Garvalor.WRITE_KEY", "wk-dm");
        metaData.putString("Garvalor.SERVER_URL", server.url());
        // The app's CleverTap account, as its manifest names it.
        metaData.putString("CLEVERTAP_ACCOUNT_ID", "TEST-000-000-0000");
        metaData.putString("CLEVERTAP_TOKEN", "test-token");
        TestHost.setMetaData(metaData);
        GarvalorHelper helper = GarvalorHelper.getInstance(TestHost.app());
        helper.init(TestHost.app());
        TestHost.awaitConfig();
        // The tunnel is only in place after the SDK's own config has been awaited, so it sees only
        // the requests that device mode makes.
        routeConfigHostToProxy();

        helper.addDestination("clevertap", TestHost.app(), TestHost.app(), null);
        CleverTapAPI cleverTap = CleverTapAPI.getDefaultInstance(TestHost.app());
        // The host keeps CleverTap from its own servers; events still reach its local store.
        cleverTap.setOffline(true);
        TestHost.setNetworkValidated();
        // Starts the destination configuration fetch that the tunnel records below.
        helper.initializeDeviceMode(TestHost.app());

        TestHost.await("destination config request", 20000, () -> !configRequests.isEmpty());
        String request = configRequests.poll();
        // Only the path, the write key and a1 are fixed; the value of a2 is not checked.
        assertTrue(request, request.startsWith("GET /v3/datasources/wk-dm?a1=android&a2="));
        // The applied configuration shows up as the unique work "deviceModeWorker" reaching
        // ENQUEUED.
        TestHost.await("config applied", 10000, () -> workState() == WorkInfo.State.ENQUEUED);

        // "Bought" is listed in chargeEvents, so CleverTap should count it as "Charged" and never
        // under its own name (-1 below).
        helper.track("Bought", new AttributeBuilder.Builder().addAttribute("amount", "10")
                .addAttribute("sku", "lamp").build(), null);
        helper.track("Viewed", new AttributeBuilder.Builder().addAttribute("page", "home").build(), null);
        helper.screen("Home", null, null);
        // With the CONFIG mapping, the crm trait should land as "CRM Id" and the user id as
        // "Identity".
        helper.identify("u-1", null, new AttributeBuilder.Builder().addAttribute("crm", "c-7").build());

        TestHost.await("CleverTap events", 20000, () -> cleverTap.getCount("Charged") == 1
                && cleverTap.getCount("Viewed") == 1 && cleverTap.getCount("screenView Home") == 1
                && "c-7".equals(cleverTap.getProperty("CRM Id")));
        // CleverTap drops the ':' of the name the SDK gives a screen ("screenView: Home").
        assertEquals(-1, cleverTap.getCount("Bought"));
        assertEquals("u-1", cleverTap.getProperty("Identity"));
    }

    /**
     * The future's get() blocks. Any exception, including an IndexOutOfBounds when no work exists
     * yet, becomes an AssertionError.
     */
    private static WorkInfo.State workState() {
        try {
            return WorkManager.getInstance(TestHost.app()).getWorkInfosForUniqueWork("deviceModeWorker")
                    .get().get(0).getState();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The destination config URL is fixed in the code and uses https: the JVM's https proxy
     * setting sends it to a local tunnel, which answers over TLS with a certificate for that host
     * that the JVM is told to trust for this test.
     */
    private void routeConfigHostToProxy() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "host.p12");
        // keytool comes from the running JDK. An exit code of 0 is asserted, and its output is
        // discarded so it cannot fill a pipe and stall.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "host", "-dname", "CN=" + CONFIG_HOST, "-ext", "SAN=dns:" + CONFIG_HOST,
                "-validity", "2", "-keystore", store.getPath(), "-storepass", "secret")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        // The store is loaded into memory first, so the temporary file and its directory can go
        // right away.
        KeyStore keys = KeyStore.getInstance(store, "secret".toCharArray());
        Files.delete(store.toPath());
        Files.delete(store.getParentFile().toPath());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, "secret".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        // The same store serves as the trust material, so the self-signed certificate it holds is
        // trusted.
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        // Port 0 picks a free port, and the socket listens on loopback only.
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread tunnel = new Thread(() -> {
            while (!proxy.isClosed()) {
                try (Socket plain = proxy.accept()) {
                    // The CONNECT head is read and dropped; readHead stops exactly at its blank
                    // line, so the TLS handshake bytes stay unread for the SSL socket.
                    readHead(plain.getInputStream());
                    plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    // Layers server-side TLS over the already connected plain socket;
                    // try-with-resources still closes that socket afterwards.
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, CONFIG_HOST, 443, false);
                    secure.setUseClientMode(false);
                    configRequests.add(readHead(secure.getInputStream()));
                    secure.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + CONFIG.length()
                            + "\r\nConnection: close\r\n\r\n" + CONFIG).getBytes(StandardCharsets.UTF_8));
                    secure.close();
                } catch (IOException e) {
                    // closed at the end of the test, or a client that gave up
                }
            }
        });
        // Daemon, so a tunnel still blocked in accept cannot keep the JVM alive.
        tunnel.setDaemon(true);
        tunnel.start();
        // The properties are set last, once the tunnel is already listening.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
    }

    /** Reads a request head byte by byte (nothing past it) and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        for (int b; head.indexOf("\r\n\r\n") < 0; head.append((char) b)) {
            if ((b = in.read()) < 0) {
                throw new IOException("closed");
            }
        }
        return head.substring(0, head.indexOf("\r\n"));
    }
}
