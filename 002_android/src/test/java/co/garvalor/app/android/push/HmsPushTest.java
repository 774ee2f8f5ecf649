/*
 * Exercises LemHmsMessagingService, the Huawei counterpart of the FCM service: token handling,
 * queued delivery of Garvalor messages, in-app popups, and forwarding of other senders' messages.
 * setUp starts the SDK through PushWorkHost with a fresh LocalServer and the test WorkManager. The
 * receipt, display and impression steps therefore run only when a test calls PushWorkHost.run for
 * their worker class. Server traffic is read with PushWorkHost.requests, which drains the server
 * until a post to the given path arrives and returns everything drained on the way.
 */
package co.garvalor.app.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.inapp.Popup;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import com.huawei.hms.push.RemoteMessage;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HmsPushTest {

    private LocalServer server;
    private LemHmsMessagingService service;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        PushWorkHost.startSdk(server);
        service = Robolectric.buildService(LemHmsMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds HMS message data from alternating keys and values; an odd count would overrun the
     * array on the last key.
     */
    private static Bundle message(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return bundle;
    }

    @Test
    public void newTokenIsStoredAsHuaweiAndARefreshIsSentAgain() throws Exception {
        service.onNewToken("hms-token-1");

        ConfigManager config = ConfigManager.getInstance(TestHost.app());
        // A token arriving through the HMS service marks Huawei as the push vendor.
        assertTrue(config.isHuaweiPushVendor());
        assertEquals("hms-token-1", config.getToken());
        // the identify carries the HMS token, as the server learns it from there
        assertTrue(PushWorkHost.requests(server, "/analyze/analyze.php").stream()
                .anyMatch(r -> r.body.contains("\"identify\"") && r.body.contains("\"token\":\"hms-token-1\"")));

        // the same token, already sent: nothing goes out; flagged as a refresh: sent again
        config.setIsGCMTokenSentToServer(true);
        service.onNewToken("hms-token-1");
        // drain collects 1.5 s of traffic, and no identify may appear in it.
        assertTrue(server.drain(1500).stream().noneMatch(r -> r.body.contains("\"identify\"")));
        Utils.getInstance(TestHost.app()).setBooleanInSharedPrefs("lemTokenRefresh", true);
        service.onNewToken("hms-token-1");
        assertTrue(PushWorkHost.requests(server, "/analyze/analyze.php").stream()
                .anyMatch(r -> r.body.contains("\"identify\"")));
    }

    @Test
    public void garvalorMessageSendsDeliveryReceiptAndIsShownByPushWorker() throws Exception {
        // The meta gives a message id, a ttl of 3600 and the current time as timestamp.
        String meta = new JSONObject().put("mid", "hms-m1").put("ttl", 3600)
                .put("timestamp", System.currentTimeMillis()).toString();
        service.onMessageReceived(new RemoteMessage(message("push_from", "garvalor",
                "gcm_title", "Sale", "message", "Half price today", "meta", meta)));

        // The delivery receipt is queued as CommonRetryWorker work and is posted only once that
        // work is run.
        PushWorkHost.run(CommonRetryWorker.class);
        LocalServer.Request receipt = PushWorkHost.requests(server, "/analyze/ael").get(0);
        assertEquals("message_delivered", receipt.json().getString("event_type"));

        // Showing the notification is queued work too, run here as PushWorker.
        PushWorkHost.run(PushWorker.class);
        List<Notification> shown = shadowOf((NotificationManager) TestHost.app()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Sale", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // The impression follows the display as a further CommonRetryWorker job.
        PushWorkHost.run(CommonRetryWorker.class);
        assertTrue(PushWorkHost.requests(server, "/analyze/ael").get(0).body.contains("impression"));
    }

    @Test
    public void inAppOpensOrQueuesThePopupAndOtherMessagesGoToTheAppsService() throws Exception {
        Bundle inApp = message("push_from", "garvalor", "lem_push_type", "inapp", "title", "Welcome");
        service.onMessageReceived(new RemoteMessage(inApp));
        // In the foreground, the in-app payload opens Popup at once and passes the whole payload
        // as JSON in the data extra.
        Intent popup = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Popup.class.getName(), popup.getComponent().getClassName());
        assertEquals("Welcome", new JSONObject(popup.getStringExtra("data")).getString("title"));

        // in the background the popup waits for the app's return
        shadowOf((ActivityManager) TestHost.app().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.emptyList());
        // With no running processes listed, the payload is stored under bgInApp in shared
        // preferences instead of opening Popup.
        service.onMessageReceived(new RemoteMessage(inApp));
        String queued = Utils.getInstance(TestHost.app()).getStringFromSharedPrefs("bgInApp");
        assertEquals("Welcome", new JSONObject(queued).getString("title"));

        // A push_from other than garvalor goes to the service named by
        // Garvalor.APP_HUAWEI_SERVICE, carrying the original RemoteMessage.
        service.onMessageReceived(new RemoteMessage(message("push_from", "another", "k", "v")));
        Intent forwarded = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(PushWorkHost.HostHuaweiService.class.getName(), forwarded.getComponent().getClassName());
        RemoteMessage passed = forwarded.getParcelableExtra("remoteMessageParcel");
        assertEquals("v", new JSONObject(passed.getData()).getString("k"));
    }
}
