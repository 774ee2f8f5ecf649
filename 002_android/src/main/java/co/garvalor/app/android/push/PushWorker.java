package co.garvalor.app.android.push;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import co.garvalor.app.android.LemConstants;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PushWorker extends Worker {
    private Context context;
    private int retryCount = 0;


    public PushWorker(@NonNull Context context,
                               @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;


    }
    /**
     * Queues one notification payload. The random unique name keeps each payload in its own chain.
     * Without "max_retries", doWork allows 30 attempts.
     */
    public static void enqueueRequest(@NonNull Context context, @NonNull JSONObject data) {
        //put data in InputData
        Data.Builder notifData = new Data.Builder().
                putString("data", data.toString());

        LemLog.debug(data.toString());
        if (data.has("max_retries")){
            notifData.putInt("max_retries", data.optInt("max_retries", 30));
        }
        Data dataBuilt = notifData.build();
        Constraints constraints= new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest pushWorkRequest =
                new OneTimeWorkRequest.Builder(PushWorker.class)
                        .setInputData(dataBuilt)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
                        .build();

        WorkManager.getInstance(context).enqueueUniqueWork(UUID.randomUUID().toString(), ExistingWorkPolicy.APPEND, pushWorkRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        //get inputData
        Data data = getInputData();
        int MAX_RETRY = data.getInt("max_retries", 30);
        //parse JSON data
        String messageId = "";
        long ttl = LemConstants.DEFAULT_TTL;
        long notTime = DateTime.now().getMillis();
        long tDiff = 0;
        JSONObject notifData = null;
        try {
            notifData = new JSONObject(data.getString("data")); //data
            JSONObject metaJSON = new JSONObject(notifData.getString( LemConstants.META)); //meta
            if (metaJSON.has(LemConstants.TTL)) { //ttl is optional
                ttl = metaJSON.getLong(LemConstants.TTL);
            }
            if (metaJSON.has(LemConstants.TIMESTAMP)) { //timestamp is optional
                notTime = metaJSON.getLong(LemConstants.TIMESTAMP);
            }

            // The age is computed before the mid is read, so a payload without a mid still ages.
            // Whole seconds are compared: timestamp 7,500 ms and now 10,200 ms give 10 - 7 = 3
            // seconds.
            //seconds elapsed since the notification was created
            tDiff = (DateTime.now().getMillis() / 1000) - (notTime / 1000);
            messageId = metaJSON.getString(LemConstants.MESSAGE_ID); //message_id
        } catch (JSONException e) {
            LemLog.debug("mid is not provided in the payload " + e);
        }

        try {

            //check if notification is received prev, if not, then only show the notification
            //check if this ttl > (curr time - not time) in secs
            Set<String> mids = Utils.getInstance(context).getStringSetFromSharedPrefs(LemConstants.MESSAGE_ID); //mids

            // The notification is shown only while it is younger than its TTL and its mid is not
            // yet recorded. An empty mid always passes the mid check, because SUCCESS never stores
            // it.
            if (ttl > tDiff && ((mids == null) || (!mids.contains(messageId)))) {
                //Show the notification and add the message id to the sharedPrefs if success and retry
                //if fails
                PushResult pushResult = PushHandler.getInstance(context).handleNotificationReceived(notifData);
                switch (pushResult) {
                    case SUCCESS:
                        // Only non-empty mids are recorded, so payloads without a mid are never
                        // deduplicated or cleaned up.
                        if (!messageId.isEmpty()) {
                            Utils.getInstance(context).addStringValueInSetFromSharedPrefs(LemConstants.MESSAGE_ID, messageId);
                            //Store key - mid and value - ttl,timestamp for all mids to periodically cleanup the cache
                            Utils.getInstance(context).setStringInSharedPrefs(messageId, ttl + "," + notTime);
                        }
                        return Result.success();
                    case RETRY:
                        // Attempts are counted from 0, so MAX_RETRY 30 allows 30 attempts in all.
                        if (getRunAttemptCount() >= (MAX_RETRY - 1))
                            return Result.failure();
                        retryCount++;
                        LemLog.debug(getRunAttemptCount() + ", " + retryCount);
                        return Result.retry();
                    default:
                        return Result.failure();
                }
            } else {
                // A repeat of an already shown message replays every URL left in its retry list,
                // each with a single attempt.
                if ((mids != null) && (mids.contains(messageId)) ) {
                    LemLog.info("Notification with message id: " + messageId + " was already sent");
                    //add all the urls from the HashMap to the input data of common retry and enqueue the same
                    HashMap<String, Set<String>> retMap = Utils.getInstance(context).getHashMap("retryUrls");
                    if (retMap.containsKey(messageId)) {
                        Set<String> urlSet = retMap.get(messageId);
                        for (String url : urlSet) {
                            JSONObject jsonBody = new JSONObject();
                            jsonBody.put("url", url);
                            jsonBody.put("body", Utils.getInstance(context).getJsonFromUrl(url.substring(url.indexOf("?") + 1), false));
                            jsonBody.put("mid", messageId);
                            jsonBody.put("max_retries", 1);
                            CommonRetryWorker.enqueueRequest(context, jsonBody);
                        }
                    }
                } else
                    LemLog.info("TTL exceeded for Notification with message id: " + messageId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after an exception, or when the notification was not shown. No retry is
        // scheduled.
        return Result.failure();
    }
}
