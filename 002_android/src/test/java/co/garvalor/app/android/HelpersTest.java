/*
 * Robolectric tests for several SDK helpers, each test standing alone. They cover ErrorUtils error
 * events, ConnectionManager's POST of a URL without a query, MacroReplacer, HuaweiDeviceDetector,
 * AppDestroyCaptureService clearing notifications, and LemAudioService playback. setUp resets SDK
 * state and WorkManager before every test. Tests that need a server open their own LocalServer
 * with try-with-resources, so it is closed even when an assertion fails.
 */
package co.garvalor.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import co.garvalor.app.android.push.LemAudioService;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;
import co.garvalor.app.android.utils.HuaweiDeviceDetector;
import co.garvalor.app.android.utils.MacroReplacer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
    }

    @Test
    public void everyFormOfRecordErrorSendsAnErrorEvent() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // Set up in code with the local server as both URLs; error events are posted to
            // /analyze/ael.
            GarvalorHelper.getInstance(TestHost.app()).init("wk-err", server.url(), server.url(), false, false);
            TestHost.awaitConfig();

            // One call per overload: code alone, code with extra JSON, code with an exception, and
            // code with both. Extra JSON fields end up in the event's meta beside errorCode.
            ErrorUtils.recordError("E1");
            ErrorUtils.recordError("E2", new JSONObject().put("eid", "ev-2"));
            ErrorUtils.recordError("E3", new IllegalStateException("boom"));
            ErrorUtils.recordError("E4", new IllegalStateException("boom"), new JSONObject().put("eid", "ev-4"));

            // each is sent on its own thread, so they are told apart by their code
            Map<String, JSONObject> metas = new HashMap<>();
            for (int i = 0; i < 4; i++) {
                JSONObject event = server.take("/analyze/ael", 10000).json();
                assertEquals("errorEvent", event.getString("event_type"));
                JSONObject meta = TestHost.meta(event);
                metas.put(meta.getString("errorCode"), meta);
            }
            assertEquals(Set.of("E1", "E2", "E3", "E4"), metas.keySet());
            // The exception's message travels in the exception field.
            assertTrue(metas.get("E3").getString("exception").contains("boom"));
            assertEquals("ev-4", metas.get("E4").getString("eid"));
        }
    }

    @Test
    public void anEventUrlWithoutAQueryIsPostedWithAnEmptyBody() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // The call reports success as true, and the server then sees a POST whose JSON body
            // has no keys.
            assertTrue(ConnectionManager.getInstance().sendDataToServerPost(server.url() + "/ael", TestHost.app()));
            LocalServer.Request posted = server.take("/ael", 5000);
            assertEquals("POST", posted.method);
            assertEquals(0, posted.json().length());
        }
    }

    @Test
    public void macrosAreFilledFromTheBundleThroughThePathMapping() throws Exception {
        Bundle source = new Bundle();
        source.putString("title", "Hi $1");
        source.putString("data", "{\"user\":{\"name\":\"Ann\"}}");
        // Each macro name maps to a bundle key. A double underscore steps into the JSON held under
        // that key, so data__user__name reads user.name from data and gives Ann.
        JSONObject paths = new JSONObject().put("t", "title").put("n", "data__user__name")
                .put("x", "data__nobody__name");
        MacroReplacer replacer = new MacroReplacer(source, paths);

        // Worked: ${t} becomes the title Hi $1, kept unchanged, and ${n} gives Ann. ${x} names a
        // missing object and ${unmapped} has no mapping, so both become empty strings.
        assertEquals("Hi $1, Ann!", replacer.replaceMacrosInString("${t}, ${n}${x}${unmapped}!"));
        // Only query values are filled; the path keeps its macro.
        assertEquals("shop://deal/${n}?who=Ann&t=Hi%20%241&e=#top",
                replacer.replaceMacrosInDeepLink("shop://deal/${n}?who=${n}&t=${t}&e=#top"));
    }

    @Test
    public void huaweiDeviceAnswersFromAgConnectManufacturerAndHms() {
        Context app = TestHost.app();
        // With the manufacturer set to HUAWEI but no HMS package installed, detection still fails.
        ShadowBuild.setManufacturer("HUAWEI");
        assertFalse("HMS missing", HuaweiDeviceDetector.isHuaweiDevice(app));

        PackageInfo hms = new PackageInfo();
        hms.packageName = "com.huawei.hwid";
        // Installing the com.huawei.hwid package makes the plain app context pass.
        shadowOf(app.getPackageManager()).installPackage(hms);
        assertTrue(HuaweiDeviceDetector.isHuaweiDevice(app));

        // An app without agconnect-services.json in its assets.
        Context withoutAgConnect = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        // Only getAssets is swapped, so HMS is still installed and this failure comes from the
        // asset check alone.
        assertFalse("no AGConnect", HuaweiDeviceDetector.isHuaweiDevice(withoutAgConnect));

        // Manufacturer and brand are both changed, so neither still names Huawei.
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setBrand("google");
        assertFalse("not Huawei", HuaweiDeviceDetector.isHuaweiDevice(app));
    }

    @Test
    public void removingTheTaskClearsThePostedNotifications() {
        NotificationManager notifications = TestHost.app().getSystemService(NotificationManager.class);
        notifications.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        // Posts two notifications, ids 1 and 2, on the channel created above.
        for (int id = 1; id <= 2; id++) {
            notifications.notify(id, new Notification.Builder(TestHost.app(), "c")
                    .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        }
        assertEquals(2, shadowOf(notifications).size());

        AppDestroyCaptureService service = Robolectric.buildService(AppDestroyCaptureService.class).create().get();
        // onTaskRemoved is called directly, as the system would call it when the app's task is
        // removed. It must cancel both notifications and stop the service.
        service.onTaskRemoved(new Intent());

        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theAudioServicePlaysTheUrlItIsGiven() throws Exception {
        // Loopback port 9. The shadow player plays the media info registered below for this data
        // source, 1000 ms long.
        Uri audio = Uri.parse("http://127.0.0.1:9/tune.mp3");
        // The media the device would find at that URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestHost.app(), audio), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AtomicReference<ShadowMediaPlayer> player = new AtomicReference<>();
        // Captures the shadow of whichever player the service creates; the AtomicReference lets
        // the polling below read it safely.
        ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> player.set(shadow));

        // The service takes the audio URL from the imageURL extra.
        Intent start = new Intent(TestHost.app(), LemAudioService.class).putExtra("imageURL", audio.toString());
        Robolectric.buildService(LemAudioService.class, start).create().startCommand(0, 1);

        // Polls, since the player may reach STARTED only after the service has prepared it.
        TestHost.await("playing player", 10000, () -> player.get() != null
                && player.get().getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(TestHost.app(), audio), player.get().getDataSource());
    }
}
