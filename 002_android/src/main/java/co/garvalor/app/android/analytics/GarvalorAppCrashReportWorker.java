/*
 * Sends the stored crash log once the device has a network connection. enqueueReport queues a
 * one-time job under a single unique name with REPLACE, so several crashes or launches before it
 * runs leave only one pending job. doWork reads the log from CrashLogStore, tracks it as a crash
 * event and then clears the store, which deletes the file.
 */
package co.garvalor.app.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class GarvalorAppCrashReportWorker extends Worker {

	private Context context;

	static synchronized void enqueueReport(@NonNull Context context) {

		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();

		OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(GarvalorAppCrashReportWorker.class)
				.setConstraints(constraints)
				.build();

		WorkManager.getInstance(context).enqueueUniqueWork("appCrashReportWorker", ExistingWorkPolicy.REPLACE, workRequest);
	}

	public GarvalorAppCrashReportWorker(@NonNull Context context, @NonNull final WorkerParameters workerParams) {
		super(context, workerParams);
		this.context = context;
	}

	@NonNull
	@Override
	public Result doWork() {

		String log = CrashLogStore.getInstance().getLog(context);
		// An empty or missing log ends the work as a success without tracking anything.
		if (!TextUtils.isEmpty(log)) {
			AppEventTracker.getInstance(context).trackCrashed(log);
			// Reset crash log once it has been tracked.
			CrashLogStore.getInstance().setLog(context, null);
		}

		return Result.success();
	}
}
