/*
 * Fetches pending notifications from a pull endpoint and queues each one as a PushWorker request.
 * WorkManager runs doWork every six hours on a connected network and retries server errors.
 * performPullNotificationRefresh makes the same fetch once, marked as triggered by a silent push,
 * without retries. Both paths use fetchPullPayload to build the request and enqueuePayloadRequests
 * to handle the response.
 */
package co.garvalor.app.android.push;

import android.content.Context;

import androidx.annotation.NonNull;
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
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.Utils;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeriodicPullNotificationWorker extends Worker {

    private Context mContext;

    public PeriodicPullNotificationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        mContext = context;
    }

    public static void enqueueRequest(@NonNull Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();

        // Six-hour period, with the first run one hour after enqueueing.
        PeriodicWorkRequest notificationRequest =
                new PeriodicWorkRequest.Builder(PeriodicPullNotificationWorker.class, 6, TimeUnit.HOURS)
                        .setConstraints(constraints)
                        .setInitialDelay(1, TimeUnit.HOURS)
                        .build();

        // KEEP means that if work under this name is already scheduled, the new request is
        // discarded and the existing schedule continues.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("GarvalorPullNotificationWork",
                ExistingPeriodicWorkPolicy.KEEP,
                notificationRequest);
    }

    public static void performPullNotificationRefresh(Context context, boolean isSilentPush) {
        try {
            String[] fetchResponse = fetchPullPayload(context, isSilentPush);
            // Element 1 holds the status label and element 0 the body. Only "2xx" leads to
            // queuing, and nothing is retried.
            if (fetchResponse != null && fetchResponse[1].equals("2xx")) {
                enqueuePayloadRequests(context, fetchResponse[0]);
            }
        } catch (JSONException e) {
            LemLog.error("Exception while parsing Notification Payload from silent push " + e);
        } catch (Exception e) {
            LemLog.error("Exception while processing pull notifications from silent push " + e);
        }
    }

    private static String[] fetchPullPayload(Context context, boolean isSilentPush) throws JSONException {
        String pullPayloadURL = ConfigManager.getInstance(context).getNotificationPayloadFetchURL();
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        HashMap params = new HashMap<>();
        params.put("token", ConfigManager.getInstance(context).getToken());
        // The context object built from the token is extended with the user id, the current time
        // in milliseconds, a fresh random request id and the silent-push flag.
        JSONObject jsonToPost = Utils.getInstance(context).getContextObject(params);
        jsonToPost.put("tokenized_cid", GarvalorHelper.getInstance(context).getUniqueUserId());
        jsonToPost.put(LemConstants.TIMESTAMP, System.currentTimeMillis());
        jsonToPost.put("rid", UUID.randomUUID().toString());
        jsonToPost.put("is_silent_push", isSilentPush);
        // Callers treat a null result as failure; otherwise they read the status from element 1.
        return connectionManager.getDataFromServerPost(pullPayloadURL, jsonToPost);
    }

    private static void enqueuePayloadRequests(Context context, String fetchResponse) throws JSONException {
        // The body is a JSON array whose objects hold the message JSON as a string under "data". A
        // malformed element throws and stops the loop, and earlier elements stay queued.
        JSONArray responsePayloadsArray = new JSONArray(fetchResponse);
        for (int i=0; i<responsePayloadsArray.length() ; i++) {
            JSONObject responseData = responsePayloadsArray.getJSONObject(i);
            JSONObject messageData = new JSONObject(responseData.getString("data"));
            // max_retries 1 is set on every pulled message before it is queued.
            messageData.put("max_retries", 1);
            PushWorker.enqueueRequest(context, messageData);
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            String[] fetchResponse = fetchPullPayload(mContext, false);
            if (fetchResponse == null) {
                return Result.failure();
            }
            if (fetchResponse[1].equals("5xx") ) {
                // getRunAttemptCount starts at 0, so runs 0 through 3 retry and the fifth run
                // fails, giving at most four retries.
                if (getRunAttemptCount() >= 4) {
                    return Result.failure();
                } else {
                    return Result.retry();
                }
            } else if (fetchResponse[1].equals("2xx")) {
                enqueuePayloadRequests(mContext, fetchResponse[0]);
                return Result.success();
            } else { // any other response is not retried
                return Result.failure();
            }
        } catch (JSONException e) {
            LemLog.error("Exception while parsing Notification Payload " + e);
            return Result.failure();
        } catch (Exception e) {
            LemLog.error("Exception while processing pull notifications " + e);
            return Result.failure();
        }
    }
}
