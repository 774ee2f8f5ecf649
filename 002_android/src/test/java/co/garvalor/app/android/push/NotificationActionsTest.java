/*
 * Follows a shown Garvalor notification through the taps a user can make on it. Its saved
 * PendingIntents are handed to LemIntentService, and each test checks the activity started, the
 * notification's state and the click or dismiss event posted. setUp registers a deeplink activity
 * and a launcher activity in the package manager and posts one notification, id 21, with three
 * buttons. It also consumes that notification's impression, so each test's host.take finds only
 * the events the test causes. Tests reuse the same notification object, whose intents can still be
 * delivered after it is cancelled.
 */
package co.garvalor.app.android.push;

import static co.garvalor.app.android.push.PushHost.BUTTONS;
import static co.garvalor.app.android.push.PushHost.DEEPLINK;
import static co.garvalor.app.android.push.PushHost.message;
import static co.garvalor.app.android.push.PushHost.text;
import static co.garvalor.app.android.testsupport.TestHost.meta;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import co.garvalor.app.android.testsupport.TestHost;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationActionsTest {

    private PushHost host;
    private NotificationManager notifications;
    private Notification shown;

    @Before
    public void setUp() throws Exception {
        host = new PushHost();
        notifications = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // the app: an activity for the deeplink, and its launcher activity
        ResolveInfo offer = new ResolveInfo();
        offer.activityInfo = new ActivityInfo();
        offer.activityInfo.packageName = TestHost.app().getPackageName();
        offer.activityInfo.name = "co.garvalor.host.OfferActivity";
        shadowOf(TestHost.app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(DEEPLINK)), offer);
        ComponentName launcher = new ComponentName(TestHost.app(), "co.garvalor.host.MainActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(TestHost.app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(TestHost.app().getPackageManager()).addIntentFilterForActivity(launcher, main);

        // nid 21 fixes the notification id, and rid r-9 is expected back on click events.
        Robolectric.buildService(LemFirebaseMessagingService.class).create().get().onMessageReceived(
                message("push_from", "garvalor", "gcm_title", "Summer sale", "message", "Half price",
                        "deeplink", DEEPLINK, "button", BUTTONS, "nid", "21", "rid", "r-9", "meta", "{}"));
        shown = shadowOf(notifications).getNotification(21);
        // Taking the impression here keeps a later take from matching it.
        host.take("/analyze/ael", "event_type", "impression");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void clickOpensDeeplinkOrLaunchesAppAndSendsClick() throws Exception {
        deliver(shown.contentIntent);
        assertEquals("r-9", host.take("/analyze/ael", "event_type", "click").getString("rid"));
        Intent opened = shadowOf(TestHost.app()).getNextStartedActivity();
        // The deeplink resolves, so a VIEW intent for it is started.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(DEEPLINK, opened.getDataString());
        // A tap on the body is expected to cancel the notification.
        assertNull(shadowOf(notifications).getNotification(21));

        // The Shop button's link resolves to nothing, so the app's launcher activity is started
        // instead, while a click carrying the button label is still recorded.
        deliver(shown.actions[0].actionIntent);
        assertEquals("Shop", meta(host.take("/analyze/ael", "event_type", "click")).getString("button_label"));
        assertEquals("co.garvalor.host.MainActivity",
                shadowOf(TestHost.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeCancelsAckReplacesAndDeleteSendsDismiss() throws Exception {
        // Close cancels the notification and still records a click labelled Close.
        deliver(shown.actions[2].actionIntent);
        assertEquals("Close", meta(host.take("/analyze/ael", "event_type", "click")).getString("button_label"));
        assertNull(shadowOf(notifications).getNotification(21));

        // The ack button's intent still works after the close above. It is expected to post a
        // notification under id 22 with the ack's title and message and no buttons.
        deliver(shown.actions[1].actionIntent);
        assertEquals("Got it", meta(host.take("/analyze/ael", "event_type", "click")).getString("button_label"));
        Notification replacement = shadowOf(notifications).getNotification(22);
        assertEquals("Thanks", text(replacement, Notification.EXTRA_TITLE));
        assertEquals("Noted", text(replacement, Notification.EXTRA_TEXT));
        assertNull(replacement.actions);

        // Delivering the delete intent, as a swipe away would, posts a dismiss event.
        deliver(shown.deleteIntent);
        host.take("/analyze/ael", "event_type", "dismiss");
    }

    @Test
    public void clickOnLockedScreenOpensDeeplinkThroughLemActivity() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) TestHost.app().getSystemService(Context.KEYGUARD_SERVICE);
        // a PIN lock is dismissed first; a swipe lock needs no dismissal
        for (boolean secure : new boolean[]{true, false}) {
            shadowOf(keyguard).setIsKeyguardSecure(secure);
            // With the screen locked, the tap is expected to go through LemActivity instead of
            // opening the deeplink directly.
            shadowOf(keyguard).setKeyguardLocked(true);
            deliver(shown.contentIntent);
            // The LemActivity start is awaited for up to ten seconds before it is read.
            TestHost.await("LemActivity", 10000, () -> shadowOf(TestHost.app()).peekNextStartedActivity() != null);
            Intent lemActivity = shadowOf(TestHost.app()).getNextStartedActivity();
            assertEquals(LemActivity.class.getName(), lemActivity.getComponent().getClassName());

            // LemActivity is created with the started intent, and the keyguard is unlocked only
            // after create.
            ActivityController<LemActivity> controller = Robolectric.buildActivity(LemActivity.class, lemActivity).create();
            shadowOf(keyguard).setKeyguardLocked(false);
            // Advancing the main looper by 500 ms runs what LemActivity posted after create.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

            // The deeplink is started from LemActivity itself, which then is expected to be
            // finishing.
            assertEquals(DEEPLINK, shadowOf(controller.get()).getNextStartedActivity().getDataString());
            assertEquals("r-9", host.take("/analyze/ael", "event_type", "click").getString("rid"));
            assertNull(shadowOf(notifications).getNotification(21));
            assertTrue(controller.get().isFinishing());
        }
    }

    /** Hands the notification's intent to LemIntentService as the system would on a tap. */
    private static void deliver(PendingIntent pendingIntent) {
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(LemIntentService.class, shadowOf(pendingIntent).getSavedIntent())
                .create().startCommand(0, 1);
    }
}
