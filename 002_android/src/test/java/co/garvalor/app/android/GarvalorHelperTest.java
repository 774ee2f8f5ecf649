/*
 * Robolectric test of the basic track path. The helper is set up in code with a write key, with
 * the LocalServer URL for both server arguments and both flags off. A single track call must then
 * reach the analyze path as JSON carrying the event name, its properties, its other ids and the
 * write key, with a device block in its context.
 */
package co.garvalor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GarvalorHelperTest {

    private LocalServer server;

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

    @Test
    public void trackPostsTheEventWithItsPropertiesAndContext() throws Exception {
        GarvalorHelper helper = GarvalorHelper.getInstance(TestHost.app());
        helper.init("wk-test", server.url(), server.url(), false, false);
        // Tracking waits until the config from init is in place.
        TestHost.awaitConfig();

        helper.track("Bought",
                new AttributeBuilder.Builder().addAttribute("item", "lamp").build(),
                new AttributeBuilder.Builder().addAttribute("crm", "c-7").build());

        // Waits up to ten seconds for the first request to that path and parses its body.
        JSONObject event = server.take("/analyze/analyze.php", 10000).json();
        assertEquals("wk-test", event.getString("writeKey"));
        assertEquals("track", event.getString("type"));
        assertEquals("Bought", event.getString("event"));
        assertEquals("lamp", event.getJSONObject("properties").getString("item"));
        assertEquals("c-7", event.getJSONObject("otherIds").getString("crm"));
        assertTrue(event.getJSONObject("context").has("device"));
    }
}
