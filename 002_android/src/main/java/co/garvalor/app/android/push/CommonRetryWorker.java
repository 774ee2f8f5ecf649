/*
 * Sends one JSON body by HTTP POST in the background, retrying with linear backoff until the
 * server accepts it or the retry limit is used up. enqueueRequest packs url, mid and body into
 * WorkManager input data and schedules a one-time job that waits for a network connection; doWork
 * posts it later. Results are kept in the stored retryUrls map, which holds undelivered URLs keyed
 * by message id. A success removes the URL, and a final failure with a non-empty mid adds it.
 */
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

import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonRetryWorker extends Worker {

    private Context context;

    public CommonRetryWorker(@NonNull Context context,
                             @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;


    }
    public static void enqueueRequest(@NonNull Context context, @NonNull JSONObject data) {
        Data.Builder dataBuilder = null;
        try {
            // A missing mid is stored as empty so that the getString below does not throw; doWork
            // then records no failed URL for it.
            if (!data.has("mid"))
                data.put("mid","");
            dataBuilder = new Data.Builder().
                    putString("url", data.getString("url")).
                    putString("mid",data.getString("mid")).
                    putString("body", data.getJSONObject("body").toString());
        } catch (JSONException e) {
            LemLog.error(String.valueOf(e));
        }

        // max_retries is passed on only when present; otherwise doWork falls back to 5.
        if (data.has("max_retries")){
            dataBuilder.putInt("max_retries", data.optInt("max_retries", 5));
        }

        Data dataBuilt = dataBuilder.build();
        Constraints constraints= new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // Linear backoff waits the delay times the attempt count, so the default of 10 seconds
        // gives waits of 10, 20, 30 seconds and so on.
        OneTimeWorkRequest commonWorkRequest =
                new OneTimeWorkRequest.Builder(CommonRetryWorker.class)
                        .setInputData(dataBuilt)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.LINEAR,
                                data.optInt("backoff_delay", 10), TimeUnit.SECONDS)
                        .build();



        // A random unique name puts each request in its own chain, so APPEND never queues it
        // behind another request.
        WorkManager.getInstance(context).enqueueUniqueWork(UUID.randomUUID().toString(), ExistingWorkPolicy.APPEND, commonWorkRequest);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        int MAX_RETRY = data.getInt("max_retries", 5);
        String url = data.getString("url");
        String mid = data.getString("mid");
        LemLog.debug("CommonRetryWorker : " + url + ", mid:" + mid);
        boolean success = false;

        try {
            JSONObject body = new JSONObject(data.getString("body"));
            success = ConnectionManager.getInstance().sendDataToServerPost(url, body);
        }catch (Throwable t){
            LemLog.error("CommonRetryWorker. Exception while sending data " + t.getMessage());
        }
        Utils utils = Utils.getInstance(context);
        if (success) { //If call is success, remove the url from retry list
            // The stored map is read, changed and saved under one lock, so that workers finishing
            // together do not overwrite each other's change.
            synchronized (utils) {
                HashMap<String, Set<String>> retMap = utils.getHashMap("retryUrls");
                if (retMap.containsKey(mid) && retMap.get(mid).contains(url))
                    retMap.get(mid).remove(url);
                utils.saveHashMap("retryUrls", retMap);
            }
            return Result.success();
        }else if (getRunAttemptCount() < (MAX_RETRY - 1)) { //Retry if call fails
            return Result.retry();
        }else {  //Give up if max retry is reached and keep the url in the retry list
            // Without a message id there is no key to file the URL under, so the URL is dropped.
            if (mid != null && !mid.isEmpty()) {
                synchronized (utils) {
                    HashMap<String, Set<String>> retMap = utils.getHashMap("retryUrls");
                    if (!retMap.containsKey(mid))
                        retMap.put(mid, new HashSet<String>());
                    retMap.get(mid).add(url);
                    utils.saveHashMap("retryUrls", retMap);
                }
            }
            return Result.failure();
        }

    }
}
