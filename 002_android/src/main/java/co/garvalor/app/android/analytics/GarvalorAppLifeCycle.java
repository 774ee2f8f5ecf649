package co.garvalor.app.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counts started screens from either the process lifecycle or activity callbacks. Foreground fires
 * only on 0 to 1, and background only on 1 to 0.
 */
class GarvalorAppLifeCycle implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver {

	private AtomicInteger startCount;

	interface LifecycleCallback {
		void onAppCreated();
		void onAppBackground();
		void onAppForeground(boolean resumed);
	}

	private LifecycleCallback callback;
	private AtomicBoolean created; // used as a creation gate
	private AtomicBoolean fromBackground;

	public GarvalorAppLifeCycle(@NonNull final LifecycleCallback callBack) {

		callback = callBack;
		created = new AtomicBoolean(false);
		// A stop that comes before the first create drops the count from 1 to 0 and reports
		// background.
		startCount = new AtomicInteger(1);  // reset to zero on the first onCreate
		fromBackground = new AtomicBoolean(false);
	}

	@Override
	public void onStop(@NonNull final LifecycleOwner owner) {
		if (startCount.decrementAndGet() == 0) {
			// app has come to background
			callback.onAppBackground();
		}
	}

	@Override
	public void onStart(@NonNull final LifecycleOwner owner) {
		if (startCount.incrementAndGet() == 1) {
			// only start out if we transitioned from zero as there may be nested activities
			// being started for same Application

			if (fromBackground.get()) {
				// fromBackground is true only between the first create and the first start. So the
				// first foreground reports resumed=false and every later one reports resumed=true.
				callback.onAppForeground(!fromBackground.getAndSet(false));
			} else {
				callback.onAppForeground(!fromBackground.get());
			}
		}
	}

	@Override
	public void onCreate(@NonNull final LifecycleOwner owner) {

		// Only the first create in the process resets the count and reports creation.
		if (!created.getAndSet(true)) { // want to yield true on !created
			startCount.set(0);  // reset to zero on first creation
			fromBackground.set(true);
			callback.onAppCreated();
		}
	}

	@Override
	public void onResume(@NonNull final LifecycleOwner owner) {

		// nothing
	}

	@Override
	public void onPause(@NonNull final LifecycleOwner owner) {

		// nothing
	}

	@Override
	public void onDestroy(@NonNull final LifecycleOwner owner) {

		// nothing
	}

	/**
	 * Owner passed when activity callbacks are forwarded to the process-level handlers; those
	 * handlers never read it.
	 */
	private static LifecycleOwner dummyOwner = new LifecycleOwner() {

		Lifecycle lifecycle = new Lifecycle() {
			@Override
			public void addObserver(@NonNull final LifecycleObserver observer) {	}
			@Override
			public void removeObserver(@NonNull final LifecycleObserver observer) {	}
			@NonNull
			@Override
			public State getCurrentState() {
				return State.DESTROYED;
			}
		};
		@NonNull
		@Override
		public Lifecycle getLifecycle() {
			return lifecycle;
		}
	};

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		onCreate(dummyOwner);
	}

	@Override
	public void onActivityStarted(Activity activity) {

		// An activity start counts as a start here, matched by its stop.
		onStart(dummyOwner);
	}

	@Override
	public void onActivityResumed(Activity activity) {

		// nothing
	}

	@Override
	public void onActivityPaused(Activity activity) {

		onPause(dummyOwner);
	}

	@Override
	public void onActivityStopped(Activity activity) {

		onStop(dummyOwner);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

		// nothing
	}

	@Override
	public void onActivityDestroyed(Activity activity) {

		onDestroy(dummyOwner);
	}
}
