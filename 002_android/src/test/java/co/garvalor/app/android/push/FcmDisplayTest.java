/*
 * Drives LemFirebaseMessagingService.onMessageReceived with FCM data payloads built by PushHost,
 * then checks what the Robolectric NotificationManager shadow holds and which analytics events
 * reach the local server. Each test gets a fresh PushHost from setUp, whose server also answers
 * image downloads. tearDown closes it, so the server and Firebase apps do not carry over into the
 * next test. Events are read with host.take, which waits for a matching post, so each event
 * assertion follows the call that should cause it.
 */
package co.garvalor.app.android.push;

import static co.garvalor.app.android.push.PushHost.BUTTONS;
import static co.garvalor.app.android.push.PushHost.DEEPLINK;
import static co.garvalor.app.android.push.PushHost.message;
import static co.garvalor.app.android.push.PushHost.text;
import static co.garvalor.app.android.testsupport.TestHost.meta;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import co.garvalor.app.android.R;
import co.garvalor.app.android.encryption.EncryptionHandler;
import co.garvalor.app.android.testsupport.TestHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmDisplayTest {

    private PushHost host;
    private NotificationManager notifications;
    private LemFirebaseMessagingService service;

    @Before
    public void setUp() throws Exception {
        host = new PushHost();
        // Any request under /img/ gets the same 60x40 PNG from png(), so every image URL in the
        // payloads below downloads, whatever its file name.
        host.server.answer("/img/", 200, png(), "image/png");
        notifications = (NotificationManager) TestHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is built through Robolectric so its create callback runs; the SDK it uses
        // was already initialised by the PushHost constructor above.
        service = Robolectric.buildService(LemFirebaseMessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void garvalorMessageShowsNotificationOnItsChannelAndSendsImpression() throws Exception {
        service.onMessageReceived(message("push_from", "garvalor", "gcm_title", "Summer sale",
                "message", "Half price today", "gcm_subtext", "Garvalor Host",
                "imageURL", host.server.url() + "/img/banner.png", "deeplink", DEEPLINK,
                "button", BUTTONS, "cid", "offers", "cn", "Offers", "cimp", "3", "nid", "21",
                "rid", "r-9", "meta", "{\"campaign\":\"c-1\"}", "loggingURL", host.server.url() + "/custom/ael"));

        // The payload's nid of 21 becomes the notification id, so the shown notification is looked
        // up under it.
        Notification shown = shadowOf(notifications).getNotification(21);
        assertEquals("Summer sale", text(shown, Notification.EXTRA_TITLE));
        assertEquals("Half price today", text(shown, Notification.EXTRA_TEXT));
        assertEquals("Garvalor Host", text(shown, Notification.EXTRA_SUB_TEXT));
        // An imageURL that downloads is expected to switch the notification to the big-picture
        // template.
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        // cid, cn and cimp give the channel id, display name and importance; the channel is
        // expected to be created from them, with importance 3 here.
        assertEquals("offers", shown.getChannelId());
        assertEquals("Offers", notifications.getNotificationChannel("offers").getName().toString());
        assertEquals(3, notifications.getNotificationChannel("offers").getImportance());
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("lem_notification_clicked", click.getAction());
        assertEquals(DEEPLINK, click.getStringExtra("deeplink"));
        // Buttons become actions in payload order with their index appended: the link button gives
        // btn_clicked0 and the ack button btn_ack1. The third button has lp_type close and also an
        // empty ack, yet gives btn_close2, so close is expected to take precedence over ack.
        assertEquals(List.of("lem_notification_btn_clicked0", "lem_notification_btn_ack1", "lem_notification_btn_close2"),
                Arrays.stream(shown.actions).map(a -> shadowOf(a.actionIntent).getSavedIntent().getAction()).collect(toList()));

        // With loggingURL set, the impression goes to its path /custom/ael rather than to
        // /analyze/ael, which the other tests use.
        JSONObject impression = host.take("/custom/ael", "event_type", "impression");
        assertEquals("r-9", impression.getString("rid"));
        // The meta JSON string sent in the payload is expected back as the event's meta object.
        assertEquals("c-1", meta(impression).getString("campaign"));
    }

    @Test
    public void carouselShowsAFrameForEachDownloadedImage() throws Exception {
        JSONArray products = new JSONArray();
        // Three products, each with its own image, while frames says 2; the carousel is still
        // expected to get one frame per product.
        for (String name : new String[]{"a", "b", "c"}) {
            products.put(new JSONObject().put("image", host.server.url() + "/img/" + name + ".png")
                    .put("lp", "garvalor-host://p/" + name).put("text", name).put("label", name));
        }
        service.onMessageReceived(message("push_from", "garvalor", "gcm_title", "New in",
                "message", "Swipe through", "lem_push_type", "carousel", "frames", "2", "cp", products.toString(),
                "icon_needed", "false"));

        // The payload carries no nid, and the test expects the notification under id 4040.
        Notification shown = shadowOf(notifications).getNotification(4040);
        assertEquals(R.layout.push_notif_carousel, shown.bigContentView.getLayoutId());
        // Applying the big RemoteViews to a throwaway parent inflates the real view tree, so the
        // flipper's children can be counted.
        View carousel = shown.bigContentView.apply(TestHost.app(), new FrameLayout(TestHost.app()));
        assertEquals(3, ((ViewFlipper) carousel.findViewById(R.id.viewFlipper)).getChildCount());
        // icon_needed set to false is expected to hide the app icon view.
        assertEquals(View.GONE, carousel.findViewById(R.id.app_icon_image).getVisibility());
        // With no loggingURL, the impression is expected on /analyze/ael.
        host.take("/analyze/ael", "event_type", "impression");
    }

    @Test
    public void encryptedPayloadIsDecryptedAndShown() throws Exception {
        // A 16-byte key gives AES-128, and the 12-byte IV is the nonce length GCM takes directly.
        byte[] aesKey = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] iv = "twelve-bytes".getBytes(StandardCharsets.UTF_8);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // The AES key is wrapped with the SDK's own RSA public key, which EncryptionHandler hands
        // out as Base64 X.509 bytes.
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode(EncryptionHandler.getInstance(TestHost.app()).getPublicKey()))));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        // doFinal appends a 128-bit authentication tag to the ciphertext.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(new JSONObject().put("push_from", "garvalor").put("gcm_title", "Private offer")
                .put("message", "Just for you").put("nid", "31").toString().getBytes(StandardCharsets.UTF_8));
        // data1 is laid out as the IV followed by ciphertext and tag, and is sent Base64-encoded.
        byte[] data1 = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, data1, 0, iv.length);
        System.arraycopy(sealed, 0, data1, iv.length, sealed.length);

        // Only data1 and data2 go in the clear; push_from, the title and nid exist only inside the
        // sealed JSON.
        service.onMessageReceived(message("data1", Base64.getEncoder().encodeToString(data1),
                "data2", Base64.getEncoder().encodeToString(rsa.doFinal(aesKey))));

        Notification shown = shadowOf(notifications).getNotification(31);
        assertEquals("Private offer", text(shown, Notification.EXTRA_TITLE));
        // The sealed payload names no channel, and lem_channel_id_0 is expected.
        assertEquals("lem_channel_id_0", shown.getChannelId());
    }

    @Test
    public void silentInvalidForeignAndBlockedMessagesShowNothing() throws Exception {
        // Four garvalor payloads that must show nothing: a silent push, one without gcm_title, a
        // button without text, and a df push asking for 2 frames with only one product.
        service.onMessageReceived(message("push_from", "garvalor", "lem_push_type", "silent",
                "gcm_title", "Quiet", "message", "Not shown"));
        service.onMessageReceived(message("push_from", "garvalor", "message", "No title"));
        service.onMessageReceived(message("push_from", "garvalor", "gcm_title", "Bad button", "message", "x",
                "button", "[{\"lp\":\"garvalor-host://shop\"}]"));
        service.onMessageReceived(message("push_from", "garvalor", "gcm_title", "Too few", "message", "x",
                "lem_push_type", "df", "frames", "2", "cp", "[{\"image\":\"" + host.server.url()
                        + "/img/a.png\",\"lp\":\"garvalor-host://p/a\"}]"));

        // A push_from other than garvalor is passed on to the service named by
        // Garvalor.APP_GCM_SERVICE, with the original RemoteMessage in remoteMessageParcel.
        service.onMessageReceived(message("push_from", "other-sdk", "gcm_title", "Theirs", "message", "Theirs"));
        Intent forwarded = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals(HostMessagingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("other-sdk", forwarded.<com.google.firebase.messaging.RemoteMessage>getParcelableExtra(
                "remoteMessageParcel").getData().get("push_from"));

        // The two blocked cases are a channel created with importance 0 and, after it,
        // notifications turned off for the whole app.
        service.onMessageReceived(message("push_from", "garvalor", "gcm_title", "Muted", "message", "Muted",
                "cid", "muted", "cn", "Muted", "cimp", "0"));
        shadowOf(notifications).setNotificationsEnabled(false);
        service.onMessageReceived(message("push_from", "garvalor", "gcm_title", "Off", "message", "Off"));

        assertEquals(0, shadowOf(notifications).size());
        // eventTypes collects every appSdk post to /analyze/ael after 500 ms of quiet. Exactly two
        // pushUnsubscribed events are expected, so no impression was posted for any payload.
        assertEquals(List.of("pushUnsubscribed", "pushUnsubscribed"), host.eventTypes("/analyze/ael", 500));
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 60x40 RGB image with all pixels at zero, encoded as PNG bytes for the /img/ answer.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
