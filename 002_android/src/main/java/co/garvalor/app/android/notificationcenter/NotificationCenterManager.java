/*
 * Sends notification center requests to a server on background threads and reports each outcome
 * through a listener. A process-wide singleton holds the context supplied by init and a flag that
 * init sets. Every request first builds its URL from the configured base URL, the write key, the
 * caller's id and an action name. It then either fetches the unread count, or posts a JSON body
 * and reads a boolean "success" field from the reply. Listeners called after a network call run on
 * an AsyncTask pool thread, not on the thread that made the request.
 */
package co.garvalor.app.android.notificationcenter;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.NotificationCenter;
import co.garvalor.app.android.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenterManager {

    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    private static NotificationCenterManager sInstance;
    private Context mContext;
    /**
     * Set only by init and never cleared. Requests made while it is false are not sent.
     */
    private boolean mInitialized = false;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized NotificationCenterManager getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationCenterManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context;
        mInitialized = true;
    }

    private boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Appends each value as an encoded path segment. For a base ending in /nc, with write key "k",
     * id "c" and action "markRead", the result is that base followed by /k/c/markRead. Returns
     * null when the write key or the base URL is empty, which callers treat as "do not send".
     */
    private String buildRequestUrl(String tokenizedCid, String action) {
        ConfigManager configManager = ConfigManager.getInstance(mContext);
        String writeKey = configManager.getWriteKey();
        String notificationCenterUrl = configManager.getNotificationCenterUrl();
        if (!TextUtils.isEmpty(writeKey) && !TextUtils.isEmpty(notificationCenterUrl)) {
            return Uri.parse(notificationCenterUrl)
                    .buildUpon()
                    .appendPath(writeKey)
                    .appendPath(tokenizedCid)
                    .appendPath(action)
                    .build()
                    .toString();
        }
        return null;
    }

    /**
     * Produces {"pids": [...]} from the list. A JSONException yields null instead, and the calling
     * method then skips the request.
     */
    private JSONObject buildPidsBody(List pids) {
        JSONObject requestJson = new JSONObject();
        JSONArray pidsJson = Utils.getInstance(mContext).getJSONArrayFromList(pids);
        try {
            requestJson.putOpt("pids", pidsJson);
        } catch (JSONException e) {
            LemLog.error("Error in preparing request body for Notification Center Call");
            requestJson = null;
        }
        return requestJson;
    }

    private JSONObject buildTypeBody(String type) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.putOpt("type", type);
        } catch (JSONException e) {
            LemLog.error("Error in preparing request body for Notification Center Call");
            requestJson = null;
        }
        return requestJson;
    }

    /**
     * An empty response, unparsable text, or a missing or non-boolean "success" field all give
     * false.
     */
    private boolean parseSuccess(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                return new JSONObject(response).optBoolean("success", false);
            } catch (JSONException e) {
                LemLog.error("Error in parsing Notification Center Response");
            }
        }
        return false;
    }

    /**
     * The listener is raw-typed, so the value passed must match the listener's type parameter:
     * Integer for the unread count, Boolean everywhere else.
     */
    private void notifyListener(Object returnValue,
                                NotificationCenter.NotificationCenterListener notificationCenterListener) {
        if (notificationCenterListener != null) {
            notificationCenterListener.onResponse(returnValue);
        }
    }

    public void getUnreadCount(@NonNull final String tokenizedCid,
                               @Nullable final NotificationCenter.NotificationCenterListener<Integer> unreadCountListener) {
        final String url = buildRequestUrl(tokenizedCid, "unreadCount");
        // When the manager is not initialized or there is no URL, -1 is answered synchronously on
        // the caller's thread. Every other outcome is delivered from the background task.
        if (isInitialized() && !TextUtils.isEmpty(url)) {
            executeInBackground(new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    try {
                        String responseString = ConnectionManager.getInstance().getDataFromServer(url);
                        if (TextUtils.isEmpty(responseString)) {
                            //Indicates connection failure so informing listener and quitting
                            notifyListener(-1, unreadCountListener);
                            return null;
                        }
                        try {
                            JSONObject responseJson = new JSONObject(responseString);
                            // A response without a "count" field also reports -1.
                            int count = responseJson.optInt("count", -1);
                            notifyListener(count, unreadCountListener);
                        } catch (JSONException e) {
                            LemLog.error("Error in parsing NC Response JSON:" + e.getMessage());
                            notifyListener(-1, unreadCountListener);
                        }
                    } catch (Throwable e) {
                        // Any other Throwable raised inside the task is logged and reported as -1.
                        LemLog.error("Exception in Notification Center unreadCount" + e);
                        notifyListener(-1, unreadCountListener);
                    }
                    return null;
                }
            });
        } else {
            notifyListener(-1, unreadCountListener);
        }
    }

    public void markRead(@NonNull final String tokenizedCid, @NonNull final List<String> pids,
                         @Nullable NotificationCenter.NotificationCenterListener<Boolean> eventListener) {
        final String url = buildRequestUrl(tokenizedCid, "markRead");
        final  JSONObject requestBody = buildPidsBody(pids);
        // Both the body and the URL must build; the request is posted only when all three checks
        // pass.
        if (isInitialized() && !TextUtils.isEmpty(url) && requestBody != null) {
            postRequest(url, requestBody, eventListener);
        }
    }

    public void markRead(@NonNull String tokenizedCid, @NonNull String pid,
                          @Nullable NotificationCenter.NotificationCenterListener<Boolean> eventListener) {
        // Wraps the single id so the server always receives the list form. For example, pid "p1"
        // posts {"pids":["p1"]}.
        List<String> pids = new ArrayList();
        pids.add(pid);
        markRead(tokenizedCid, pids, eventListener);
    }

    public void markDelete(@NonNull final String tokenizedCid, @NonNull final List<String> pids,
                            @Nullable NotificationCenter.NotificationCenterListener<Boolean> eventListener) {
        final String url = buildRequestUrl(tokenizedCid, "markDelete");
        final  JSONObject requestBody = buildPidsBody(pids);
        if (isInitialized() && !TextUtils.isEmpty(url) && requestBody != null) {
            postRequest(url, requestBody, eventListener);
        }
    }

    public void markDelete(@NonNull String tokenizedCid, @NonNull String pid,
                            @Nullable NotificationCenter.NotificationCenterListener<Boolean> eventListener) {
        // Uses the same single-to-list wrapping as markRead, posting {"pids":[pid]} to the
        // markDelete action.
        List<String> pids = new ArrayList();
        pids.add(pid);
        markDelete(tokenizedCid, pids, eventListener);
    }

    public void readAll(@NonNull String tokenizedCid, @NonNull String type,
                         @Nullable NotificationCenter.NotificationCenterListener<Boolean> eventListener) {
        final String url = buildRequestUrl(tokenizedCid, "readAll");
        // The body is {"type": type}. The type is not validated here.
        final  JSONObject requestBody = buildTypeBody(type);
        if (isInitialized() && !TextUtils.isEmpty(url) && requestBody != null) {
            postRequest(url, requestBody, eventListener);
        }
    }

    public void deleteAll(@NonNull String tokenizedCid, @NonNull String type,
                           @Nullable NotificationCenter.NotificationCenterListener<Boolean> eventListener) {
        final String url = buildRequestUrl(tokenizedCid, "deleteAll");
        final JSONObject requestBody = buildTypeBody(type);
        if (isInitialized() && !TextUtils.isEmpty(url) && requestBody != null) {
            postRequest(url, requestBody, eventListener);
        }
    }

    /**
     * Shared by the four posting operations. The listener gets true only when the response JSON
     * has "success": true, and false for any other response or any Throwable during the call.
     */
    void postRequest(final String url, final JSONObject body, final NotificationCenter.NotificationCenterListener eventListener) {
        executeInBackground(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    String responseString = ConnectionManager.getInstance().sendDataToServerPostWithResponse(url, body);
                    boolean success = parseSuccess(responseString);
                    notifyListener(success, eventListener);
                } catch (Throwable e) {
                    LemLog.error("Exception in Notification Center" + e);
                    notifyListener(false, eventListener);
                }
                return null;
            }
        });
    }

    /**
     * THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on AsyncTask's
     * default serial executor. If scheduling itself throws, the error is only logged and the task
     * does not run.
     */
    private static void executeInBackground(AsyncTask task) {
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (Throwable e) {
            LemLog.error("Exception in parallelExecute " + e);
        }
    }
}
