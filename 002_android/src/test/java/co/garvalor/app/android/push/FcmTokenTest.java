/*
 * Checks how the SDK handles FCM token changes and explicit push registration. It calls the
 * messaging services and GarvalorHelper directly and reads the identify and event posts that reach
 * PushHost's local server. setUp builds a fresh PushHost and confirms push is enabled before each
 * test; tearDown closes it.
 */
package co.garvalor.app.android.push;

import static co.garvalor.app.android.testsupport.TestHost.meta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.encryption.EncryptionHandler;
import co.garvalor.app.android.testsupport.TestHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmTokenTest {

    private PushHost host;

    @Before
    public void setUp() throws Exception {
        host = new PushHost();
        // FirebaseMessaging was reached and push set up, so notifications stay on
        assertTrue(ConfigManager.getInstance(TestHost.app()).getIsNotificationEnabled());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void newTokenFromEitherServiceIsStoredToldAndIdentified() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        // The registration listener records every token the SDK reports, in the order reported.
        host.helper.setGCMRegistrationListener(heard::add);

        // A token from the FCM service is expected to be stored, sent in an identify and reported
        // to the listener.
        Robolectric.buildService(LemFirebaseMessagingService.class).create().get().onNewToken("tok-1");
        host.take("/analyze/analyze.php", "type", "identify");
        assertEquals("tok-1", ConfigManager.getInstance(TestHost.app()).getToken());
        assertEquals(List.of("tok-1"), heard);
        // the first identify's answer marks tok-1 sent (a newer token set before it would be too)
        ConfigManager config = ConfigManager.getInstance(TestHost.app());
        // Waiting for the sent flag before the second token lets tok-1's identify answer land
        // before tok-2 replaces it.
        TestHost.await("tok-1 sent", 10000, config::getIsGCMTokenSentToServer);

        // The second token comes through the instance-id service, so both entry points are held to
        // the same behaviour.
        Robolectric.buildService(LemFirebaseInstanceIdService.class).create().get().onNewToken("tok-2");
        JSONObject subscribed = meta(host.take("/analyze/ael", "event_type", "pushSubscribed"));
        assertEquals("1", subscribed.getString("pushSubType"));
        // the event and the identify that follows carry the new token, not the one it replaces
        assertEquals("tok-2", subscribed.getString("token"));
        assertEquals("tok-2", host.take("/analyze/analyze.php", "type", "identify")
                .getJSONObject("context").getJSONObject("device").getString("token"));
        assertEquals("tok-2", ConfigManager.getInstance(TestHost.app()).getToken());
        assertEquals(List.of("tok-1", "tok-2"), heard);
    }

    @Test
    public void registerForPushSendsSubTypeAndPublicKey() throws Exception {
        // The first registration is expected to post pushSubscribed with sub type 1, plus a
        // registerPublicKey event carrying EncryptionHandler's key.
        host.helper.registerForPushNotifications();
        assertEquals("1", meta(host.take("/analyze/ael", "event_type", "pushSubscribed")).getString("pushSubType"));
        assertEquals(EncryptionHandler.getInstance(TestHost.app()).getPublicKey(),
                meta(host.take("/analyze/ael", "event_type", "registerPublicKey")).getString("publicKey"));

        host.helper.registerForPushNotifications();
        // A second registration raises the sub type to 2.
        assertEquals("2", meta(host.take("/analyze/ael", "event_type", "pushSubscribed")).getString("pushSubType"));

        host.helper.resetUser();
        host.take("/analyze/ael", "event_type", "resetUser");
        host.helper.registerForPushNotifications();
        // After resetUser the sub type goes on to 3 instead of starting again at 1.
        assertEquals("3", meta(host.take("/analyze/ael", "event_type", "pushSubscribed")).getString("pushSubType"));
    }
}
