/*
 * Every hour while the device is connected, fetches pending notification payloads from the server,
 * sending the advertising id and push token. Each still-valid payload is handed to PushWorker for
 * display. A 5xx response is retried for up to five runs, and any other non-2xx response fails the
 * run. Each entry's meta data decides its fate: a false retry flag skips it, and it is queued only
 * if it has a timestamp and its age in seconds is below its ttl. Queued entries get max_retries 1,
 * so PushWorker tries each of them once.
 */
package co.garvalor.app.android.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.LemConstants;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeriodicPushWorker extends Worker {
    private Context context;
    public PeriodicPushWorker(@NonNull Context context,
                       @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;


    }
    public static void enqueueRequest(@NonNull Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        PeriodicWorkRequest notifReq =
                new PeriodicWorkRequest.Builder(PeriodicPushWorker.class,1, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                        .setInitialDelay(1, TimeUnit.HOURS)
                        .build();


        // KEEP keeps an existing schedule under this unique name instead of replacing it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("UniquePeriodicWorkName1", ExistingPeriodicWorkPolicy.KEEP, notifReq);
    }


    @NonNull
    @Override
    public Result doWork() {

        String url = ConfigManager.getInstance(context).getNotificationPayloadFetchURL();
        ConnectionManager cm = ConnectionManager.getInstance();

        JSONObject body = new JSONObject();
        try {
            body.put("adv_id", Utils.getInstance(context).getAdvertisingId());
            body.put("gcmToken", ConfigManager.getInstance(context).getGcmToken());
            // retValue[0] holds the response body and retValue[1] a status class compared against
            // "5xx" and "2xx".
            String retValue[] = cm.getDataFromServerPost(url, body);
            if (retValue[1].equals("5xx")) {
                // Run counts start at 0, so runs 0 to 3 retry and run 4 fails: five runs in all.
                if (getRunAttemptCount() >= 5 - 1) //return failure if 5 retries are exhausted
                    return Result.failure();
                return Result.retry();
            }
            else if (!retValue[1].equals("2xx"))
                return Result.failure();

            // The body must be a JSON array of objects whose "data" field is a JSON string that
            // itself carries a meta JSON string.
            JSONArray notifList = new JSONArray(retValue[0]);
            for (int i = 0; i < notifList.length(); i++) {
                // Each entry starts from the defaults; its own "retry" and ttl apply to it alone.
                long ttl = LemConstants.DEFAULT_TTL;
                boolean canRetry = true;
                JSONObject langNotifDict = notifList.getJSONObject(i);
                JSONObject notifData = new JSONObject(langNotifDict.getString("data")); //data
                JSONObject metaJSON = new JSONObject(notifData.getString(LemConstants.META));
                if (metaJSON.has("retry")) //check if retry flag is present
                    canRetry = metaJSON.getBoolean("retry");
                if (metaJSON.has(LemConstants.TTL))
                    ttl = metaJSON.getLong(LemConstants.TTL);

                //Retry not allowed by the notification
                if (!canRetry)
                    continue;
                // Entries without a timestamp are never queued.
                if (metaJSON.has(LemConstants.TIMESTAMP)) {
                    long notTime = metaJSON.getLong(LemConstants.TIMESTAMP);
                    //Check if current time is more than the expiration time, if so, drop the notification
                    long tDiff = (DateTime.now().getMillis() / 1000) - (notTime / 1000);

                    // For example, ttl 86400 with tDiff 3600 queues the entry, and tDiff 90000
                    // drops it.
                    if (ttl > tDiff) {
                        notifData.put("max_retries", 1);
                        PushWorker.enqueueRequest(context, notifData);
                    } else {
                        LemLog.debug("TTL expired for the notification with mid:" + metaJSON.getString(LemConstants.MESSAGE_ID));
                    }
                }
            }
            return Result.success();
        } catch (JSONException e) {
            LemLog.error("Exception while parsing Notification Payload " + e);
        }

        // Reached only when a JSONException is thrown; entries queued before the exception stay
        // queued.
        return Result.failure();
    }
}
