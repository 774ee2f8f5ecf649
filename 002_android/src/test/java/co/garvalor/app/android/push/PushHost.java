package co.garvalor.app.android.push;

import android.app.Notification;
import android.os.Bundle;

import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The app that embeds the SDK with push on, as the push tests share it: its manifest meta-data,
 * Firebase, the SDK started from it, and the events the SDK posts to the local server.
 */
final class PushHost implements AutoCloseable {
    static final int ICON = android.R.drawable.ic_dialog_info;
    static final String DEEPLINK = "garvalor-host://offer/7";
    /** A link button, an ack button and a close button, as the payload's "button" carries them. */
    static final String BUTTONS = "[{\"text\":\"Shop\",\"lp\":\"garvalor-host://nowhere\"},"
            + "{\"text\":\"Got it\",\"lp\":\"" + DEEPLINK + "\",\"ack\":{\"title\":\"Thanks\",\"msg\":\"Noted\"}},"
            + "{\"text\":\"Close\",\"lp_type\":\"close\",\"ack\":{}}]";

    final LocalServer server = new LocalServer();
    final GarvalorHelper helper;
    private final List<LocalServer.Request> passed = new ArrayList<>();

    PushHost() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        Bundle metaData = new Bundle();
        metaData.putString("Garvalor.WRITE_KEY", "wk-push");
        metaData.putString("Garvalor.SERVER_URL", server.url());
        metaData.putBoolean("Garvalor.ENABLE_PUSH", true);
        metaData.putInt("Garvalor.NOTIFICATION_ICON", ICON);
        metaData.putInt("Garvalor.NOTIFICATION_ICON_SMALL", ICON);
        metaData.putString("Garvalor.APP_GCM_SERVICE", HostMessagingService.class.getName());
        TestHost.setMetaData(metaData);
        TestHost.initFirebase();
        helper = GarvalorHelper.getInstance(TestHost.app());
        helper.init(TestHost.app());
        TestHost.awaitConfig();
    }

    /** An FCM data message with the given keys and values. */
    static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    static String text(Notification notification, String key) {
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    /** The next JSON posted to path whose field has value; posts passed over stay for later calls. */
    JSONObject take(String path, String field, String value) throws InterruptedException {
        for (Iterator<LocalServer.Request> it = passed.iterator(); it.hasNext(); ) {
            JSONObject body = match(it.next(), path, field, value);
            if (body != null) {
                it.remove();
                return body;
            }
        }
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            LocalServer.Request request = server.take("/", Math.max(1, end - System.currentTimeMillis()));
            JSONObject body = match(request, path, field, value);
            if (body != null) {
                return body;
            }
            passed.add(request);
        }
    }

    /** Every event_type posted to path within quietMillis, taken or not. */
    List<String> eventTypes(String path, long quietMillis) throws InterruptedException {
        passed.addAll(server.drain(quietMillis));
        List<String> types = new ArrayList<>();
        for (LocalServer.Request request : passed) {
            JSONObject body = match(request, path, "event_source", "appSdk");
            if (body != null) {
                types.add(body.optString("event_type"));
            }
        }
        return types;
    }

    private static JSONObject match(LocalServer.Request request, String path, String field, String value) {
        try {
            JSONObject body = new JSONObject(request.body);
            return request.path.startsWith(path) && value.equals(body.optString(field)) ? body : null;
        } catch (Exception notJson) {
            return null;
        }
    }

    /** Stops the server and Firebase, which would otherwise outlive the test in the sandbox. */
    @Override
    public void close() {
        server.close();
        for (FirebaseApp app : FirebaseApp.getApps(TestHost.app())) {
            app.delete();
        }
    }
}
