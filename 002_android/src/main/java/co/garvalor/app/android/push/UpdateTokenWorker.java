/*
 * Keeps the device's push token current in the background. A periodic job runs every seven days,
 * and when a fetch fails, a single one-off retry is queued a day later. Each run asks TokenUtils
 * for a fresh token. On success it hands the token to GarvalorHelper and clears the persisted
 * retry flag. That flag, kept in shared preferences, links runs together, so a chain of failures
 * gets at most one retry before it waits for the next periodic run.
 */
package co.garvalor.app.android.push;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.utils.TokenUtils;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.TimeUnit;

public class UpdateTokenWorker extends ListenableWorker {

    public UpdateTokenWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Re-runs this same worker once, after 24 hours, on a connected network. REPLACE drops any
     * pending retry, so the delay restarts instead of two retries stacking up.
     */
    private void scheduleRetryWork(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest retryRequest =
                new OneTimeWorkRequest.Builder(UpdateTokenWorker.class)
                        .setConstraints(constraints)
                        .setInitialDelay(24, TimeUnit.HOURS)
                        .build();

        WorkManager.getInstance(context).enqueueUniqueWork(
                "FCMTokenRetryWork",
                ExistingWorkPolicy.REPLACE,
                retryRequest);
    }

    /**
     * KEEP leaves an already-enqueued periodic job untouched, so calling this on every start does
     * not reset the seven-day schedule. The initial delay pushes the first run a full period out.
     */
    public static void enqueuePeriodicRequest(@NonNull Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest updateTokenRequest =
                new PeriodicWorkRequest.Builder(UpdateTokenWorker.class, 7, TimeUnit.DAYS)
                        .setConstraints(constraints)
                        .setInitialDelay(7, TimeUnit.DAYS)
                        .build();

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "FCMTokenUpdateWork",
                ExistingPeriodicWorkPolicy.KEEP,
                updateTokenRequest);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The fetch reports back through a callback that may run on another thread, so the future
        // is returned at once and completed from inside that callback.
        final SettableFuture<Result> future = SettableFuture.create();

        TokenUtils.fetchToken(getApplicationContext(),
                token -> {
                    if (token != null && !TextUtils.isEmpty(token)) {
                        LemLog.debug("UpdateTokenWorker", "Token fetch and store successful.");
                        GarvalorHelper.getInstance(getApplicationContext()).setToken(token,true);
                        TokenUtils.resetRetryScheduled(getApplicationContext());
                        future.set(Result.success());
                    } else {
                        LemLog.debug("UpdateTokenWorker", "Token fetch failed.");
                        // Trace of a failing chain: the first failure finds the flag false, queues
                        // the retry and sets the flag. If the retry also fails, the flag is true,
                        // so it is cleared without queuing another retry. The next failure then
                        // starts the cycle over.
                        if (!TokenUtils.isRetryScheduled(getApplicationContext())) {
                            LemLog.debug("UpdateTokenWorker", "Scheduling a retry after one day.");
                            scheduleRetryWork(getApplicationContext());
                            TokenUtils.setRetryScheduled(getApplicationContext(), true);
                        } else {
                            TokenUtils.resetRetryScheduled(getApplicationContext());
                        }
                        future.set(Result.failure());
                    }
                }, true);

        return future;
    }
}
