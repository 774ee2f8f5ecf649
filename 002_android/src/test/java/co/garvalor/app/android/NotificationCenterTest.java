/*
 * Robolectric tests of the notification-center calls on GarvalorHelper against a LocalServer.
 * setUp initialises the SDK with write key wk-nc; each test then enables the API with a base URL,
 * makes calls whose callbacks push their answers into the shared queue, and reads back both the
 * answer and the request the server recorded. The expected paths put the write key and the
 * URL-encoded channel id (c/1 becomes c%2F1) under the base URL, followed by the action name.
 */
package co.garvalor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    private LocalServer server;
    private GarvalorHelper helper;
    /**
     * Collects callback values in arrival order; a blocking queue lets the test wait in answer()
     * for callbacks that arrive after a server round trip.
     */
    private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        server = new LocalServer();
        helper = GarvalorHelper.getInstance(TestHost.app());
        helper.init("wk-nc", server.url(), server.url(), false, false);
        TestHost.awaitConfig();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Waits up to 10 seconds and fails with "no answer" when nothing arrives, so a lost callback
     * fails the test instead of hanging it.
     */
    private Object answer() throws InterruptedException {
        Object answer = answers.poll(10, TimeUnit.SECONDS);
        assertTrue("no answer", answer != null);
        return answer;
    }

    /**
     * For the POST actions: the callback must answer true, and the request must be a POST to
     * /nc/wk-nc/c%2F1/ plus the action whose body is exactly the given JSON, e.g. {"pids":["p1"]}
     * for markRead of p1.
     */
    private void assertPosted(String action, String body) throws Exception {
        assertEquals(true, answer());
        LocalServer.Request request = server.take("/nc/", 10000);
        assertEquals("POST /nc/wk-nc/c%2F1/" + action, request.method + " " + request.path);
        assertEquals(body, request.body);
    }

    @Test
    public void eachCallReachesItsEndpointAndHandsBackTheServersAnswer() throws Exception {
        // The unreadCount path gets its own answer with a count of 4, while the rest of /nc/
        // answers success true.
        server.answer("/nc/", 200, "{\"success\":true}");
        server.answer("/nc/wk-nc/c%2F1/unreadCount", 200, "{\"count\":4}");
        helper.enableNotificationCenterApi(TestHost.app(), server.url() + "/nc");

        helper.getUnreadCount("c/1", answers::add);
        assertEquals(4, answer());
        assertEquals("GET", server.take("/nc/wk-nc/c%2F1/unreadCount", 10000).method);
        helper.markRead("c/1", "p1", answers::add);
        assertPosted("markRead", "{\"pids\":[\"p1\"]}");
        helper.markBulkRead("c/1", Arrays.asList("p1", "p2"), answers::add);
        assertPosted("markRead", "{\"pids\":[\"p1\",\"p2\"]}");
        helper.markDelete("c/1", "p3", answers::add);
        assertPosted("markDelete", "{\"pids\":[\"p3\"]}");
        helper.markBulkDelete("c/1", Arrays.asList("p4", "p5"), answers::add);
        assertPosted("markDelete", "{\"pids\":[\"p4\",\"p5\"]}");
        // The type constants travel as single letters in the body: ALL as A, OFFERS as O.
        helper.readAll("c/1", NotificationCenter.NOTIFICATION_TYPE_ALL, answers::add);
        assertPosted("readAll", "{\"type\":\"A\"}");
        helper.deleteAll("c/1", NotificationCenter.NOTIFICATION_TYPE_OFFERS, answers::add);
        assertPosted("deleteAll", "{\"type\":\"O\"}");
    }

    @Test
    public void badArgumentsAndFailuresAnswerMinusOneOrFalse() throws Exception {
        // An invalid base URL leaves the API disabled.
        helper.enableNotificationCenterApi(TestHost.app(), "not a url");
        helper.getUnreadCount("c1", answers::add);
        // A plain poll with no wait: with the API disabled the -1 is already queued when
        // getUnreadCount returns.
        assertEquals(-1, answers.poll());

        helper.enableNotificationCenterApi(TestHost.app(), server.url() + "/nc");
        // Bad arguments are answered at once, on the caller's thread.
        helper.getUnreadCount("", answers::add);
        helper.markRead("c1", "", answers::add);
        helper.markBulkRead("c1", Collections.emptyList(), answers::add);
        helper.markDelete(null, "p1", answers::add);
        helper.markBulkDelete("c1", null, answers::add);
        helper.readAll("c1", "X", answers::add);
        helper.deleteAll("c1", null, answers::add);
        // Order matters: the -1 from getUnreadCount comes first, then one false for each of the
        // six other calls, all queued before any request could be made.
        assertEquals(Arrays.asList(-1, false, false, false, false, false, false), Arrays.asList(answers.toArray()));
        answers.clear();

        // A failing server gives -1 and false.
        server.answer("/nc/", 500, "{\"success\":true,\"count\":4}");
        helper.getUnreadCount("c1", answers::add);
        assertEquals(-1, answer());
        helper.markRead("c1", "p1", answers::add);
        assertEquals(false, answer());
        // Exactly two /nc requests reached the server, so the -1 and false come from the failing
        // status, not from calls stopped before sending.
        assertEquals(2, server.drain(200).stream().filter(r -> r.path.startsWith("/nc")).count());
    }
}
