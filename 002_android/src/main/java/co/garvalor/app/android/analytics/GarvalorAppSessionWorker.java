/*
 * Ends an idle session in the background. GarvalorAppAnalytics schedules this job 20 minutes after
 * the app goes to background and cancels it when the app returns, both through the one unique work
 * name. When the job runs with a network connection, doWork checks SessionTracker. If there is a
 * previous session id above zero and the session has expired, it ends the session and reports its
 * length, id and last-event value.
 */
package co.garvalor.app.android.analytics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class GarvalorAppSessionWorker extends Worker {

	static synchronized void scheduleSessionEnd(@NonNull Context context, long initialDelay, @NonNull TimeUnit timeUnit) {

		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(GarvalorAppSessionWorker.class)
				.setInitialDelay(initialDelay, timeUnit)
				.setConstraints(constraints)
				.build();

		WorkManager.getInstance(context).enqueueUniqueWork("appSessionWorker", ExistingWorkPolicy.REPLACE, workRequest);
	}

	static synchronized void cancelSessionEnd(@NonNull Context context) {

		WorkManager.getInstance(context).cancelUniqueWork("appSessionWorker");
	}

	private Context context;

	public GarvalorAppSessionWorker(@NonNull Context context, @NonNull final WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
	}

	@NonNull
	@Override
	public Result doWork() {

		final boolean isSessionExpired = SessionTracker.getInstance(context).isSessionExpired();
		final int previousSession = SessionTracker.getInstance(context).lastSessionId;

		// The length and last-event values are captured before endSession runs and reported after
		// it, so the event carries the values the session had while it was active.
		if (previousSession > 0 && isSessionExpired) {
			// Trigger 'app session concluded' event with previous session id and session details.
			final String sessionLastEventSent = String.valueOf(SessionTracker.getInstance(context).lastEventSent);
			final int sessionLength = SessionTracker.getInstance(context).sessionLength;

			SessionTracker.getInstance(context).endSession();
			AppEventTracker.getInstance(context)
					.trackSessionConcluded(String.valueOf(sessionLength), String.valueOf(previousSession), sessionLastEventSent);
		}

		return Result.success();
	}
}
