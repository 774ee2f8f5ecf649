package co.garvalor.app.android.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.analytics.GarvalorAppAnalytics;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Plays the parts of the app process that embeds the SDK: a fresh process per test (the SDK's
 * singletons forgotten), the manifest meta-data, and WorkManager's start-up.
 */
public final class TestHost {

    private static final String SDK = "co.garvalor.app.android.";
    private static final String[] SINGLETONS = {
            "GarvalorHelper", "ConfigManager", "Utils", "push.PushHandler",
            "encryption.EncryptionHandler", "AnalyzeCaching", "ImageUtil", "AppController",
            "ConnectionManager", "bp.BPHelper", "destination.DeviceModeManager",
            "notificationcenter.NotificationCenterManager", "analytics.AppEventTracker",
            "analytics.GarvalorAppAnalytics", "analytics.SessionTracker", "inapp.Popup",
    };

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Forgets the SDK's process-wide state, as a new process would start without it. */
    public static void resetSdk() throws Exception {
        // The previous test's pool tasks (a config reload, an event post) end first, so that none
        // reaches this test's SDK or server.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await("the previous test's background tasks", 20000, () -> pool.getActiveCount() == 0);
        Object helper = staticField(GarvalorHelper.class, "instance").get(null);
        if (helper != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver((LifecycleObserver) helper);
        }
        // App analytics: its process lifecycle observer and the crash handler it installed.
        Object analytics = staticField(GarvalorAppAnalytics.class, "instance").get(null);
        if (analytics != null) {
            ProcessLifecycleOwner.get().getLifecycle().removeObserver(
                    (LifecycleObserver) instanceField(analytics, "lifecycleObserver"));
        }
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        if (handler != null && handler.getClass().getName().equals(SDK + "analytics.CrashHandler")) {
            Thread.setDefaultUncaughtExceptionHandler(
                    (Thread.UncaughtExceptionHandler) instanceField(handler, "defaultHandler"));
        }
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName(SDK + name);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (!field.getType().isPrimitive()) {
                    field.set(null, null);
                }
            }
        }
        // The two flags and the cache marker whose initial values are not the defaults.
        staticField(ConfigManager.class, "notificationEnabled").setBoolean(null, true);
        staticField(ConfigManager.class, "analyticsEnabled").setBoolean(null, true);
        staticField(Utils.class, "appVersionCode").setInt(null, -1);
    }

    /** The app's manifest meta-data, as the merged manifest would carry it. */
    public static void setMetaData(Bundle metaData) {
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Firebase as the app's start-up initialises it, with the options its google-services.json gives. */
    public static void initFirebase() {
        for (FirebaseApp old : FirebaseApp.getApps(app())) {
            old.delete();
        }
        FirebaseApp.initializeApp(app(), new FirebaseOptions.Builder()
                .setApplicationId("1:1234567890:android:0123456789abcdef")
                .setApiKey("AIzaSyA-host-app-key-0123456789abcdefgh")
                .setProjectId("garvalor-host")
                .setGcmSenderId("1234567890")
                .build());
    }

    /** WorkManager as an app's start-up initialises it (Robolectric leaves the process name unset). */
    public static void initWorkManager() {
        Configuration configuration = new Configuration.Builder()
                .setDefaultProcessName(app().getPackageName()).build();
        // A new instance for this test's Application: initialize() would hand back the first one.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app(), configuration));
    }

    /** The device is online: WorkManager's network constraint wants a validated network. */
    public static void setNetworkValidated() {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Waits, running the main looper, until the condition holds; fails after timeoutMillis. */
    public static void await(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The meta an event carries, URL-encoded JSON. */
    public static JSONObject meta(JSONObject event) throws Exception {
        return new JSONObject(URLDecoder.decode(event.getString("meta"), StandardCharsets.UTF_8));
    }

    /** Waits until the SDK's configuration has loaded. */
    public static void awaitConfig() throws InterruptedException {
        await("configuration", 10000, () -> ConfigManager.getInstance(app()).isInitialized());
    }

    private static Object instanceField(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
