/*
 * Robolectric tests of SDK start-up: each test writes manifest meta-data through TestHost, calls
 * one of GarvalorHelper's init overloads, waits on TestHost.awaitConfig and then reads the
 * resulting ConfigManager state or the requests the LocalServer received. setUp resets the SDK and
 * WorkManager before every test, and check repeats that reset for each overload, so several
 * configurations can be compared inside one test without one init's state reaching the next. The
 * expectations pin down precedence: values passed to an overload win over the manifest, empty
 * strings fall back to it, and a missing write key or server URL leaves the SDK uninitialised.
 */
package co.garvalor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.os.Bundle;

import co.garvalor.app.android.encryption.EncryptionHandler;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import com.google.firebase.FirebaseApp;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starting the SDK. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

    /**
     * Consent URL written into the meta-data by metaData; it is the expected consent endpoint for
     * every overload that supplies no consent URL of its own.
     */
    private static final String META_CONSENT = "http://127.0.0.1:1/meta-consent";

    private LocalServer server;

    /**
     * The SDK reset comes first so the getInstance calls in the test start from a reset SDK; a new
     * LocalServer gives each test an empty request queue.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        server = new LocalServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * A null write key or server URL leaves that key out of the bundle entirely rather than
     * storing null, which is how the last test models a missing setting.
     */
    private void metaData(String writeKey, String serverUrl) {
        Bundle metaData = new Bundle();
        if (writeKey != null) {
            metaData.putString("Garvalor.WRITE_KEY", writeKey);
        }
        if (serverUrl != null) {
            metaData.putString("Garvalor.SERVER_URL", serverUrl);
        }
        metaData.putString("Garvalor.Consent_URL", META_CONSENT);
        metaData.putBoolean("Garvalor.ENABLE_ANALYTICS", false); // no lifecycle events here
        TestHost.setMetaData(metaData);
    }

    /**
     * The init(Context, String) write key must beat the manifest's: the tracked event carries
     * wk-json, not wk-meta. The public key is checked through both ConfigManager and
     * EncryptionHandler, which must agree.
     */
    @Test
    public void initLoadsTheConfigurationAndMakesTheKeyPair() throws Exception {
        metaData("wk-meta", server.url());
        GarvalorHelper helper = GarvalorHelper.getInstance(TestHost.app());
        helper.init(TestHost.app(), "wk-json");
        TestHost.awaitConfig();

        String publicKey = ConfigManager.getInstance(TestHost.app()).getRSAPublicKey();
        assertFalse(publicKey.isEmpty());
        assertFalse(ConfigManager.getInstance(TestHost.app()).getRSAPrivateKey().isEmpty());
        assertEquals(publicKey, EncryptionHandler.getInstance(TestHost.app()).getPublicKey());

        helper.track("Started", null, null);
        // take waits up to 10 seconds for the event on the analyze path; the event needs no
        // properties here.
        JSONObject event = server.take("/analyze/analyze.php", 10000).json();
        assertEquals("Started", event.getString("event"));
        assertEquals("wk-json", event.getString("writeKey"));
    }

    @Test
    public void withPushOnInitCreatesTheNotificationChannels() throws Exception {
        // Built by hand rather than through metaData, because this test also needs ENABLE_PUSH and
        // must leave out the consent URL.
        Bundle metaData = new Bundle();
        metaData.putString("Garvalor.WRITE_KEY", "wk-meta");
        metaData.putString("Garvalor.SERVER_URL", server.url());
        metaData.putBoolean("Garvalor.ENABLE_PUSH", true);
        metaData.putBoolean("Garvalor.ENABLE_ANALYTICS", false);
        TestHost.setMetaData(metaData);
        // Firebase is set up before init since push is enabled; its default app is deleted in
        // finally so it does not outlive this test.
        TestHost.initFirebase();
        try {
            GarvalorHelper.getInstance(TestHost.app()).init(TestHost.app());
            TestHost.awaitConfig();
            NotificationManager manager = TestHost.app().getSystemService(NotificationManager.class);
            // The default FCM channel is expected at low importance and the SDK's own channel at
            // high importance.
            assertEquals(NotificationManager.IMPORTANCE_LOW,
                    manager.getNotificationChannel("fcm_default_channel").getImportance());
            assertEquals(NotificationManager.IMPORTANCE_HIGH,
                    manager.getNotificationChannel("lem_channel_id_0").getImportance());
            assertTrue(ConfigManager.getInstance(TestHost.app()).getIsNotificationEnabled());
        } finally {
            FirebaseApp.getInstance().delete();
        }
    }

    @Test
    public void everyOverloadPutsItsOwnValuesBeforeTheManifest() throws Exception {
        // Each check resets the SDK and meta-data, so every line is an independent init. For
        // example, the five-argument call with wk-5 must give write key wk-5, analyze endpoint
        // json + /analyze/analyze.php and the consent URL json + -consent, while the
        // seven-argument call with a null consent URL falls back to META_CONSENT.
        String json = server.url() + "/json";
        check(helper -> helper.init(), "wk-meta", server.url(), META_CONSENT);
        check(helper -> helper.init(TestHost.app()), "wk-meta", server.url(), META_CONSENT);
        check(helper -> helper.init("wk-1"), "wk-1", server.url(), META_CONSENT);
        check(helper -> helper.init(TestHost.app(), "wk-2"), "wk-2", server.url(), META_CONSENT);
        check(helper -> helper.init("wk-5", json, json + "-consent", false, false), "wk-5", json, json + "-consent");
        check(helper -> helper.init(TestHost.app(), "wk-7", json, null, false, false, true),
                "wk-7", json, META_CONSENT);
        // empty arguments leave the manifest's values
        check(helper -> helper.init("", "", "", null, null), "wk-meta", server.url(), META_CONSENT);

        // an app without meta-data: the overload's values alone
        TestHost.resetSdk();
        // setMetaData(null) removes the manifest bundle, so the write key can only come from the
        // overload's arguments.
        TestHost.setMetaData(null);
        GarvalorHelper.getInstance(TestHost.app()).init(TestHost.app(), "wk-8", json, null, false, false, false);
        TestHost.awaitConfig();
        assertEquals("wk-8", ConfigManager.getInstance(TestHost.app()).getWriteKey());
    }

    /**
     * Compares write key, analyze endpoint (server URL plus /analyze/analyze.php) and consent
     * endpoint after one init variant run on freshly reset meta-data.
     */
    private void check(Consumer<GarvalorHelper> init, String writeKey, String serverUrl, String consentUrl)
            throws Exception {
        TestHost.resetSdk();
        metaData("wk-meta", server.url());
        init.accept(GarvalorHelper.getInstance(TestHost.app()));
        TestHost.awaitConfig();
        ConfigManager config = ConfigManager.getInstance(TestHost.app());
        assertEquals(writeKey, config.getWriteKey());
        assertEquals(serverUrl + "/analyze/analyze.php", config.getAnalyzeEndPointURL());
        assertEquals(consentUrl, config.getConsentEndpoint());
    }

    @Test
    public void withoutWriteKeyOrServerUrlTheSdkStaysUninitialisedAndDropsEvents() throws Exception {
        // awaitConfig is not called in this test; drain's one-second window is what gives a stray
        // event the chance to reach the server before the empty result is asserted.
        metaData(null, server.url());
        GarvalorHelper.getInstance(TestHost.app()).init(TestHost.app());
        GarvalorHelper.getInstance(TestHost.app()).track("Dropped", null, null);
        assertTrue(server.drain(1000).isEmpty());
        assertFalse(ConfigManager.getInstance(TestHost.app()).isInitialized());

        // Reset between the two halves so the first failed init leaves nothing behind for the
        // second.
        TestHost.resetSdk();
        metaData("wk-meta", null);
        GarvalorHelper.getInstance(TestHost.app()).init("wk-json");
        GarvalorHelper.getInstance(TestHost.app()).track("Dropped", null, null);
        assertTrue(server.drain(1000).isEmpty());
        assertFalse(ConfigManager.getInstance(TestHost.app()).isInitialized());
    }
}
