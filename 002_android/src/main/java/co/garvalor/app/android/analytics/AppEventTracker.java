package co.garvalor.app.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import co.garvalor.app.android.AttributeBuilder;
import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Handles Garvalor server communication for events specific to Garvalor Analytics
 */

class AppEventTracker {

    /**
     * One tracker per process; the context from the first getInstance call is kept and reused by
     * every later call.
     */
    private static AppEventTracker instance;
    private Context context;

    private static Utils utils;

    /**
     * Synchronized so two threads calling this first still share one tracker; the context passed
     * on later calls is ignored.
     */
    public static synchronized AppEventTracker getInstance(Context context) {
        if (null == instance) {
            instance = new AppEventTracker(context);
        }
        return instance;
    }

    /**
     * A null context is logged but still stored; construction does not fail.
     */
    private AppEventTracker(Context context){
        if(null==context){
            LemLog.error("Context passed is null");
        }
        this.context = context;
    }

    /***
     * 1. Update the session state
     * 2. Prepare the track message
     * 3. Send data to Garvalor Server
     * @param eventName        name of the event
     * @param attributeBuilder attributes sent as properties, may be null
     */
    private void trackEvent(String eventName, AttributeBuilder attributeBuilder) {
        // Every failure, including errors from session or config lookups, is caught and logged, so
        // tracking never throws to the caller.
        try {
            if (TextUtils.isEmpty(eventName)) {
                LemLog.error("Event name is missing from track event");
                return;
            }

            //record the time of this event for session tracking
            SessionTracker tracker = SessionTracker.getInstance(context);
            // This resets lastEventSent to now before the expiry check below, so that check can
            // only come out true when lastAppSeen is more than 20 minutes old.
            tracker.markEventSent();

            //we will start or conclude the app session based on user activity inside the app
            if (!eventName.equals("Application Session Concluded")) {
                // Every event but the concluded one changes session state here; that one only
                // refreshes the last-event time.
                if (false == tracker.isSessionActive()) {
                    //something is amiss, start a new session
                    tracker.startSession();
                } else {
                    // The session end is left to GarvalorAppSessionWorker 200 ms later rather than
                    // done on this call.
                    if (true == tracker.isSessionExpired()) {
                        //let the worker thread reconcile there
                        GarvalorAppSessionWorker.scheduleSessionEnd(context, 200L, TimeUnit.MILLISECONDS);
                    }
                }
            }

            JSONObject msgObj = new JSONObject();
            JSONObject propObj;

            //Use the given attributes as properties, or an empty map
            Map<String, ?> propMap = attributeBuilder != null ? attributeBuilder.getAttributeMap() : new HashMap<String, Object>();
            // A null builder gives "properties": {} rather than leaving the key out.
            propObj = new JSONObject(propMap);

            //Build the JSON
            msgObj.putOpt("userId", ConfigManager.getInstance(context).getUserId());
            msgObj.put("properties", propObj);
            msgObj.put("type", "track");
            msgObj.put("event", eventName);
            // Context, ids, timestamps and writeKey are added later on the background thread, not
            // here.
            sendEventData(msgObj);
        } catch (Throwable t) {
            LemLog.error("Exception in track event " + t);
        }
    }


    /***
     * Sends the event data to the server in a background task
     * @param lemObj event message to send
     */
    private void sendEventData(JSONObject lemObj) {
        LemLog.debug("GarvalorAppEvents.sendEventDataToServer");

        // A new task is made for each event.
        new SendEventTask(context).execute(lemObj);

    }


    /**
     * Private asyn task class for sending data to the server
     */
    private static class SendEventTask extends GarvalorAsyncTask<JSONObject, Integer, Boolean> {

        private Context context;

        public SendEventTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        /**
         * Adds the common fields straight into the JSONObject built by trackEvent, so that object
         * changes after it is handed over.
         */
        @Override
        protected Boolean doInBackground(JSONObject dataMap) throws Exception {
            try {
                LemLog.debug("GarvalorAppEvents.MyGarvalorAsyncTask.doInBackground");

                // Stored in the static field that all tasks share.
                utils = Utils.getInstance(context);

                if (null == utils) {
                    LemLog.error("Failed to initialize Utils. Not sending event to server");
                    return false;
                }


                String analyticsUrlStr = ConfigManager.getInstance(context).getAnalyzeEndPointURL();
                String writeKey = ConfigManager.getInstance(context).getWriteKey();


                //Check for empty of analytics url and write key
                if (TextUtils.isEmpty(analyticsUrlStr) || TextUtils.isEmpty(writeKey)) {
                    LemLog.error("Garvalor sdk not properly initialized");
                    return false;
                }

                HashMap<String, String> pushTokenEventObj = new HashMap<String, String>();

                String pushToken = ConfigManager.getInstance(context).getGcmToken();

                // The token may be null or empty; the entry is still added.
                pushTokenEventObj.put("token", pushToken);

                //build the context data
                dataMap.put("context", utils.getContextObject(pushTokenEventObj));

                //Common values
                String sentAt = new DateTime().toString();
                dataMap.put("id", utils.getDeviceId());
                // A fresh random id for every send.
                dataMap.put("messageId", UUID.randomUUID().toString());
                dataMap.put("sentAt", sentAt);
                dataMap.put("originalTimestamp", sentAt);
                dataMap.put("timestamp", sentAt);
                dataMap.put("writeKey", writeKey);

                //Send data to Garvalor Server
                if (true
                        == ConnectionManager.getInstance().sendDataToServerPost(analyticsUrlStr, dataMap)) {
                    //once a push token has reached the server, remember that it was sent
                    if (false == ConfigManager.getInstance(context).getIsGCMTokenSentToServer() && false == TextUtils.isEmpty(pushToken)) {
                        ConfigManager.getInstance(context).setIsGCMTokenSentToServer(true);
                    }
                }
            } catch (Throwable t) {
                LemLog.error("Exception in sendEventDataToServer " + t);
            }
            return false;
        }

        @Override
        protected void onError(Exception ex) {
            LemLog.error("Exception in sendEventDataToServer " + ex);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }


    /**
     * Track the 'Application Installed' event to the server.
     *
     * @param version Version of the application
     * @param build   Build of the application
     */
    public void trackInstalled(String version, String build) {
        // Null or empty version and build are left out rather than sent as empty strings.
        AttributeBuilder.Builder builder = new AttributeBuilder.Builder();

        if (!TextUtils.isEmpty(version)) {
            builder.addAttribute("version", version);
        }

        if (!TextUtils.isEmpty(build)) {
            builder.addAttribute("build", build);
        }

        trackEvent("Application Installed", builder.build());

    }

    /**
     * Track the 'Application Opened' event to the server.
     *
     * @param from_background whether the application was opened from the background
     * @param version         Version of the application, ie. 1.2.3
     * @param build           Build of the application, ie. 123
     */
    public void trackOpened(boolean from_background, String version, String build) {
        AttributeBuilder.Builder builder = new AttributeBuilder.Builder();

        // The flag is sent as the string "true" or "false".
        builder.addAttribute("from_background", String.valueOf(from_background));

        if (!TextUtils.isEmpty(version)) {
            builder.addAttribute("version", version);
        }

        if (!TextUtils.isEmpty(build)) {
            builder.addAttribute("build", build);
        }

        trackEvent("Application Opened", builder.build());
    }

    /**
     * Track the 'Application Updated' event to the server.
     *
     * @param previous_version The previous version of the application, for example, ie. 0.9.4
     * @param previous_build   The previous build of the application, for example, ie. 106
     * @param version          The current version of the application, ie. 1.2.3
     * @param build            The current build of the application, ie. 123
     */
    public void trackUpdated(String previous_version, String previous_build, String version, String build) {
        AttributeBuilder.Builder builder = new AttributeBuilder.Builder();

        if (!TextUtils.isEmpty(previous_version)) {
            builder.addAttribute("previous_version", previous_version);
        }

        if (!TextUtils.isEmpty(previous_build)) {
            builder.addAttribute("previous_build", previous_build);
        }

        if (!TextUtils.isEmpty(version)) {
            builder.addAttribute("version", version);
        }

        if (!TextUtils.isEmpty(build)) {
            builder.addAttribute("build", build);
        }

        trackEvent("Application Updated", builder.build());

    }

    /**
     * Track the 'Application Backgrounded' event to the server.
     *
     * @param attributeBuilder attributes sent with the event
     */
    public void trackBackgrounded(AttributeBuilder attributeBuilder) {
        // A null builder sends the event with empty properties.
        trackEvent("Application Backgrounded", attributeBuilder);
    }

    /**
     * Track the 'Application Crashed' event to the server.
     *
     * @param crash_report The crash report detailing how the application failed and key data points for triaging.
     */
    public void trackCrashed(String crash_report) {
        AttributeBuilder.Builder builder = new AttributeBuilder.Builder();

        if (!TextUtils.isEmpty(crash_report)) {
            builder.addAttribute("crash_report", crash_report);
        }

        trackEvent("Application Crashed", builder.build());
    }


    /**
     * Track the 'Application Session Started' event to the server.
     */
    public void trackSessionStarted() {
        // Sent with empty properties.
        trackEvent("Application Session Started", null);
    }

    /**
     * Track the 'Application Session Concluded' event to the server.
     *
     * @param length             Length of the session
     * @param id                 id of the session
     * @param lastEventTimestamp Timestamp of last event
     */
    public void trackSessionConcluded(String length, String id, String lastEventTimestamp) {
        // The id goes out under the key "sessionId"; this event name also makes trackEvent start
        // or close the session.
        AttributeBuilder.Builder builder = new AttributeBuilder.Builder();

        if (!TextUtils.isEmpty(length)) {
            builder.addAttribute("length", length);
        }

        if (!TextUtils.isEmpty(id)) {
            builder.addAttribute("sessionId", id);
        }

        if (!TextUtils.isEmpty(lastEventTimestamp)) {
            builder.addAttribute("lastEventTimestamp", lastEventTimestamp);
        }

        trackEvent("Application Session Concluded", builder.build());
    }
}
