/*
 * Robolectric tests that drive GarvalorHelper's event calls against a LocalServer and read back
 * the JSON bodies posted to the analyze path. setUp resets the SDK and gives the device a fixed
 * ANDROID_ID. It configures the helper through manifest meta-data with caching on and analytics
 * off, waits for config, and drains what init posted, so each test starts with an empty request
 * queue. One test checks the fields of screen, identify and both logEvent forms, and that an empty
 * track name sends nothing. The other checks the cap on cached failed events and how they are
 * replayed.
 */
package co.garvalor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.provider.Settings;

import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event forms beside track (GarvalorHelperTest) and the caching of failed events. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Every event in this class is posted to this path, and server.take waits on it.
     */
    private static final String ANALYZE = "/analyze/analyze.php";

    private LocalServer server;
    private GarvalorHelper helper;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        server = new LocalServer();
        // the device's ANDROID_ID, which Robolectric leaves unset
        Settings.Secure.putString(TestHost.app().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Bundle metaData = new Bundle();
        metaData.putString("Garvalor.WRITE_KEY", "wk-events");
        metaData.putString("Garvalor.SERVER_URL", server.url());
        // Caching must be on so that failed events are stored under cacheMessages, which the
        // second test counts.
        metaData.putBoolean("Garvalor.DATA_CACHING", true);
        metaData.putBoolean("Garvalor.ENABLE_ANALYTICS", false); // no lifecycle events here
        TestHost.setMetaData(metaData);
        helper = GarvalorHelper.getInstance(TestHost.app());
        helper.init();
        // init first needs its config; the drain below then clears the requests init sent itself,
        // so they are not read as the test's events.
        TestHost.awaitConfig();
        server.drain(300); // what init itself sent
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a one-attribute AttributeBuilder, used both for properties and for other ids.
     */
    private static AttributeBuilder attrs(String key, String value) {
        return new AttributeBuilder.Builder().addAttribute(key, value).build();
    }

    @Test
    public void screenIdentifyAndBothLogEventFormsPostTheirFields() throws Exception {
        // The second AttributeBuilder lands under otherIds, as the asserts below show.
        helper.screen("Home", attrs("tab", "news"), attrs("crm", "c-1"));
        JSONObject screen = server.take(ANALYZE, 10000).json();
        assertEquals("screen", screen.getString("type"));
        assertEquals("Home", screen.getString("name"));
        assertEquals("news", screen.getJSONObject("properties").getString("tab"));
        assertEquals("c-1", screen.getJSONObject("otherIds").getString("crm"));
        assertEquals("wk-events", screen.getString("writeKey"));
        assertEquals(screen.getString("sentAt"), screen.getString("timestamp"));
        assertEquals("device-1", screen.getString("id"));
        assertTrue(screen.has("messageId") && screen.getJSONObject("context").has("app"));
        // No identify has run yet, so the screen event has no userId.
        assertFalse(screen.has("userId"));

        helper.identify("user-9", attrs("plan", "gold"), null);
        JSONObject identify = server.take(ANALYZE, 10000).json();
        assertEquals("identify", identify.getString("type"));
        assertEquals("user-9", identify.getString("userId"));
        assertEquals("gold", identify.getJSONObject("customerProperties").getString("plan"));
        // identify also becomes the helper's unique user id.
        assertEquals("user-9", helper.getUniqueUserId());

        helper.logEvent("custom", attrs("k", "v"));
        JSONObject custom = server.take(ANALYZE, 10000).json();
        assertEquals("custom", custom.getString("type"));
        // logEvent puts its attributes at the top level of the body, not under properties, and
        // uses the event name as type.
        assertEquals("v", custom.getString("k"));
        assertEquals("wk-events", custom.getString("writeKey"));

        HashMap<String, String> params = new HashMap<>();
        params.put("m", "n");
        helper.logEvent("other", params);
        JSONObject other = server.take(ANALYZE, 10000).json();
        assertEquals("other", other.getString("type"));
        assertEquals("n", other.getString("m"));

        // An empty event name is dropped before sending: nothing reaches the server within 800 ms.
        helper.track("", attrs("a", "b"), null);
        assertTrue(server.drain(800).isEmpty());
    }

    @Test
    public void failedEventsAreCachedUpToTwentyAndSentWithTheNextSuccess() throws Exception {
        // From here every analyze request gets a 500, so each track fails.
        server.answer(ANALYZE, 500, "{}");
        // 21 events, one more than the twenty that the cache is expected to keep.
        for (int i = 0; i < 21; i++) {
            helper.track("failed-" + i, null, null);
        }
        HashMap<String, JSONObject> failed = new HashMap<>();
        // Each failed attempt still reaches the server. They are kept by event name so the resent
        // copies can be matched whatever order they come in.
        for (int i = 0; i < 21; i++) {
            JSONObject event = server.take(ANALYZE, 10000).json();
            failed.put(event.getString("event"), event);
        }
        // The cache may be written after the responses arrive, so the count is polled. The drain
        // then discards anything still in flight, and a second check shows the count stays at 20.
        TestHost.await("20 cached", 10000, () -> cached() == 20);
        server.drain(500);
        assertEquals(20, cached());

        // Once the server answers 200, the new event is sent first and the twenty cached events
        // follow it.
        server.answer(ANALYZE, 200, "{}");
        helper.track("works", null, null);
        assertEquals("works", server.take(ANALYZE, 10000).json().getString("event"));
        Set<String> resent = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            JSONObject event = server.take(ANALYZE, 10000).json();
            assertEquals("wk-events", event.getString("writeKey"));
            // each keeps its own message id and event time
            JSONObject original = failed.get(event.getString("event"));
            assertEquals(original.getString("messageId"), event.getString("messageId"));
            assertEquals(original.getString("timestamp"), event.getString("timestamp"));
            assertEquals(original.getString("originalTimestamp"), event.getString("originalTimestamp"));
            resent.add(event.getString("event"));
        }
        // Twenty distinct names are resent; which one of the 21 was left out is not checked.
        assertEquals(20, resent.size());
        // Nothing beyond the twenty is sent, and the stored cache ends empty.
        assertTrue(server.drain(500).isEmpty());
        TestHost.await("cache emptied", 5000, () -> cached() == 0);
    }

    /**
     * Counts the JSON array stored under cacheMessages. A missing entry counts as zero, and
     * content that does not parse fails the test.
     */
    private static int cached() {
        String cache = Utils.getInstance(TestHost.app()).getStringFromSharedPrefs("cacheMessages");
        try {
            return cache == null ? 0 : new JSONArray(cache).length();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
