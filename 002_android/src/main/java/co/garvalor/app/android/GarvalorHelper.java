/*
 * Acts as the process-wide front end of the SDK. The init overloads turn their arguments into a
 * JSON override object, which a thread-pool AsyncTask passes to ConfigManager; once that load
 * ends, analytics are started or shut down on the main thread. track, screen, identify and
 * logEvent wrap attributes into a JSON envelope, which sendEventDataToServer stamps and POSTs to
 * the analyze endpoint in the background, caching or flushing messages when caching is enabled.
 * Consent, subscription, reset and public-key events are instead encoded into a logging URL and
 * POSTed on a fresh thread. Every method reads the static appContext and the ConfigManager and
 * Utils singletons, so getInstance with a context must run before anything else.
 */
package co.garvalor.app.android;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import co.garvalor.app.android.analytics.GarvalorAppAnalytics;
import co.garvalor.app.android.destination.DeviceModeManager;
import co.garvalor.app.android.encryption.EncryptionHandler;
import co.garvalor.app.android.geofencepush.LocationUpdateJobService;
import co.garvalor.app.android.inapp.Popup;
import co.garvalor.app.android.push.GCMRegistrationListener;
import co.garvalor.app.android.push.PushHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class GarvalorHelper implements LifecycleObserver, NotificationCenter, DeviceMode {

    /**
     * The one shared instance, created lazily by getInstance under the class lock.
     */
    private static GarvalorHelper instance = null;
    /**
     * Static and set only by the constructor, which runs once, so it holds the context from the
     * first getInstance call. Every ConfigManager and Utils lookup in this class uses it.
     */
    private static Context appContext = null;
    /**
     * Cached by the init paths and refreshed by sendEventDataToServer; the other methods call
     * Utils.getInstance directly instead.
     */
    private static Utils utils;

    /**
     * Private so that instances only come from getInstance. A null context is logged but still
     * stored.
     */
    private GarvalorHelper(Context context) {
        if (context == null) {
            LemLog.error("Context passed is null");
        }
        appContext = context;
    }

    /**
     * Being synchronized on the class means concurrent first calls create one instance and
     * register one lifecycle observer. Later calls ignore their context argument and return the
     * existing instance.
     */
    public synchronized static GarvalorHelper getInstance(Context context) {

        // On the first call only, the instance is also added as an observer of the process
        // lifecycle, which drives onMoveToForeground and onDestroy.
        if (instance == null) {
            instance = new GarvalorHelper(context);

            //Lifecycle observer for bg push-notification
            ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
        }
        return instance;
    }

    /**
     * Shared body of the init overloads that take a write key. loadConfigWithJson only queues the
     * load, so the advertising-id fetch and key setup below run before the config is necessarily
     * loaded.
     */
    private void initSdk(Application application, JSONObject jsonObject) {

        LemLog.info("GarvalorHelper.init");

        //Load config first
        loadConfigWithJson(false, jsonObject, application);
        utils = Utils.getInstance(appContext);
        utils.fetchAdvertisingID();

        //create sdk keys
        EncryptionHandler encryptionHandler = EncryptionHandler.getInstance(appContext);
        // The public key is only logged. Any exception from reading it is caught, so init still
        // returns normally.
        try {
            LemLog.debug(encryptionHandler.getPublicKey());
        } catch (Exception e) {
            LemLog.error("Exception: " + e.toString());
        }
    }

    /**
     * Reloads configuration on the thread pool with no JSON overrides, passing the flag through to
     * ConfigManager.init. Any Throwable from the load is logged and dropped.
     */
    private void loadConfig(final boolean calledFromSetGCMToken) {

        LemLog.debug("GarvalorHelper.loadConfigInBackground");
        parallelExecute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    ConfigManager.getInstance(appContext).init(calledFromSetGCMToken);
                } catch (Throwable e) {
                    LemLog.error("Exception in loadConfigInBackground " + e);
                }

                return null;
            }
        });
    }

    /**
     * The Application is captured as final so that onPostExecute can hand it to initAnalytics.
     * Because the catch swallows any Throwable and doInBackground still returns null normally,
     * onPostExecute runs even when the load failed, and analytics then follow whatever flag
     * ConfigManager already holds.
     */
    private void loadConfigWithJson(final boolean calledFromSetGCMToken, final JSONObject jsonObject,
                                    final Application application) {

        LemLog.debug("GarvalorHelper.loadConfigInBackground");
        parallelExecute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    ConfigManager.getInstance(appContext).init(calledFromSetGCMToken, jsonObject);
                } catch (Throwable e) {
                    LemLog.error("Exception in loadConfigInBackground " + e);
                }

                return null;
            }

            // On the main thread once the configuration has loaded, so that analytics follow its
            // Garvalor.ENABLE_ANALYTICS.
            @Override
            protected void onPostExecute(Object result) {
                initAnalytics(application);
            }
        });
    }

    /**
     * Completes an event envelope and POSTs it from a thread-pool task, mutating params in place;
     * each caller passes a freshly built JSONObject. The task first requires an endpoint and a
     * write key. It then attaches the context object, adding the token while it is still unsent,
     * stamps ids and times, and sends. A success marks the token as sent. With caching on, a
     * success flushes earlier messages and a failure stores this one.
     */
    private void sendEventDataToServer(final JSONObject params) {

        LemLog.debug("GarvalorHelper.sendEventDataToServer");
        // The task below reads this static field when it runs. A null result is only logged here;
        // the task still runs, and its Throwable catch logs the failure.
        utils = Utils.getInstance(appContext);
        if (utils == null) {
            LemLog.error("Failed to initialize Utils. Not sending event to server");
        }
        parallelExecute(new AsyncTask() {
            @Override
            protected String doInBackground(Object[] objects) {
                try {
                    String analyzeEndpoint = ConfigManager.getInstance(appContext).getAnalyzeEndPointURL();
                    String writeKey = ConfigManager.getInstance(appContext).getWriteKey();
                    // When either value is empty, the event is dropped here, before the caching
                    // step, so it is not cached either.
                    if (TextUtils.isEmpty(analyzeEndpoint) || TextUtils.isEmpty(writeKey)) {
                        LemLog.error("Garvalor sdk not properly initialized");
                        return null;
                    }
                    HashMap<String, String> dataTofetchContext = new HashMap<>();
                    // Stays empty when the token was already sent, which also keeps the sent flag
                    // from being set again below.
                    String gcmToken = "";
                    //check if gcmToken state. send token if not sent already
                    if (!ConfigManager.getInstance(appContext).getIsGCMTokenSentToServer()) {
                        // The token travels inside the context object only until one send
                        // succeeds; after that the flag keeps it out of later events.
                        LemLog.debug("Will send config to server");
                        gcmToken = ConfigManager.getInstance(appContext).getGcmToken();
                        dataTofetchContext.put("token", gcmToken);
                    }

                    params.put("context", utils.getContextObject(dataTofetchContext));

                    // One DateTime string is reused for sentAt, originalTimestamp and timestamp,
                    // so all three are identical. Joda's toString gives ISO 8601 with the default
                    // zone's offset.
                    String timeStamp = new DateTime().toString();

                    params.put("id", utils.getDeviceId());
                    // Every call gets a new random messageId; a cached envelope keeps the id it
                    // was stamped with here.
                    params.put("messageId", UUID.randomUUID().toString());
                    params.put("sentAt", timeStamp);
                    params.put("originalTimestamp", timeStamp);
                    params.put("timestamp", timeStamp);
                    params.put("writeKey", writeKey);

                    // This status is the only sign of delivery. It decides both the token flag and
                    // whether the message is cached or cached ones are flushed.
                    boolean status = ConnectionManager.getInstance().sendDataToServerPost(analyzeEndpoint, params);

                    //set gcm token sent to server status
                    if (status) {
                        // The flag is set only when this request actually carried a token. For
                        // example, with the flag false and an empty stored token, gcmToken stays
                        // "", the flag stays false, and the next event tries again.
                        if (!ConfigManager.getInstance(appContext).getIsGCMTokenSentToServer() && !TextUtils.isEmpty(gcmToken)) {
                            ConfigManager.getInstance(appContext).setIsGCMTokenSentToServer(true);
                        }
                    }

                    //check if caching is enabled
                    if (ConfigManager.getInstance(appContext).isDataCachingEnabled()) {
                        LemLog.debug("Data caching enabled. Will check for cached data");
                        AnalyzeCaching cachingInstance = AnalyzeCaching.getInstance(appContext);
                        // Cached messages are flushed only after a successful send, on this same
                        // background thread. A failed send stores the fully stamped envelope,
                        // timestamps included.
                        if (status) {
                            //try to send any cached data to server if any
                            cachingInstance.sendCachedMessages();
                        } else {
                            //cache the data
                            cachingInstance.cacheMessage(params);
                        }
                    }
                } catch (Throwable e) {
                    LemLog.error("Exception in sendEventDataToServer " + e);
                }

                return null;
            }
        });
    }

    //Another version of AsyncTask.executeOnExecutor
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void parallelExecute(AsyncTask task) {
        // Uses AsyncTask's shared thread pool so that tasks run concurrently instead of queuing on
        // the serial executor that execute() uses from Honeycomb on. Any Throwable from
        // scheduling, such as a RejectedExecutionException from a full pool, is logged and the
        // task does not run.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        } catch (Throwable e) {
            LemLog.error("Exception in parallelExecute " + e);
        }
    }

    /**
     * Returns the logging endpoint with the query
     * "event_source=appSdk&event_sdk=android&adv_id=<id>&rid=<rid>&meta=<encoded
     * JSON>&push_type=inapp" concatenated straight onto it. Only meta is URL-encoded; rid and the
     * advertising id go in exactly as they are. Missing extras leave rid empty and meta an empty
     * JSON object plus the standard and identity fields.
     */
    private String buildLoggingUrl(Bundle intentExtras) {

        String loggingURL = ConfigManager.getInstance(appContext).getLoggingEndPointURL();
        String rid = "";
        String meta = "";
        String buttonLabel = "";
        // Unlike the other extras, label defaults to null, which is why it is checked for null
        // before it is added.
        String label = null;

        // An extra named loggingURL overrides the configured endpoint. Either way the value passes
        // through getValidLoggingUrl before the query is appended.
        if (intentExtras.containsKey("loggingURL")) {
            loggingURL = intentExtras.getString("loggingURL");
        }
        loggingURL = PushHelper.getValidLoggingUrl(loggingURL);

        if (intentExtras.containsKey("rid")) {
            rid = intentExtras.getString("rid");
        }

        if (intentExtras.containsKey("label")) {
            label = intentExtras.getString("label");
        }

        if (intentExtras.containsKey("button_label")) {
            buttonLabel = intentExtras.getString("button_label");
        }

        JSONObject metaObj;
        try {

            // If the extra does not parse as a JSON object, control jumps to the catch, and meta
            // keeps the raw extra string, unencoded and without the fields added below.
            if (intentExtras.containsKey("meta")) {
                meta = intentExtras.getString("meta");
                metaObj = new JSONObject(meta);
            } else {
                metaObj = new JSONObject();
            }
            if (label != null && !label.isEmpty()) {
                metaObj.put("label", label);
            }
            if (!TextUtils.isEmpty(buttonLabel)) {
                metaObj.put("button_label", buttonLabel);
            }
            // add default params as part of event's first-party meta data
            metaObj = Utils.getInstance(appContext).getStandardParams(metaObj);

            // These three keys are written after getStandardParams, so they replace any same-named
            // keys from the extras or the standard params.
            metaObj.put("tokenized_cid", getUniqueUserId());
            metaObj.put("lemid", ConfigManager.getInstance(appContext).getGarvalorId());
            metaObj.put("token", Utils.getInstance(appContext).getStringFromSharedPrefs("gcmToken"));


            meta = metaObj.toString();
            LemLog.debug("meta data: " + meta);
            // Form encoding in UTF-8 makes the JSON a single query value; for example {"a":1}
            // becomes %7B%22a%22%3A1%7D.
            meta = URLEncoder.encode(meta, "UTF-8");
        } catch (Exception e) {
            LemLog.error("getNDLoggingUrl. Exception " + e.getMessage());
        }
        String advertisingId = Utils.getInstance(appContext).getAdvertisingId();
        loggingURL += "event_source=appSdk&event_sdk=android&adv_id="
                + advertisingId + "&rid=" + rid + "&meta=" + meta + "&push_type=inapp";
        return loggingURL;

    }

    /**
     * Reads the consent JSON saved under "consent" plus the user id, then refreshes tokenized_cid
     * and os_consent on it. The object is returned but not saved here; setCustomConsent saves its
     * own form under the same key. The result is null only when the stored string does not parse
     * as JSON.
     */
    private JSONObject getConsentJson() {
        String userId = getUniqueUserId();
        String key = "consent" + userId;
        String consentString = Utils.getInstance(appContext).
                getStringFromSharedPrefs(key);
        JSONObject consentJson = null;
        try {
            if(TextUtils.isEmpty(consentString)) {
                consentJson = new JSONObject();
            } else {
                consentJson = new JSONObject(consentString);
            }
            boolean isOSConsentEnabled = isOsConsentEnabled();
            consentJson.put("tokenized_cid", userId);
            // This has to run before os_consent is overwritten, because trackConsentChange reads
            // the previously saved flag from this same object. For example, a saved "true" with
            // notifications now off sends pushUnsubscribed.
            trackConsentChange(consentJson);
            consentJson.put("os_consent", isOSConsentEnabled);
        } catch (JSONException e) {
            LemLog.error("Consent Object saved is not a JSON: " + e);
        }
        return consentJson;
    }

    /**
     * Makes a blocking GET to the consent endpoint plus "/consent/" plus the id, with the id not
     * encoded. It is called here only from the background task in getCustomConsent.
     */
    private String fetchConsent(String userId) {

        String baseUrl = ConfigManager.getInstance(appContext).getConsentEndpoint();
        String queryUrl = baseUrl + "/consent/" + userId;
        return ConnectionManager.getInstance().getDataFromServer(queryUrl);
    }

    /**
     * optString returns "" when no flag was saved, so a first check always counts as a change. The
     * event is still sent only when notifications are off: a saved "" with the OS off sends
     * pushUnsubscribed, while a saved "" with the OS on sends nothing. The token is written into
     * the caller's object, so it also ends up in getConsentJson's result.
     */
    private void trackConsentChange(JSONObject currentConsentObj) throws JSONException {
        String savedOSConsentFlag = currentConsentObj.optString("os_consent");
        boolean isOSConsentEnabled = isOsConsentEnabled();

        if(!(String.valueOf(isOSConsentEnabled).equals(savedOSConsentFlag))) {
            Bundle bundle = new Bundle();
            currentConsentObj.put("token",
                    Utils.getInstance(appContext).
                            getStringFromSharedPrefs("gcmToken"));
            bundle.putString("meta", currentConsentObj.toString());
            if (!isOSConsentEnabled) {
                logTrackerEvent(bundle, "pushUnsubscribed");
            }
        }
    }

    /**
     * Maps the stored subscription type to the value sent and moves the stored type on. A stored
     * "" sends "1" and stores "1". A stored "3" sends "3" and stores "2". Anything else, such as
     * "1" or "2", sends "2" and stores "2". After the first event, every call except the first one
     * following resetUser therefore reports "2".
     */
    private void trackPushSubscription(String pushSubType) {
        Bundle bundle = new Bundle();
        JSONObject jsonObject = new JSONObject();
        String userId = getUniqueUserId();
        try {
            jsonObject.put("tokenized_cid", userId);
            jsonObject.put("token",
                    Utils.getInstance(appContext).getStringFromSharedPrefs("gcmToken"));
            if (TextUtils.isEmpty(pushSubType)) {
                //This is a fresh subscribe event
                pushSubType = "1";
                jsonObject.put("pushSubType", pushSubType);
                ConfigManager.getInstance(appContext).setPushSubType(pushSubType);
            } else {
                if ("3".equals(pushSubType)) {
                    //In case of reset, the stored push_sub_type is tracked as pushSubscribed
                    jsonObject.put("pushSubType", pushSubType);
                } else {
                    jsonObject.put("pushSubType", "2");
                }
                //change the push sub type to resubscribe
                ConfigManager.getInstance(appContext).setPushSubType("2");
            }
            bundle.putString("meta", jsonObject.toString());
        } catch (JSONException e) {
        }
        // Sent even if building the meta failed. The bundle then has no meta extra, and
        // buildLoggingUrl falls back to an empty JSON object.
        logTrackerEvent(bundle, "pushSubscribed");
    }

    /**
     * Below KitKat this returns false without asking the system. Otherwise the result is
     * NotificationManagerCompat.areNotificationsEnabled, and any exception also gives false.
     */
    private boolean isOsConsentEnabled() {
        boolean isOSConsentOn = false;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return isOSConsentOn;
        }
        try {
            NotificationManagerCompat notificationManagerCompat =
                    NotificationManagerCompat.from(appContext);
            isOSConsentOn = notificationManagerCompat.areNotificationsEnabled();
        } catch (Exception e) {
            LemLog.error("Exception while getting os_consent" + e);
        }
        return isOSConsentOn;
    }

    /**
     * Sends the RSA public key stored under lemRSAPublicKey as a registerPublicKey tracker event,
     * inside a meta object holding just publicKey.
     */
    private void sendPublicKey() {
        try {
            String publicKey = Utils.getInstance(appContext).
                    getStringFromSharedPrefs("lemRSAPublicKey");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("publicKey", publicKey);
            Bundle bundle = new Bundle();
            bundle.putString("meta", jsonObject.toString());
            logTrackerEvent(bundle, "registerPublicKey");
        } catch (JSONException e) {
            LemLog.error("Error while sending RSA public Key to backend: " + e);
        }
    }

    /**
     * Application is null when this is reached through init() or the overloads without an
     * Application, and it is passed to startup as it is.
     */
    private void initAnalytics(Application application) {
        // Runs after the config load, so the analytics flag is the loaded one.
        if(ConfigManager.getIsAnalyticsEnabled()) {
            GarvalorAppAnalytics.getInstance(appContext).startup(application);
        } else {
            GarvalorAppAnalytics.getInstance(appContext).shutdown();
        }
    }

    /***********************Public APIs***********************/
    public void init() {
        // The cast only selects the Application overload.
        init((Application) null);
    }
    /**
     * Does the same steps as initSdk but with an empty override object, so only what ConfigManager
     * already holds applies.
     */
    public void init(Application application) {
        LemLog.info("GarvalorHelper.init");

        //Load config first
        loadConfigWithJson(false, new JSONObject(), application);

        //fetch advertisingID
        utils = Utils.getInstance(appContext);
        utils.fetchAdvertisingID();

        //create sdk keys
        EncryptionHandler encryptionHandler = EncryptionHandler.getInstance(appContext);
        try {
            LemLog.debug(encryptionHandler.getPublicKey());
        } catch (Exception e) {
            LemLog.error("Exception: " + e.toString());
        }
    }

    public void init(String writeKey) {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null or empty write key leaves the override object empty instead of storing an
            // empty key. The catch is there for the checked JSONException.
            if(!TextUtils.isEmpty(writeKey)) {
                jsonObject.put("Garvalor.WRITE_KEY", writeKey);
            }
        } catch (JSONException e) {
            LemLog.error("Exception in init:" + e.getMessage());
        }
        initSdk(null, jsonObject);
    }

    public void init(Application application, String writeKey) {
        JSONObject jsonObject = new JSONObject();
        try {
            if(!TextUtils.isEmpty(writeKey)) {
                jsonObject.put("Garvalor.WRITE_KEY", writeKey);
            }
        } catch (JSONException e) {
            LemLog.error("Exception in init:" + e.getMessage());
        }
        initSdk(application, jsonObject);
    }

    public void init(String writeKey, String serverUrl,
                     String consentUrl, Boolean enablePush, Boolean enableDebugMode) {
        // Passes no Application and always enables analytics.
        init(null, writeKey, serverUrl, consentUrl, enablePush, enableDebugMode, true);
    }

    public void init(Application application, String writeKey, String serverUrl,
                String consentUrl, Boolean enablePush, Boolean enableDebugMode,
                     Boolean enableAnalytics) {

        // Each argument is copied only when it is set: strings when non-empty, Booleans when
        // non-null. Anything else leaves that key out of the overrides.
        JSONObject jsonObject = new JSONObject();
        try {
            if(!TextUtils.isEmpty(writeKey)) {
                jsonObject.put("Garvalor.WRITE_KEY", writeKey);
            }
            if(!TextUtils.isEmpty(serverUrl)){
                jsonObject.put("Garvalor.SERVER_URL", serverUrl);
            }
            if(!TextUtils.isEmpty(consentUrl)) {
                jsonObject.put("Garvalor.Consent_URL", consentUrl);
            }
            if (enablePush != null) {
                jsonObject.put("Garvalor.ENABLE_PUSH", enablePush);
            }
            if (enableDebugMode != null) {
                jsonObject.put("Garvalor.DEBUG_MODE", enableDebugMode);
            }
            if (enableAnalytics != null) {
                jsonObject.put("Garvalor.ENABLE_ANALYTICS", enableAnalytics);
            }
        } catch (JSONException e) {
            LemLog.error("Exception in init: " + e.getMessage());
        }
        initSdk(application, jsonObject);
    }

    /**
     * Reads the old token, stores the new one, then compares them ignoring case. A pushSubscribed
     * event goes out only when both tokens are non-empty and differ; for example, "abc" followed
     * by "ABC" sends nothing, and neither does a first-ever token. It then reloads the config with
     * the token flag set and sends identify with the stored user id and empty attributes, whose
     * context carries the token until a send succeeds.
     */
    public void setGCMToken(String gcmToken) {

        LemLog.debug("GarvalorHelper.setGCMToken");
        try {
            ConfigManager configManager = ConfigManager.getInstance(appContext);
            Utils utils = Utils.getInstance(appContext);
            String existingGCMToken = utils.getStringFromSharedPrefs("gcmToken");
            // The new token is stored first, so the subscription event carries it.
            configManager.setGCMToken(gcmToken);
            if(!TextUtils.isEmpty(existingGCMToken) && !TextUtils.isEmpty(gcmToken)) {
                if (!gcmToken.equalsIgnoreCase(existingGCMToken)) {
                    //track push subscription for the new token
                    trackPushSubscription("");
                }
            }
            // Read before the reload starts, so identify uses the id held at this point.
            String userId = configManager.getUserId();
            loadConfig(true);
            identify(userId, new AttributeBuilder.Builder().build(),
                    new AttributeBuilder.Builder().build());
        } catch (Throwable e) {
            LemLog.error("Error in GarvalorHelper.setGCMToken. " + e.getMessage());
        }
    }

    /**
     * Stores a push token from either vendor (1 FCM, 2 HMS), recording the vendor, and then goes
     * on as setGCMToken. isRefresh marks a token fetched again by a refresh; it is sent like any
     * other.
     */
    public void setToken(String token, boolean isRefresh, int pushVendor) {
        LemLog.debug("GarvalorHelper.setToken. refresh: " + isRefresh + ", vendor: " + pushVendor);
        // Stored before setGCMToken, so the reload and identify that it triggers see the new
        // vendor.
        ConfigManager.getInstance(appContext).setPushVendor(pushVendor);
        setGCMToken(token);
    }

    /**
     * Keeps the vendor already recorded (FCM when none is).
     */
    public void setToken(String token, boolean isRefresh) {
        // Any vendor that is not Huawei maps to 1.
        setToken(token, isRefresh, ConfigManager.getInstance(appContext).isHuaweiPushVendor() ? 2 : 1);
    }

    /**
     * This is the only route from the map-based logEvent overloads to the server. new
     * JSONObject(params) copies the map, so later changes to it do not reach the event.
     */
    protected void logEvent(final HashMap<String, String> params) throws Exception {

        if (appContext == null) {
            LemLog.error("logEvent. context is null");
            return;
        }
        sendEventDataToServer(new JSONObject(params));
    }

    public void setGCMRegistrationListener(GCMRegistrationListener listener) {
        ConfigManager.getInstance(appContext).setGcmRegistrationListener(listener);
    }

    /**
     * A null builder gives an event holding only type. The type argument replaces any "type"
     * attribute.
     */
    public void logEvent(String type, AttributeBuilder data) {
        try {

            HashMap<String, String> params = null;
            if (data != null) {
                params = data.getAttributeMap();
            } else {
                params = new HashMap<>();
            }

            params.put("type", type);
            logEvent(params);
        } catch (Throwable e) {
            LemLog.error("Exception in logEvent " + e);
        }
    }

    /**
     * Adds type to the caller's own map. A null map throws NullPointerException, which is caught
     * and logged, so nothing is sent.
     */
    public void logEvent(String type, HashMap<String, String> params) {
        try {
            params.put("type", type);
            logEvent(params);
        } catch (Throwable e) {
            LemLog.error("Exception in logEvent " + e);
        }
    }

    /**
     * Sends the track envelope and then forwards the same event to DeviceModeManager. An empty
     * event name sends to neither, and an exception while building the envelope skips the
     * forwarding too.
     */
    public void track(String event, AttributeBuilder properties, AttributeBuilder otherIds) {
        String userId = ConfigManager.getInstance(appContext).getUserId();
        try {

            if (TextUtils.isEmpty(event)) {
                LemLog.error("Event name is missing from track event");
                return;
            }

            JSONObject params = new JSONObject();

            HashMap<String, String> props = null;
            if (properties != null) {
                props = properties.getAttributeMap();
            } else {
                props = new HashMap<>();
            }
            JSONObject propObj = new JSONObject(props);

            HashMap<String, String> extIds = null;
            if (otherIds != null) {
                extIds = otherIds.getAttributeMap();
            } else {
                extIds = new HashMap<>();
            }
            JSONObject extIdObj = new JSONObject(extIds);

            // putOpt leaves userId out when no user id is stored.
            params.putOpt("userId", userId);
            params.put("properties", propObj);
            params.put("otherIds", extIdObj);
            params.put("type", "track");
            params.put("event", event);

            sendEventDataToServer(params);
            DeviceModeManager.getInstance(appContext).track(event, props, extIds);
        } catch (Throwable e) {
            LemLog.error("Exception in track event " + e);
        }
    }

    /**
     * Mirrors track with type screen and a name field, but without a name check; a null screenName
     * is simply left out by put.
     */
    public void screen(String screenName, AttributeBuilder properties, AttributeBuilder otherIds) {
        String userId = ConfigManager.getInstance(appContext).getUserId();
        try {

            JSONObject params = new JSONObject();

            HashMap<String, String> props = null;
            if (properties != null) {
                props = properties.getAttributeMap();
            } else {
                props = new HashMap<>();
            }
            JSONObject propObj = new JSONObject(props);

            HashMap<String, String> extIds = null;
            if (otherIds != null) {
                extIds = otherIds.getAttributeMap();
            } else {
                extIds = new HashMap<>();
            }
            JSONObject extIdObj = new JSONObject(extIds);

            params.putOpt("userId", userId);
            params.put("properties", propObj);
            params.put("otherIds", extIdObj);
            params.put("type", "screen");
            params.put("name", screenName);

            sendEventDataToServer(params);
            DeviceModeManager.getInstance(appContext).screen(screenName, props, extIds);
        } catch (Throwable e) {
            LemLog.error("Exception in screen event " + e);
        }
    }

    /**
     * Stores the id only when it is non-empty and then sends identify. Unlike setUniqueUserId, it
     * neither compares ids, resets the user nor generates a new garvalor id. A null id omits
     * userId from the event and keeps the stored one.
     */
    public void identify(String uniqueUserId, AttributeBuilder attributes, AttributeBuilder otherIds) {
        ConfigManager configManager = ConfigManager.getInstance(appContext);
        try {

            JSONObject params = new JSONObject();

            HashMap<String, String> customValues = null;
            if (attributes != null) {
                customValues = attributes.getAttributeMap();
            } else {
                customValues = new HashMap<>();
            }
            JSONObject custObj = new JSONObject(customValues);

            HashMap<String, String> extIds = null;
            if (otherIds != null) {
                extIds = otherIds.getAttributeMap();
            } else {
                extIds = new HashMap<>();
            }
            JSONObject extIdObj = new JSONObject(extIds);

            if (!TextUtils.isEmpty(uniqueUserId)) {
                configManager.setUserId(uniqueUserId);
            }

            params.put("customerProperties", custObj);
            params.put("otherIds", extIdObj);
            params.put("type", "identify");
            params.putOpt("userId", uniqueUserId);

            sendEventDataToServer(params);
            DeviceModeManager.getInstance(appContext).identify(uniqueUserId, customValues, extIds);
        } catch (Throwable e) {
            LemLog.error("Exception in identify event " + e);
        }
    }

    /**
     * Below Lollipop this does nothing. Scheduling under the fixed LEM_JOB_ID replaces any earlier
     * job with that id. A persisted job also requires the app to hold RECEIVE_BOOT_COMPLETED.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void scheduleJob(Context context) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            LemLog.debug("GarvalorHelper.scheduleJob");

            ComponentName componentName = new ComponentName(context, LocationUpdateJobService.class);
            JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(LemConstants.LEM_JOB_ID, componentName);
            // 600000 ms is 10 minutes between runs.
            jobInfoBuilder.setPeriodic(600000L);
            jobInfoBuilder.setRequiresDeviceIdle(false);
            jobInfoBuilder.setRequiresCharging(false);
            jobInfoBuilder.setPersisted(true);
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(jobInfoBuilder.build());
        }
    }

    /**
     * The POST runs on a new raw thread per event rather than the AsyncTask pool. A failure is
     * only logged; these events are never cached, unlike those from sendEventDataToServer.
     */
    public void logTrackerEvent(final Bundle intentExtras, final String eventType) {

        // buildLoggingUrl runs before the thread starts, so it reads the user id, garvalor id and
        // token at call time: resetUser's event still carries the ids it is about to remove.
        final String loggingURL;
        try {
            // For example, eventType consent turns the URL's end into
            // "&push_type=inapp&event_type=consent".
            loggingURL = buildLoggingUrl(intentExtras) + "&event_type=" + eventType;
        } catch (Exception e) {
            LemLog.error("doNothing. Exception while sending click data " + e.getMessage());
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    ConnectionManager.getInstance().sendDataToServerPost(loggingURL, appContext);

                } catch (Exception e) {
                    LemLog.error("doNothing. Exception while sending click data " + e.getMessage());
                }
            }
        }.start();

    }

    /**
     * Logs an error event whose errorCode, exception and eid, as the bundle holds them, go into
     * the event's meta.
     */
    public void logErrorTrackerEvent(Bundle errorExtras, String eventType) {
        JSONObject metaObj = new JSONObject();
        try {
            // Each extra is read with getString, which gives null for values that are not Strings,
            // and put with a null value drops the key, so only String extras reach the meta.
            for (String key : errorExtras.keySet()) {
                metaObj.put(key, errorExtras.getString(key));
            }
        } catch (JSONException e) {
            LemLog.error("Exception in logErrorTrackerEvent: " + e.getMessage());
        }
        Bundle bundle = new Bundle();
        bundle.putString("meta", metaObj.toString());
        logTrackerEvent(bundle, eventType);
    }

    /**
     * Below Lollipop, CookieSyncManager must exist before CookieManager is used. The cookie is set
     * only when a token is stored.
     */
    public void passDatatoWebView(String domain, WebView webView) {
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(appContext);
        }
        cookieManager.setAcceptCookie(true);

        String gcmToken = ConfigManager.getInstance(appContext).getToken();
        if (!TextUtils.isEmpty(gcmToken)) {
            cookieManager.setCookie(domain, "_vzt=" + gcmToken);
        }
    }

    /**
     * Returns true only when a running process named exactly like the package has
     * IMPORTANCE_FOREGROUND. Processes with a suffix, such as "pkg:remote", do not count, and a
     * null process list gives false.
     */
    public boolean isAppInForeground() {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = manager.getRunningAppProcesses();
        if (runningProcesses == null) {
            return false;
        }
        final String packageName = appContext.getPackageName();
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * On each process-level ON_START, an in-app popup saved under bgInApp is reopened after any
     * open one is closed. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
     * non-Activity context. The saved JSON is written back unchanged, so it is not cleared here.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        try {
            String bgInAppJson = Utils.getInstance(appContext).getStringFromSharedPrefs("bgInApp");
            if (!TextUtils.isEmpty(bgInAppJson)) {
                new Thread() {
                    @Override
                    public void run() {
                        //For inapp - check if a popup is already opened and close it
                        if (Popup.prevPopup != null) {
                            Popup.prevPopup.finish();
                            Popup.prevPopup = null;
                        }
                        Intent popupIntent = new Intent(appContext, Popup.class);
                        popupIntent.putExtra("data", bgInAppJson);
                        popupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Utils.getInstance(appContext).setStringInSharedPrefs("bgInApp", bgInAppJson);
                        appContext.startActivity(popupIntent);
                    }
                }.start();
            }
        } catch (Throwable e) {
            LemLog.error("Exception in Popup.onConfigurationChanged: " + e);
        }
    }

    /**
     * Cancels every notification this app has posted when the process lifecycle reports
     * ON_DESTROY.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        try {
            NotificationManagerCompat managerCompat =
                    NotificationManagerCompat.from(appContext);
            managerCompat.cancelAll();
        } catch (Throwable e) {
            LemLog.error("Exception in Popup.onConfigurationChanged: " + e);
        }
    }

    //Method for app to send consent form to SDK
    public void setCustomConsent(JSONObject consentForm) {
        // Mutates the caller's form and saves it under "consent" plus the user id, the key
        // getConsentJson reads, then sends it as a consent tracker event. getString turns the
        // boolean into "true" or "false", which matches the optString comparison in
        // trackConsentChange next time. Calling getConsentJson here may itself send
        // pushUnsubscribed.
        Bundle bundle = new Bundle();

        String userId = getUniqueUserId();
        try {
            consentForm.put("os_consent", getConsentJson().getString("os_consent"));
            consentForm.put("tokenized_cid", userId);
            consentForm.put("token",
                    Utils.getInstance(appContext).getStringFromSharedPrefs("gcmToken"));
        } catch (JSONException e) {
            LemLog.error("Exception while putting os_consent" + e);
        }
        Utils.getInstance(appContext).
                setStringInSharedPrefs("consent" + userId, consentForm.toString());
        bundle.putString("meta", consentForm.toString());
        logTrackerEvent(bundle, "consent");
    }

    //Method to fetch customer consent from SDK
    public void getCustomConsent(final ConsentCallback consentCallback) {
        // The user id is captured on the caller's thread. The callback runs on the background
        // thread with the response's data object, or null when the response is empty or has no
        // data object. If parsing throws, the callback is not called at all.
        final String userId = getUniqueUserId();
        parallelExecute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    JSONObject consentObj = null;
                    String consentString = fetchConsent(userId);
                    if (!TextUtils.isEmpty(consentString)) {
                        consentObj = new JSONObject(consentString).optJSONObject("data");
                    }
                    consentCallback.getConsent(consentObj);
                } catch (Throwable e) {
                    LemLog.error("Exception in getNotificationConsent " + e);
                }
                return null;
            }
        });
    }

    /**
     * Sends pushSubscribed and then registerPublicKey, each from its own thread, so the order in
     * which they arrive is not fixed.
     */
    public void registerForPushNotifications() {
        //get push subscription type
        String pushSubType = ConfigManager.getInstance(appContext).getPushSubType();
        trackPushSubscription(pushSubType);
        sendPublicKey();
    }

    public void setUniqueUserId(String loggedInUserId) {

        if (TextUtils.isEmpty(loggedInUserId)) {
            LemLog.error("loggedInUserId is empty or null");
            return;
        }

        // For example, with no stored id, "abc" is stored along with a new garvalor id, replacing
        // any existing one. From "abc", passing "xyz" resets the user first, while "abc" or "ABC"
        // changes nothing.
        boolean storeCustomerId = false;

        String oldloggedInUserId = getUniqueUserId();

        // Ids are compared ignoring case. For example, "Abc" after "abc" keeps both the stored
        // user id and the garvalor id.
        if (TextUtils.isEmpty(oldloggedInUserId)) {
            storeCustomerId = true;
        } else if (!TextUtils.isEmpty(oldloggedInUserId) && !oldloggedInUserId.equalsIgnoreCase(loggedInUserId)) {
            // resetUser runs before the new id is stored so its removals cannot wipe the new id. A
            // fresh garvalor id is then generated for the new user.
            resetUser();
            storeCustomerId = true;
            LemLog.info("UserId changed from "+oldloggedInUserId + " to " + loggedInUserId);
        }

        if (storeCustomerId) {
            ConfigManager.getInstance(appContext).setUserId(loggedInUserId);
            ConfigManager.getInstance(appContext).setGarvalorId(UUID.randomUUID().toString());
        }
    }

    public String getUniqueUserId() {
        return ConfigManager.getInstance(appContext).getUserId();
    }

    /**
     * Removes the user id and garvalor id but not the token. Stored type "3" makes the next
     * trackPushSubscription send "3" and store "2".
     */
    public void resetUser() {
        //send reset event with garvalor id and tokenized id.
        String userId = getUniqueUserId();
        Bundle bundle = new Bundle();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tokenized_cid", userId);
            jsonObject.put("token",
                    Utils.getInstance(appContext).getStringFromSharedPrefs("gcmToken"));
            bundle.putString("meta", jsonObject.toString());

        } catch (JSONException e) {
            //do nothing
        }
        logTrackerEvent(bundle, "resetUser");
        ConfigManager.getInstance(appContext).removeUserId();
        ConfigManager.getInstance(appContext).removeGarvalorId();
        //change push sub type to delete
        ConfigManager.getInstance(appContext).setPushSubType("3");
    }

    public int getOSConsent() {
        // Gives the OS notification state as 1 for enabled and 0 otherwise.
        return isOsConsentEnabled() ? 1 : 0;
    }

    /**
     * Turns on DOM storage and JavaScript for the caller's WebView, accepts its third-party
     * cookies and sets "_vz=viz_a_" plus the advertising id as a cookie for the domain.
     */
    public void setDeviceIdToWebview(WebView webView, String domain) {
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CookieSyncManager.createInstance(appContext);
        }
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, true);
        String advertisingId = Utils.getInstance(appContext).getAdvertisingId();
        cookieManager.setCookie(domain, "_vz=viz_a_"+advertisingId);
    }

    public void trackAppCrashedEvent(String crashData) {
        // Crash reporting is handled entirely by GarvalorAppAnalytics.
        GarvalorAppAnalytics.getInstance(appContext).trackAppCrashedEvent(crashData);
    }


    /**
     * Used by getCustomConsent and called on a background thread with the data object or null.
     */
    public interface ConsentCallback {
        void getConsent(JSONObject consentObj);
    }
    /***********************Public APIs***********************/
}
