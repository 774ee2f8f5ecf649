/*
 * Robolectric tests of the automatic app events: installed, updated, opened, session started and
 * concluded, backgrounded and crashed. setUp marks the network validated, puts the process
 * lifecycle in the background and writes meta-data without ENABLE_ANALYTICS, under which these
 * events are sent. Tests drive ProcessLifecycleOwner through process and move time with
 * ShadowLooper.idleMainLooper so delayed work such as the session start and the WorkManager
 * session end runs. event waits for each post while the main looper keeps running, and
 * postedWithin checks that nothing was posted during a window.
 */
package co.garvalor.app.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.testsupport.LocalServer;
import co.garvalor.app.android.testsupport.TestHost;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * App analytics. The SDK's session clock and WorkManager's delays follow the device clock, which the
 * test moves on: their packages are instrumented so that System.currentTimeMillis is that clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"co.garvalor.app.android.analytics", "androidx.work"})
public class AppAnalyticsTest {

    // Path every app event in these tests is posted to.
    private static final String ANALYZE = "/analyze/analyze.php";

    private LocalServer server;
    private GarvalorHelper helper;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSdk();
        TestHost.initWorkManager();
        server = new LocalServer();
        // Starts SystemClock's time at the real wall clock; the instrumented packages read this
        // clock, and idleMainLooper moves it forward.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TestHost.setNetworkValidated();
        // The process has been created and is in the background.
        Lifecycle.State state = ProcessLifecycleOwner.get().getLifecycle().getCurrentState();
        process(state == Lifecycle.State.INITIALIZED ? Lifecycle.Event.ON_CREATE : Lifecycle.Event.ON_STOP);
        Bundle metaData = new Bundle();
        metaData.putString("Garvalor.WRITE_KEY", "wk-app");
        metaData.putString("Garvalor.SERVER_URL", server.url());
        TestHost.setMetaData(metaData);
        helper = GarvalorHelper.getInstance(TestHost.app());
    }

    @After
    public void tearDown() {
        server.close();
    }

    // The cast works because ProcessLifecycleOwner's lifecycle is a LifecycleRegistry, letting
    // events be fed in as when the app's first activity starts or its last stops.
    private static void process(Lifecycle.Event event) {
        ((LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle()).handleLifecycleEvent(event);
    }

    /** The next event posted (the main looper running meanwhile), which must be the one named. */
    private JSONObject event(String name) throws Exception {
        // A one-slot array lets the lambda hand the request out. take throws when nothing arrives
        // within 50 ms, so each await attempt returns true with a request or false, and await
        // tries again.
        LocalServer.Request[] posted = new LocalServer.Request[1];
        TestHost.await(name, 10000, () -> {
            try {
                posted[0] = server.take(ANALYZE, 50);
                return true;
            } catch (AssertionError | InterruptedException e) {
                return false;
            }
        });
        JSONObject event = posted[0].json();
        assertEquals(name, event.getString("event"));
        assertEquals("wk-app", event.getString("writeKey"));
        return event.getJSONObject("properties");
    }

    /** Runs the main looper for a while; returns what was posted meanwhile. */
    private List<LocalServer.Request> postedWithin(long millis) throws Exception {
        // Idles the main looper every 20 ms for the given span so scheduled work can post, then
        // drain(0) returns what arrived without waiting further.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return server.drain(0);
    }

    @Test
    public void processLifecycleGivesInstalledOpenedSessionsAndBackgrounded() throws Exception {
        helper.init(TestHost.app());
        TestHost.awaitConfig();
        // init reports Application Installed with version 1.2 and build 3, the values later used
        // as the current build in the update test.
        JSONObject installed = event("Application Installed");
        assertEquals("1.2", installed.getString("version"));
        assertEquals("3", installed.getString("build"));

        process(Lifecycle.Event.ON_START);
        assertEquals("false", event("Application Opened").getString("from_background"));
        // Ten seconds of looper time let the delayed Session Started event go out after Opened.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        event("Application Session Started");

        process(Lifecycle.Event.ON_STOP);
        event("Application Backgrounded");
        // the session end, 20 minutes on, once WorkManager has scheduled it
        TestHost.await("session end scheduled", 10000, () -> shadowOf(Looper.getMainLooper())
                .getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 60000);
        ShadowLooper.idleMainLooper(21, TimeUnit.MINUTES);
        JSONObject concluded = event("Application Session Concluded");
        assertEquals("10", concluded.getString("length"));
        assertTrue(Long.parseLong(concluded.getString("sessionId")) > 0);
        // the concluded event starts no session; the next opening does
        assertFalse(SessionTracker.getInstance(TestHost.app()).isSessionActive());

        // Returning after the concluded session reports from_background true and starts a new
        // session.
        process(Lifecycle.Event.ON_START);
        assertEquals("true", event("Application Opened").getString("from_background"));
        assertTrue(SessionTracker.getInstance(TestHost.app()).isSessionActive());
    }

    @Test
    public void anActivityPausedAndResumedUnderADialogStillLetsTheAppGoToTheBackground() throws Exception {
        helper.init(TestHost.app());
        TestHost.awaitConfig();
        event("Application Installed");

        // A real activity drives the events here: the pause and resume, as under a dialog, must
        // not count as backgrounding, while the final pause and stop must still give Backgrounded.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals("false", event("Application Opened").getString("from_background"));
        activity.pause().resume();
        activity.pause().stop();
        event("Application Backgrounded");
    }

    @Test
    public void aNewBuildIsAnUpdateTheSameBuildNothingAndAnalyticsOffNothingAtAll() throws Exception {
        // Stored build 2 and version 1.1 differ from the current build 3, so init reports an
        // update carrying both old and new values.
        Utils.getInstance(TestHost.app()).setStringInSharedPrefs("appBuild", "2");
        Utils.getInstance(TestHost.app()).setStringInSharedPrefs("appVersion", "1.1");
        helper.init(TestHost.app());
        TestHost.awaitConfig();
        JSONObject updated = event("Application Updated");
        assertEquals("2", updated.getString("previous_build"));
        assertEquals("1.1", updated.getString("previous_version"));
        assertEquals("3", updated.getString("build"));

        // After the reset, build 3 is now the stored build, so a second init posts nothing within
        // 800 ms.
        TestHost.resetSdk();
        GarvalorHelper.getInstance(TestHost.app()).init(TestHost.app());
        TestHost.awaitConfig();
        assertTrue(postedWithin(800).isEmpty());

        // With the stored build removed and the last argument false, as the test name says
        // analytics off, neither the install event nor the start and stop of the process post
        // anything.
        TestHost.resetSdk();
        Utils.getInstance(TestHost.app()).removeSharedPreferences("appBuild");
        GarvalorHelper.getInstance(TestHost.app())
                .init(TestHost.app(), "wk-app", server.url(), null, false, false, false);
        TestHost.awaitConfig();
        assertTrue(postedWithin(800).isEmpty());
        process(Lifecycle.Event.ON_START);
        process(Lifecycle.Event.ON_STOP);
        assertTrue(postedWithin(800).isEmpty());
    }

    @Test
    public void anUncaughtExceptionIsReportedByTheWorkerAndTheLogCleared() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // The handler installed here records what reaches it; assertSame then checks that the
        // crash still reaches the handler that was the default before init, unchanged. It is
        // restored in finally after an SDK reset.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e)); // the platform's
        try {
            helper.init(TestHost.app());
            TestHost.awaitConfig();
            event("Application Installed");

            RuntimeException crash = new IllegalStateException("boom");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            thread.start();
            thread.join();
            assertSame(crash, handedOn.get());
            // The stored crash log goes to null once it has been handled, and the crash is then
            // posted as Application Crashed whose report starts with the exception's toString.
            TestHost.await("crash log cleared", 10000,
                    () -> CrashLogStore.getInstance().getLog(TestHost.app()) == null);
            String report = event("Application Crashed").getString("crash_report");
            assertTrue(report, report.startsWith("java.lang.IllegalStateException: boom"));

            // A crash reported by the app sends its text unchanged as crash_report.
            helper.trackAppCrashedEvent("reported by the app");
            assertEquals("reported by the app", event("Application Crashed").getString("crash_report"));
        } finally {
            TestHost.resetSdk();
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
