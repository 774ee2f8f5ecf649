/*
 * Drives the SDK's push workers through WorkManager's test driver against a local server, checking
 * what each run leaves behind: shown notifications, work states, stored prefs and requests posted.
 * Each test starts from a fresh SDK wired to a new server, so the works the SDK's push set-up
 * enqueues exist from the start. PushWorkHost.run stands for the device meeting a work's delay and
 * constraints, so the number of run calls sets the number of attempts. The server's canned answers
 * stay until replaced, so later pulls get the same payloads.
 */
package co.garvalor.app.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;
import co.garvalor.app.android.utils.TokenUtils;

import com.huawei.hms.aaid.HmsInstanceId;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushWorkersTest {

    private LocalServer server;
    private Utils utils;

    @Before
    public void setUp() throws Exception {
        // A new server per test keeps recorded requests and canned answers from leaking between
        // tests; tearDown closes it.
        server = new LocalServer();
        PushWorkHost.startSdk(server);
        utils = Utils.getInstance(TestHost.app());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a push payload whose meta is a JSON string, not an object, carrying mid, ttl and a
     * timestamp ageMillis in the past, so a test can make it expired or live.
     */
    private static JSONObject payload(String mid, long ttl, long ageMillis) throws Exception {
        return new JSONObject().put("gcm_title", "Offer " + mid).put("message", "Ends soon")
                .put("meta", new JSONObject().put("mid", mid).put("ttl", ttl)
                        .put("timestamp", System.currentTimeMillis() - ageMillis).toString());
    }

    /**
     * Counts notifications posted so far, through Robolectric's shadow of the notification
     * manager.
     */
    private static int shown() {
        return shadowOf((NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    /**
     * Also asserts that exactly one work matched, so a duplicate or missing work fails here.
     */
    private static WorkInfo.State state(List<WorkInfo> infos) {
        assertEquals(1, infos.size());
        return infos.get(0).getState();
    }

    @Test
    public void pushWorkerShowsAMessageOnceAndARepeatReplaysItsKeptReceipt() throws Exception {
        // A 500 for every impression post makes the receipt fail on each attempt.
        server.answer("/analyze/ael", 500, "{}");
        PushWorker.enqueueRequest(TestHost.app(), payload("m1", 3600, 0));
        assertEquals(WorkInfo.State.SUCCEEDED, state(PushWorkHost.run(PushWorker.class)));
        assertEquals(1, shown());

        // the impression fails five times and is kept for the message
        List<WorkInfo> receipt = null;
        for (int i = 0; i < 5; i++) {
            receipt = PushWorkHost.run(CommonRetryWorker.class);
        }
        // The fifth failed attempt leaves the receipt's work FAILED, while its URL stays stored
        // under the mid.
        assertEquals(WorkInfo.State.FAILED, state(receipt));
        assertEquals(1, utils.getHashMap("retryUrls").get("m1").size());
        // Drops the failed posts, so the replay read below is the first request to that path after
        // this point.
        server.drain(0);

        server.answer("/analyze/ael", 200, "{}");
        PushWorker.enqueueRequest(TestHost.app(), payload("m1", 3600, 0));
        // A second delivery of mid m1 is refused as a repeat: the work fails and no second
        // notification appears.
        assertEquals(WorkInfo.State.FAILED, state(PushWorkHost.run(PushWorker.class)));
        assertEquals(1, shown());
        PushWorkHost.run(CommonRetryWorker.class);
        LocalServer.Request replay = PushWorkHost.requests(server, "/analyze/ael").get(0);
        assertEquals("impression", replay.json().getString("event_type"));
        assertTrue(utils.getHashMap("retryUrls").get("m1").isEmpty());
    }

    @Test
    public void pushWorkerDropsAnExpiredMessageAndRetriesAFailingOneUpToMaxRetries() throws Exception {
        // A ttl of 60 against an age of 120000 ms counts as expired, so the work fails without
        // showing anything.
        PushWorker.enqueueRequest(TestHost.app(), payload("old", 60, 120000));
        assertEquals(WorkInfo.State.FAILED, state(PushWorkHost.run(PushWorker.class)));
        assertEquals(0, shown());

        // meta that is not JSON makes handling throw after display: tried three times in all
        JSONObject failing = payload("x", 3600, 0).put("meta", "not json").put("max_retries", 3);
        PushWorker.enqueueRequest(TestHost.app(), failing);
        // Two ENQUEUED results then FAILED means max_retries of 3 allows three attempts, each
        // retry queued again at once.
        assertEquals(WorkInfo.State.ENQUEUED, state(PushWorkHost.run(PushWorker.class)));
        assertEquals(WorkInfo.State.ENQUEUED, state(PushWorkHost.run(PushWorker.class)));
        assertEquals(WorkInfo.State.FAILED, state(PushWorkHost.run(PushWorker.class)));
    }

    @Test
    public void pulledPayloadsArePostedForAndHandedToPushWorker() throws Exception {
        // The pull answer is an array of objects whose data field holds a payload as a string.
        JSONArray pending = new JSONArray().put(new JSONObject().put("data", payload("p1", 3600, 0).toString()));
        server.answer("/notification/payload", 200, pending.toString());

        // enqueued by the SDK's push set-up
        PushWorkHost.run(PushWorkHost.unique("GarvalorPullNotificationWork"));
        // Filters on the exact path, since requests matches by prefix and returns every request
        // seen until then.
        JSONObject pull = PushWorkHost.requests(server, "/notification/payload").stream()
                .filter(r -> r.path.equals("/notification/payload")).findFirst().get().json();
        assertFalse(pull.getBoolean("is_silent_push"));
        assertTrue(pull.has("rid"));
        PushWorkHost.run(PushWorker.class);
        assertEquals(1, shown());

        // The canned answer still holds, so both the periodic pull and the forced refresh get p1
        // again; neither PushWorker they enqueue is run, which leaves two ENQUEUED.
        PeriodicPushWorker.enqueueRequest(TestHost.app());
        PushWorkHost.run(PeriodicPushWorker.class);
        PeriodicPullNotificationWorker.performPullNotificationRefresh(TestHost.app(), true);
        assertEquals(2, PushWorkHost.infos(PushWorker.class).stream()
                .filter(w -> w.getState() == WorkInfo.State.ENQUEUED).count());
    }

    @Test
    public void periodicPushWorkerTakesAnEntrysRetryFlagAndTtlForThatEntryAlone() throws Exception {
        JSONObject noRetry = payload("n1", 60, 0);
        // Sets retry false on n1 alone, to check that one entry's flag does not reach the other.
        noRetry.put("meta", new JSONObject(noRetry.getString("meta")).put("retry", false).toString());
        // two minutes old, with no flag or ttl of its own: the default ttl of a day holds
        JSONObject plain = payload("n2", 0, 120000);
        JSONObject plainMeta = new JSONObject(plain.getString("meta"));
        plainMeta.remove("ttl");
        plain.put("meta", plainMeta.toString());
        server.answer("/notification/payload", 200, new JSONArray()
                .put(new JSONObject().put("data", noRetry.toString()))
                .put(new JSONObject().put("data", plain.toString())).toString());

        PeriodicPushWorker.enqueueRequest(TestHost.app());
        PushWorkHost.run(PeriodicPushWorker.class);
        PushWorkHost.run(PushWorker.class);
        List<Notification> notifications = shadowOf((NotificationManager) TestHost.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Only n2 produces a notification: the flag on n1 and the missing ttl on n2 are read per
        // entry.
        assertEquals(1, notifications.size());
        assertEquals("Offer n2", PushHost.text(notifications.get(0), Notification.EXTRA_TITLE));
    }

    @Test
    public void pullWorkersRetryA5xxAndGiveUpOnOtherFailures() throws Exception {
        // Captured before the answers are set; run skips any work whose captured state is not
        // ENQUEUED.
        List<WorkInfo> pull = PushWorkHost.unique("GarvalorPullNotificationWork");
        PeriodicPushWorker.enqueueRequest(TestHost.app());
        List<WorkInfo> push = PushWorkHost.unique("UniquePeriodicWorkName1");

        server.answer("/notification/payload", 503, "{}");
        // A 503 counts as a retryable failure, so each pull work has used one attempt.
        assertEquals(1, PushWorkHost.run(pull).get(0).getRunAttemptCount());
        assertEquals(1, PushWorkHost.run(push).get(0).getRunAttemptCount());
        server.answer("/notification/payload", 404, "{}");
        // A 404 ends the attempt without a retry, so the count is back at zero; nothing was
        // pulled, so no PushWorker is enqueued.
        assertEquals(0, PushWorkHost.run(pull).get(0).getRunAttemptCount());
        assertEquals(0, PushWorkHost.run(push).get(0).getRunAttemptCount());
        assertTrue(PushWorkHost.infos(PushWorker.class).isEmpty());
    }

    @Test
    public void cleanUpDropsExpiredMessageIdsWithTheirRetryUrls() throws Exception {
        long now = System.currentTimeMillis();
        // Each stored mid has a pref of "ttl,timestamp": expired is 60 with an age of two minutes,
        // live is 3600 stamped now.
        utils.setStringSetInSharedPrefs("mid", new HashSet<>(List.of("expired", "live")));
        utils.setStringInSharedPrefs("expired", "60," + (now - 120000));
        utils.setStringInSharedPrefs("live", "3600," + now);
        HashMap<String, Set<String>> retry = new HashMap<>();
        retry.put("expired", Collections.singleton("http://127.0.0.1/a"));
        retry.put("live", Collections.singleton("http://127.0.0.1/b"));
        utils.saveHashMap("retryUrls", retry);

        PushWorkHost.run(PushWorkHost.unique("UniquePeriodicCleanUpWorkName2"));

        // Clean-up removes the expired mid from the set, its own pref and its retry URLs, and
        // keeps everything for live.
        assertEquals(Collections.singleton("live"), utils.getStringSetFromSharedPrefs("mid"));
        assertNull(utils.getStringFromSharedPrefs("expired"));
        assertEquals(Collections.singleton("live"), utils.getHashMap("retryUrls").keySet());
    }

    @Test
    public void updateTokenWorkerStoresTheVendorsTokenAndRetriesAFailedFetchOnce() throws Exception {
        ConfigManager config = ConfigManager.getInstance(TestHost.app());
        // Vendor 2 makes the token update fetch from HMS, whose token is read first so the stored
        // one can be compared.
        config.setPushVendor(2);
        String hmsToken = HmsInstanceId.getInstance(TestHost.app()).getToken("104123457", "HCM");
        PushWorkHost.run(PushWorkHost.unique("FCMTokenUpdateWork"));
        // The update work stays ENQUEUED after its run, ready for its next period, once the HMS
        // token is stored.
        TestHost.await("HMS token", 10000, () -> hmsToken.equals(config.getToken())
                && state(PushWorkHost.unique("FCMTokenUpdateWork")) == WorkInfo.State.ENQUEUED);
        assertTrue(config.isHuaweiPushVendor());

        // FCM cannot issue a token without Play services' messaging: one retry a day later
        config.setPushVendor(1);
        PushWorkHost.run(PushWorkHost.unique("FCMTokenUpdateWork"));
        TestHost.await("retry", 10000, () -> !PushWorkHost.unique("FCMTokenRetryWork").isEmpty());
        // The retry work runs once and ends FAILED, and no further retry is left scheduled.
        PushWorkHost.run(PushWorkHost.unique("FCMTokenRetryWork"));
        TestHost.await("retry ran", 10000, () ->
                state(PushWorkHost.unique("FCMTokenRetryWork")) == WorkInfo.State.FAILED);
        assertFalse(TokenUtils.isRetryScheduled(TestHost.app()));
    }
}
