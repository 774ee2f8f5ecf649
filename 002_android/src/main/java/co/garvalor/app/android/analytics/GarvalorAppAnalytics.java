/*
 * Tracks app installs, updates, opens and sessions by reacting to process lifecycle events.
 * startup stores the Application, registers one GarvalorAppLifeCycle both as activity callbacks
 * and as an observer of the process lifecycle, and installs CrashHandler; shutdown removes both
 * registrations. The callback object sends each event on to AppEventTracker and SessionTracker.
 * Going to background stops the 10-second timer and schedules a session-end worker 20 minutes
 * ahead, while coming to foreground cancels that worker and restarts the timer. The started and
 * stopped flags make a second startup without a shutdown, or a second shutdown without a startup,
 * return at once.
 */
package co.garvalor.app.android.analytics;

import android.app.Application;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

import java.util.concurrent.TimeUnit;

/**
 * Garvalor App Analytics is the main entry point for the Garvalor App to track app usage analytics.
 */
public class GarvalorAppAnalytics {

	// Singleton
	private static GarvalorAppAnalytics instance;

	/**
	 * The instance is built from the first context passed in; later calls ignore their argument.
	 */
	public static synchronized GarvalorAppAnalytics getInstance(Context context) {

		if (instance == null) {
			instance = new GarvalorAppAnalytics(context);
		}

		return instance;
	}

	// Core
	private Context context;
	private Application application;
	private GarvalorAppLifeCycle lifecycleObserver;
	private Lifecycle lifecycle;

	// Internal
	private volatile boolean started;
	private volatile boolean stopped;
	private int sessionTimestamp;

	private final GarvalorAppLifeCycle.LifecycleCallback callback = new GarvalorAppLifeCycle.LifecycleCallback() {

		@Override
		public void onAppCreated() {

			// The build and version saved on the previous run decide which event is sent. An empty
			// saved build means a first install, a different build means an update, and the same
			// build sends nothing. For example, a saved build of 41 with a current code of 42
			// sends trackUpdated with both pairs. A version code of 0 or -1 counts as an empty
			// build.
			String prevBuild = Utils.getInstance(context).getStringFromSharedPrefs("appBuild");
			String prevVersion = Utils.getInstance(context).getStringFromSharedPrefs("appVersion");
			String currBuild = "";
			int code = Utils.getInstance(context).getAppVersionCode();
			if (code != -1 && code != 0) {
				currBuild = String.valueOf(code);
			}

			String currVersion = Utils.getInstance(context).getAppVersion();
			if (TextUtils.isEmpty(prevBuild)) {
				AppEventTracker.getInstance(context).trackInstalled(currVersion, currBuild);
			} else if (!currBuild.equalsIgnoreCase(prevBuild)) {
				AppEventTracker.getInstance(context).trackUpdated(prevVersion, prevBuild, currVersion, currBuild);
			}

			Utils.getInstance(context).setStringInSharedPrefs("appBuild", currBuild);
			Utils.getInstance(context).setStringInSharedPrefs("appVersion", currVersion);

			if (!SessionTracker.getInstance(context).isSessionActive()) {
				SessionTracker.getInstance(context).startSession();
			}

			// Enqueuing the crash worker on every app creation sends any log that an earlier crash
			// left in CrashLogStore.
			GarvalorAppCrashReportWorker.enqueueReport(context);
		}

		@Override
		public void onAppBackground() {
			AppEventTracker.getInstance(context).trackBackgrounded(null);
			SessionTracker.getInstance(context).markAppSeen();
			cancelInactivityTimer();
			scheduleSessionWorker();
		}

		@Override
		public void onAppForeground(boolean resumed) {

			trackSessionStart(resumed);
			SessionTracker.getInstance(context).restartSessionIfExpired();
			cancelSessionWorker();
			startInactivityTimer();
		}
	};

	// Fires once 10 seconds have passed in the foreground since the timer was started.
	private final CountDownTimer inactivityTimer = new CountDownTimer(10000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// ignored tick
		}

		@Override
		public void onFinish() {

			// Elapsed seconds are measured from the time startInactivityTimer saved. With a start
			// at 100 s and a finish at 110 s the difference is 10, so trackSessionStarted is sent.
			if (SessionTracker.nowSeconds() - sessionTimestamp >= 10) {
				AppEventTracker.getInstance(context).trackSessionStarted();
			}
		}
	};

	private GarvalorAppAnalytics(Context context) {

		if (context == null) {
			LemLog.error("context passed is null");
			return;
		}

		this.context = context;
		lifecycleObserver = new GarvalorAppLifeCycle(callback);
		lifecycle = ProcessLifecycleOwner.get().getLifecycle();
	}

	/**
	 * No public interface to this. Lifecycle callbacks are handled
	 * automatically by this component itself.
	 */
	private synchronized void registerCallbacks() {

		if (started) {
			// already started.
			return;
		}

		// Activity callbacks are registered only when startup supplied an Application; the process
		// lifecycle observer is added either way.
		if (application != null) {
			application.registerActivityLifecycleCallbacks(lifecycleObserver);
		}

		lifecycle.addObserver(lifecycleObserver);
		// install checks the current default handler, so starting again after a shutdown does not
		// stack another CrashHandler.
		CrashHandler.install(context);
		started = true;
		stopped = false;
	}

	private void trackSessionStart(boolean resumed) {

		String build = "";
		int code = Utils.getInstance(context).getAppVersionCode();
		if (code != -1 && code != 0) {
			build = String.valueOf(code);
		}

		AppEventTracker.getInstance(context).trackOpened(resumed, Utils.getInstance(context).getAppVersion(), build);
	}

	private void startInactivityTimer() {

		cancelInactivityTimer();
		// Cancelling first stops any running countdown, so each return to the foreground restarts
		// the full 10 seconds.
		sessionTimestamp = SessionTracker.nowSeconds();
		inactivityTimer.start();
	}
	private void cancelInactivityTimer() {

		sessionTimestamp = 0;
		inactivityTimer.cancel();
	}

	private void scheduleSessionWorker() {

		// The worker is enqueued under its unique name with REPLACE, so each trip to the
		// background moves the session end to 20 minutes after the latest one.
		GarvalorAppSessionWorker.scheduleSessionEnd(context, 20, TimeUnit.MINUTES);
	}

	private void cancelSessionWorker() {

		GarvalorAppSessionWorker.cancelSessionEnd(context);
	}

	/**
	 * Starts the app lifecycle tracking service for the Garvalor App. This would internally
	 * register {@link android.app.Application.ActivityLifecycleCallbacks} to track
	 * activity lifecycle.
	 *
	 * @param application the {@link Application} object of the app
	 */
	public synchronized void startup(@NonNull Application application) {

		if (started) {
			// already started.
			return;
		}

		this.application = application;
		registerCallbacks();
	}

	/**
	 * Shuts down the App Lifecycle tracking service.
	 */
	public synchronized void shutdown() {

		if (stopped) {
			// already stopped.
			return;
		}

		if (application != null) {
			application.unregisterActivityLifecycleCallbacks(lifecycleObserver);
		}

		lifecycle.removeObserver(lifecycleObserver);
		stopped = true;
		started = false;
	}

	/**
	 * Tracks an app crash event with the given crash report.
	 */
	public void trackAppCrashedEvent(String crashReport) {

		AppEventTracker.getInstance(context).trackCrashed(crashReport);
	}
}
