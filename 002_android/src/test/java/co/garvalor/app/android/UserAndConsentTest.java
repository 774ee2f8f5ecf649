/*
 * Robolectric tests of the user id and consent calls on GarvalorHelper. setUp initialises the SDK
 * from meta-data whose consent URL lies under the LocalServer, then drains what init sent, so each
 * test's queue holds only the requests its own calls make. Events posted to the event-log path are
 * read through logged, which also decodes their meta field via TestHost, and stored consent is
 * read back from shared preferences under "consent" followed by the user id.
 */
package co.garvalor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user id and consent. */
@RunWith(RobolectricTestRunner.class)
public class UserAndConsentTest {

    /**
     * Event-log path that the resetUser, consent and pushUnsubscribed events are posted to.
     */
    private static final String AEL = "/analyze/ael";

    private LocalServer server;
    private GarvalorHelper helper;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        server = new LocalServer();
        Bundle metaData = new Bundle();
        metaData.putString("Garvalor.WRITE_KEY", "wk-user");
        metaData.putString("Garvalor.SERVER_URL", server.url());
        metaData.putString("Garvalor.Consent_URL", server.url() + "/cs");
        metaData.putBoolean("Garvalor.ENABLE_ANALYTICS", false); // no lifecycle events here
        TestHost.setMetaData(metaData);
        helper = GarvalorHelper.getInstance(TestHost.app());
        helper.init();
        TestHost.awaitConfig();
        // drain waits 300 ms and discards what arrived, so init's own traffic cannot be mistaken
        // for a test's event.
        server.drain(300); // what init itself sent
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The next event sent to the event log: its fields, with "meta" decoded. */
    private JSONObject logged(String eventType) throws Exception {
        JSONObject event = server.take(AEL, 10000).json();
        assertEquals(eventType, event.getString("event_type"));
        // meta arrives encoded; it is replaced by its decoded JSON so the tests can call
        // getJSONObject("meta") on it.
        event.put("meta", TestHost.meta(event));
        return event;
    }

    @Test
    public void setUniqueUserIdStoresItAndADifferentIdResetsTheUserFirst() throws Exception {
        // u1 and U1 differ only in case and must not reset anything: same getGarvalorId value and
        // no request within 500 ms. The different id u2 sends resetUser with the old id and
        // current token, then stores u2, a new getGarvalorId value and getPushSubType "3".
        helper.setUniqueUserId("u1");
        assertEquals("u1", helper.getUniqueUserId());
        ConfigManager config = ConfigManager.getInstance(TestHost.app());
        String firstId = config.getGarvalorId();
        assertFalse(firstId.isEmpty());

        helper.setUniqueUserId("U1");
        assertEquals(firstId, config.getGarvalorId());
        assertTrue(server.drain(500).isEmpty());

        // The token is set before the reset so the resetUser meta can be checked for it.
        config.setGCMToken("tok-1");
        helper.setUniqueUserId("u2");
        JSONObject reset = logged("resetUser").getJSONObject("meta");
        assertEquals("u1", reset.getString("tokenized_cid"));
        assertEquals("tok-1", reset.getString("token"));
        assertEquals("u2", helper.getUniqueUserId());
        assertNotEquals(firstId, config.getGarvalorId());
        assertEquals("3", config.getPushSubType());
    }

    @Test
    public void setCustomConsentStoresAndSendsTheFormAndAnOsOptOutSendsPushUnsubscribed() throws Exception {
        helper.setUniqueUserId("u1");
        ConfigManager.getInstance(TestHost.app()).setGCMToken("tok-1");
        // getOSConsent reports 1 while notifications are enabled, 0 once they are disabled below.
        assertEquals(1, helper.getOSConsent());

        // The consent event adds os_consent, the user id as tokenized_cid and the token to the
        // caller's fields; the same data is stored under consentu1, and no further request follows
        // within 500 ms.
        helper.setCustomConsent(new JSONObject().put("email", true));
        JSONObject meta = logged("consent").getJSONObject("meta");
        assertTrue(meta.getBoolean("email"));
        assertEquals("true", meta.getString("os_consent"));
        assertEquals("u1", meta.getString("tokenized_cid"));
        assertEquals("tok-1", meta.getString("token"));
        JSONObject stored = new JSONObject(Utils.getInstance(TestHost.app()).getStringFromSharedPrefs("consentu1"));
        assertEquals("tok-1", stored.getString("token"));
        assertTrue(server.drain(500).isEmpty());

        NotificationManager notifications =
                (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications off, the next setCustomConsent sends both a pushUnsubscribed and a
        // consent event and stores os_consent as "false".
        shadowOf(notifications).setNotificationsEnabled(false);
        assertEquals(0, helper.getOSConsent());
        helper.setCustomConsent(new JSONObject().put("email", false));
        JSONObject[] events = {server.take(AEL, 10000).json(), server.take(AEL, 10000).json()};
        String types = events[0].getString("event_type") + "," + events[1].getString("event_type");
        // Either order is accepted; the test only requires that both events arrive.
        assertTrue(types, types.equals("pushUnsubscribed,consent") || types.equals("consent,pushUnsubscribed"));
        assertEquals("false", new JSONObject(Utils.getInstance(TestHost.app())
                .getStringFromSharedPrefs("consentu1")).getString("os_consent"));
    }

    @Test
    public void getCustomConsentHandsTheDataObjectOrNullToTheCallback() throws Exception {
        helper.setUniqueUserId("u1");
        // Capacity one: a second answer for the same call would make add throw, and the final poll
        // confirms no extra answer arrived. null is recorded as the string "null" because the
        // queue rejects null elements.
        ArrayBlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
        GarvalorHelper.ConsentCallback callback =
                consent -> answers.add(consent == null ? "null" : consent);

        // A 200 answer with a data object hands that object to the callback; a 200 without data
        // and a 404 with data both hand over null.
        server.answer("/cs/consent/", 200, "{\"data\":{\"email\":true}}");
        helper.getCustomConsent(callback);
        JSONObject consent = (JSONObject) answers.poll(10, TimeUnit.SECONDS);
        assertTrue(consent.getBoolean("email"));
        // The consent is fetched with a GET to /cs/consent/ followed by the user id.
        assertEquals("GET", server.take("/cs/consent/u1", 1000).method);

        server.answer("/cs/consent/", 200, "{\"status\":\"none\"}");
        helper.getCustomConsent(callback);
        assertEquals("null", answers.poll(10, TimeUnit.SECONDS));

        server.answer("/cs/consent/", 404, "{\"data\":{\"email\":true}}");
        helper.getCustomConsent(callback);
        assertEquals("null", answers.poll(10, TimeUnit.SECONDS));
        assertNull(answers.poll());
    }
}
