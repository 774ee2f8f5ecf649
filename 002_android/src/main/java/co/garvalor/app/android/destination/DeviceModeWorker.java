/*
 * A WorkManager worker that refreshes destination configuration. schedulePeriodicWork enqueues it
 * to run every 30 minutes while the device has a network connection, and each run asks the
 * DeviceModeManager singleton to fetch config, reporting success or a retry.
 */
package co.garvalor.app.android.destination;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class DeviceModeWorker extends Worker{
    private final Context context;

    public DeviceModeWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
        this.context = context;
    }

    static synchronized void schedulePeriodicWork(@NonNull Context context) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(DeviceModeWorker.class, 30, TimeUnit.MINUTES).setConstraints(constraints).build();
        // The unique name with REPLACE means each initializeDeviceMode call replaces any run
        // already scheduled instead of adding a second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("deviceModeWorker", ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    @NonNull
    @WorkerThread
    @Override
    public Result doWork() {
        if (DeviceModeManager.getInstance(this.context).fetchDestinationConfig()) {
            return Result.success();
        } else {
            // Retry lets WorkManager run the attempt again with backoff, for example after an
            // empty write key or an unparseable response.
            return Result.retry();
        }
    }
}
