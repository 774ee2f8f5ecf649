/*
 * Turns a push payload into a shown notification and a delivery report. A payload arrives as a
 * Map, a Bundle or a JSONObject. The Map form is copied into a Bundle, and every form stops early
 * when lem_push_type is silent. PushNotificationBuilder builds the notification on the resolved
 * channel, and an impression is sent only when it reports success. On the Bundle path the
 * impression is posted directly; on the JSONObject path it is queued through CommonRetryWorker.
 * The singleton keeps the first context it receives in a static field that every method uses.
 */
package co.garvalor.app.android.push;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.LemConstants;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.utils.DataConverter;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushHandler {
    private static PushHandler instance;
    /**
     * Written only by the constructor, so the context from the first getInstance call is kept, and
     * contexts passed in later calls are ignored.
     */
    private static Context appContext;

    private PushHandler(Context context) {
        appContext = context;
    }

    public static synchronized PushHandler getInstance(Context context) {
        if (instance == null) {
            instance = new PushHandler(context);
        }
        return instance;
    }

    /**
     * A failed post is logged here rather than passed on to the caller.
     */
    private void sendNotificationReceipt(Bundle bundleNotification) throws Throwable {
        LemLog.debug("PushHandler.sendNotificationReceipt.");

        String impressionURL = getImpressionUrl(bundleNotification);
        try {
            ConnectionManager.getInstance().sendDataToServerPost(impressionURL, appContext);
        }
        catch (Throwable t) {
            LemLog.error("sendNotificationReceipt. Exception while sending impression data " + t.getMessage());
        }
    }

    /**
     * Synchronized on the singleton, so payloads handled on different threads build their
     * notifications one after another.
     */
    private synchronized boolean showNotification(Bundle bundleNotification) throws Throwable{
        String channel_id = resolveChannelId(bundleNotification);
        return new PushNotificationBuilder(appContext, channel_id).createNotification(bundleNotification);
    }

    /**
     * An empty or missing cid falls back to lem_channel_id_0 without creating a channel. Otherwise
     * the channel is created from cn and cimp on every call, with importance 4 when cimp is
     * absent. A non-numeric cimp throws NumberFormatException to the caller.
     */
    private String resolveChannelId(Bundle bundleNotification) {
        String channel_id = "";
        if (bundleNotification.containsKey("cid")) {
            channel_id = bundleNotification.getString("cid");
        }
        if (TextUtils.isEmpty(channel_id)) {
            channel_id = "lem_channel_id_0";
        }
        else {
            String channel_name = bundleNotification.getString("cn");
            int channel_imp = Integer.parseInt(bundleNotification.getString("cimp", "4"));
            Utils.getInstance(appContext).createNotificationChannel(channel_id, channel_name, channel_imp);
        }
        return channel_id;
    }

    protected void handleNotificationReceived(Bundle bundleNotification) {
        LemLog.debug("PushHandler.handleNotificationReceived.");
        try {
            // The containsKey check keeps compareToIgnoreCase from being called on a missing key.
            if (bundleNotification.containsKey("lem_push_type") && bundleNotification.getString("lem_push_type").compareToIgnoreCase("silent") == 0) {
                //Garvalor silent push
                LemLog.debug("handleNotificationReceived. Garvalor Silent push. No action required");
                return;
            }

            if (showNotification(bundleNotification)) {
                sendNotificationReceipt(bundleNotification);
            }
        }
        catch (Throwable t) {
            LemLog.error("Error in PushHandler.handleNotificationReceived " + t);
            t.printStackTrace();
        }
    }

    public void handleNotificationReceived(Map<String, String> data) {
        // A null map is ignored; otherwise every entry is copied as a string into a Bundle and
        // handled like any other payload.
        if (data == null) {
            return;
        }

        try {
            Bundle bundleExtras = new Bundle();
            for (String key : data.keySet()) {
                bundleExtras.putString(key, data.get(key));
            }
            handleNotificationReceived(bundleExtras);
        }
        catch (Throwable t) {
            LemLog.error("Error in PushHandler.handleNotificationReceived " + t);
        }
    }

    /**
     * Handles a payload that PushWorker dequeued. The impression goes through CommonRetryWorker,
     * so a failed receipt is kept for replay when the same message comes again.
     */
    public PushResult handleNotificationReceived(JSONObject data) {
        LemLog.debug("PushHandler.handleNotificationReceived(JSONObject).");
        Bundle bundleNotification = DataConverter.convertJsonToBundle(data);
        // A payload the converter cannot turn into a Bundle is reported as FAILURE.
        if (bundleNotification == null) {
            return PushResult.FAILURE;
        }
        try {
            // equalsIgnoreCase on the literal returns false for a missing type, so no key check is
            // needed here.
            if ("silent".equalsIgnoreCase(bundleNotification.getString("lem_push_type"))) {
                LemLog.debug("handleNotificationReceived. Garvalor Silent push. No action required");
                return PushResult.SUCCESS;
            }
            if (!showNotification(bundleNotification)) {
                return PushResult.FAILURE;
            }
            sendPushEvent(bundleNotification, "impression");
            return PushResult.SUCCESS;
        } catch (Throwable t) {
            LemLog.error("Error in PushHandler.handleNotificationReceived " + t);
            return PushResult.RETRY;
        }
    }

    /**
     * Sends a push event, such as the delivery receipt, to the logging URL through
     * CommonRetryWorker, under the message id from the payload's meta. The URL keeps its query,
     * so that a receipt kept in the retry list can be replayed from the URL alone.
     */
    public void sendPushEvent(Bundle bundleExtras, String eventType) throws JSONException {
        String eventUrl = getEventUrl(bundleExtras, eventType);
        // getEventUrl always yields a URL containing '?', so the body is built from everything
        // after the first one. For example, "...?&event_source=appSdk&event_type=impression&..."
        // gives "&event_source=appSdk&event_type=impression&...".
        int splitIndex = eventUrl.indexOf("?");
        JSONObject meta = new JSONObject(bundleExtras.getString(LemConstants.META, "{}"));
        JSONObject request = new JSONObject();
        request.put("url", eventUrl);
        request.put("body", Utils.getInstance(appContext).getJsonFromUrl(eventUrl.substring(splitIndex + 1), false));
        // optString gives an empty mid when meta has no message id.
        request.put("mid", meta.optString(LemConstants.MESSAGE_ID));
        CommonRetryWorker.enqueueRequest(appContext, request);
    }

    public String getImpressionUrl(Bundle bundleExtras) {
        return getEventUrl(bundleExtras, "impression");
    }

    /**
     * meta is always sent, because Utils adds its standard parameters to an empty object when the
     * payload has none. If parsing or encoding throws, meta keeps whatever value it had at that
     * point, which is the raw payload string when the JSON is invalid.
     */
    private String getEventUrl(Bundle bundleExtras, String eventType) {
        String loggingEndPointURL = ConfigManager.getInstance(appContext).getLoggingEndPointURL();
        String rid = "";
        String meta = "";
        if(bundleExtras.containsKey("loggingURL")) {
            loggingEndPointURL = bundleExtras.getString("loggingURL");
        }

        loggingEndPointURL = PushHelper.getValidLoggingUrl(loggingEndPointURL);
        try {
            JSONObject metaObject;
            if (bundleExtras.containsKey("meta")) {
                meta = bundleExtras.getString("meta");
                metaObject = new JSONObject(meta);
            }
            else {
                metaObject = new JSONObject();
            }
            metaObject = Utils.getInstance(appContext).getStandardParams(metaObject);
            meta = metaObject.toString();
            meta = URLEncoder.encode(meta, "UTF-8");
        }
        catch (Exception e) {
            LemLog.error("getImpressionUrl.Exception " + e.getMessage());
        }
        if(bundleExtras.containsKey("rid")) {
            rid=bundleExtras.getString("rid");
        }

        String adv_id = Utils.getInstance(appContext).getAdvertisingId();
        return (loggingEndPointURL + "&event_source=appSdk&event_type=" + eventType + "&event_sdk=android&adv_id="+adv_id+"&rid="+rid+"&meta="+meta);
    }
}
