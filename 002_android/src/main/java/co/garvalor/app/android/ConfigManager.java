/*
 * Loads SDK settings once per process, or again on request, and serves them to the rest of the
 * SDK. init runs loadConfig, which takes each setting from the passed JSON when that has the key
 * and otherwise from the manifest meta-data, keeping values in the static configValues map and in
 * static flags. The getters of loaded values (write key, URLs, icons, service names, token) call
 * init(false) first, so an early read triggers a manifest-only load. With push enabled, loading
 * also enqueues workers, requests a Firebase token, resolves notification icons and creates
 * channels. Ids, push token, vendor and key pairs go to shared preferences through Utils.
 */
package co.garvalor.app.android;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import co.garvalor.app.android.push.GCMRegistrationListener;
import co.garvalor.app.android.push.PeriodicCleanUpWorker;
import co.garvalor.app.android.push.PeriodicPullNotificationWorker;
import co.garvalor.app.android.push.UpdateTokenWorker;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Class to maintain application configuration
 */
public class ConfigManager {
    /**
     * Static, so values survive a reload: a load never removes entries, and a key absent from both
     * sources keeps whatever an earlier load stored.
     */
    private static Map<String, Object> configValues = new HashMap<>();
    private static ConfigManager instance;
    /**
     * Set only by init, to loadConfig's result; the getters use it to decide whether to load on
     * demand.
     */
    private static boolean initialized = false;
    /**
     * Starts false in each process, so the first AnalyzeCaching send pass after launch carries the
     * token.
     */
    private static boolean gcmTokenSentToServer = false;
    private static boolean dataCachingEnabled = false;
    /**
     * Guards scheduleJob so that it runs at most once per process, even across reloads.
     */
    private static boolean jobScheduled = false;
    /**
     * Starts true; loadConfig only ever sets it to false, when push is off or push setup throws.
     */
    private static boolean notificationEnabled = true;
    /**
     * Each flag below keeps its default until a load finds its key in either source.
     */
    private static boolean pushEnabled = false;
    private static boolean geoFenceEnabled =  false;
    private static boolean inAppEnabled =  false;
    private static boolean bpEnabled =  false;
    private static boolean analyticsEnabled =  true;
    private static Context appContext;
    /**
     * The only non-static state; set through setGcmRegistrationListener and used by setGCMToken.
     */
    private GCMRegistrationListener gcmRegistrationListener;

    /**
     * Constructor for config manager
     * @param context
     */
    private ConfigManager(final Context context) {
        // The context is kept in a static field; getInstance constructs only once, so the first
        // caller's context is the one every later call uses.
        appContext = context;
    }

    /**
     * Gets singleton instance
     * @param context
     * @return configuration manager object
     */
    public static synchronized ConfigManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    /** Returns if analytics is enabled in the app
     * @return analytics enabled or not
     */
    public static boolean getIsAnalyticsEnabled(){
        // Static and without a load on demand, so before any load it reports the default, true.
        return analyticsEnabled;
    }

    /**
     * Loads configuration from the given JSON, falling back to the manifest meta-data
     * @return success/failure
     */
    private boolean loadConfig(JSONObject sdkConfigs) {
        // appContext is null only when the first getInstance call passed null.
        if (appContext == null) {
            LemLog.error("ConfigManager.loadConfig. Context is null");
            return false;
        }
        PackageManager packageManager = appContext.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(appContext.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            LemLog.error("ConfigManager.NameNotFoundException. " + e.getMessage());
            // A failed package lookup fails the whole load, so initialized stays false.
            return false;
        }

        // An app without manifest meta-data gives none; every setting then comes from sdkConfigs.
        Bundle bundle = applicationInfo.metaData != null ? applicationInfo.metaData : new Bundle();

        // Play services being unavailable fails the load before any setting is read, so
        // initialized stays false and the getters retry the load on each call.
        if (!Utils.getInstance(appContext).checkPlayServices()) {
            LemLog.error("ConfigManager.loadConfig. GooglePlayService Error");
            return false;
        }

        boolean enableDebugMode = false;
        // Each setting follows this order: a key present in sdkConfigs wins, even with a false or
        // empty value, and the manifest is read only when the JSON lacks the key. Example: JSON
        // false with manifest true gives false.
        if (sdkConfigs.has("Garvalor.DEBUG_MODE")) {
            enableDebugMode = sdkConfigs.optBoolean("Garvalor.DEBUG_MODE");
        } else if (bundle.containsKey("Garvalor.DEBUG_MODE")) {
            enableDebugMode = bundle
                    .getBoolean("Garvalor.DEBUG_MODE");
        }
        LemLog.debug("loadConfig : setting the debug mode to " + enableDebugMode);
        // Debug mode is applied before the required-value checks, so it takes effect even when the
        // load then fails.
        LemConstants.DEBUG = enableDebugMode;
        String writeKey = "";
        if (sdkConfigs.has("Garvalor.WRITE_KEY")) {
            writeKey = sdkConfigs.optString("Garvalor.WRITE_KEY");
        } else if (bundle.containsKey("Garvalor.WRITE_KEY")) {
            // String.valueOf keeps meta-data given as a number usable; an integer 12345 becomes
            // the string 12345.
            writeKey = String.valueOf(bundle.get("Garvalor.WRITE_KEY"));
        }
        // The write key and the server URL are the two required settings; missing either fails the
        // load and leaves the settings read before it in place.
        if (TextUtils.isEmpty(writeKey)) {
            LemLog.error("ConfigManager.loadConfig. Write Key not found");
            return false;
        }

        configValues.put("write_key", writeKey);
        String advertisingId = Utils.getInstance(appContext).getAdvertisingId();
        if (!TextUtils.isEmpty(advertisingId)) {
            // Stored only when non-empty; otherwise an earlier value stays.
            configValues.put("adv_id", advertisingId);
        }

        String endPointURL = "";
        if (sdkConfigs.has("Garvalor.SERVER_URL")) {
            endPointURL = sdkConfigs.optString("Garvalor.SERVER_URL");
        } else if (bundle.containsKey("Garvalor.SERVER_URL")) {
            endPointURL =
                    bundle.getString("Garvalor.SERVER_URL");
        }
        if (TextUtils.isEmpty(endPointURL)) {
            LemLog.error("ConfigManager.loadConfig. endPointURL not found");
            return false;
        }
        // Stored as a base, and the endpoint getters append their own paths; for example, a base X
        // gives X/analyze/analyze.php.
        configValues.put("analyzeURL", endPointURL);


        String consentURL = "";
        if (sdkConfigs.has("Garvalor.Consent_URL")) {
            consentURL = sdkConfigs.optString("Garvalor.Consent_URL");
        } else if (bundle.containsKey("Garvalor.Consent_URL")) {
            consentURL =
                    bundle.getString("Garvalor.Consent_URL");
        }
        if (!TextUtils.isEmpty(consentURL)) {
            // Stored under its full key name, unlike the other URLs.
            configValues.put("Garvalor.Consent_URL", consentURL);
            LemLog.debug("ConfigManager.loadConfig. consentURL found: " + consentURL);
        }

        if (sdkConfigs.has("Garvalor.DATA_CACHING")) {
            // With the current value as default, a JSON value that is not a boolean leaves this
            // flag unchanged; the geofence, in-app and bp keys have no default, so such a value
            // turns them off.
            dataCachingEnabled =
                    sdkConfigs.optBoolean("Garvalor.DATA_CACHING", dataCachingEnabled);
        } else if (bundle.containsKey("Garvalor.DATA_CACHING")) {
            dataCachingEnabled = bundle.getBoolean("Garvalor.DATA_CACHING");
        }

        if (sdkConfigs.has("Garvalor.ENABLE_PUSH")) {
            pushEnabled =
                    sdkConfigs.optBoolean("Garvalor.ENABLE_PUSH", pushEnabled);
        } else if (bundle.containsKey("Garvalor.ENABLE_PUSH")) {
            pushEnabled = bundle.getBoolean("Garvalor.ENABLE_PUSH");
        }
        LemLog.debug("ConfigManager.loadConfig. pushEnabled:" + pushEnabled);

        if (sdkConfigs.has("Garvalor.ENABLE_ANALYTICS")) {
            analyticsEnabled = sdkConfigs.optBoolean("Garvalor.ENABLE_ANALYTICS", analyticsEnabled);
        } else if (bundle.containsKey("Garvalor.ENABLE_ANALYTICS")) {
            analyticsEnabled = bundle.getBoolean("Garvalor.ENABLE_ANALYTICS");
        }

        if (sdkConfigs.has("Garvalor.ENABLE_GEOFENCE")) {
            geoFenceEnabled = sdkConfigs.optBoolean("Garvalor.ENABLE_GEOFENCE");
            // The geofence flag is also persisted as a string in shared preferences, and only when
            // either source has the key.
            Utils.getInstance(appContext).setStringInSharedPrefs("Garvalor.ENABLE_GEOFENCE", String.valueOf(geoFenceEnabled));
        } else if (bundle.containsKey("Garvalor.ENABLE_GEOFENCE")) {
            geoFenceEnabled = bundle.getBoolean("Garvalor.ENABLE_GEOFENCE");
            Utils.getInstance(appContext).setStringInSharedPrefs("Garvalor.ENABLE_GEOFENCE", String.valueOf(geoFenceEnabled));
        }

        if (sdkConfigs.has("Garvalor.ENABLE_INAPP")) {
            inAppEnabled = sdkConfigs.optBoolean("Garvalor.ENABLE_INAPP");
        } else if (bundle.containsKey("Garvalor.ENABLE_INAPP")) {
            inAppEnabled = bundle.getBoolean("Garvalor.ENABLE_INAPP");
        }

        if (sdkConfigs.has("Garvalor.ENABLE_BP")) {
            bpEnabled = sdkConfigs.optBoolean("Garvalor.ENABLE_BP");
        } else if (bundle.containsKey("Garvalor.ENABLE_BP")) {
            bpEnabled = bundle.getBoolean("Garvalor.ENABLE_BP");
        }

        String bpURL = "";
        if (sdkConfigs.has("Garvalor.ADSERVER_URL")) {
            bpURL = sdkConfigs.optString("Garvalor.ADSERVER_URL");
        } else if (bundle.containsKey("Garvalor.ADSERVER_URL")) {
            bpURL = bundle.getString("Garvalor.ADSERVER_URL");
        }
        if (!TextUtils.isEmpty(bpURL)) {
            configValues.put("bpURL", bpURL);
        }

        String dlPrefix = "";
        if (sdkConfigs.has("App.DeepLinkPrefix")) {
            dlPrefix = sdkConfigs.optString("App.DeepLinkPrefix");
        } else if (bundle.containsKey("App.DeepLinkPrefix")) {
            dlPrefix = bundle.getString("App.DeepLinkPrefix");
        }
        if (!TextUtils.isEmpty(dlPrefix)) {
            configValues.put("appDlPrefix", dlPrefix);
        }

        if (sdkConfigs.has("Garvalor.ENABLE_GEO_TEST_LOCAL_NOTIFICATIONS")) {
            // Written straight into LemConstants, like DEBUG, and not into this class.
            LemConstants.TEST_LOCAL_NOTIFICATIONS = sdkConfigs.
                    optBoolean("Garvalor.ENABLE_GEO_TEST_LOCAL_NOTIFICATIONS", LemConstants.TEST_LOCAL_NOTIFICATIONS);
        } else if (bundle.containsKey("Garvalor.ENABLE_GEO_TEST_LOCAL_NOTIFICATIONS")) {
            LemConstants.TEST_LOCAL_NOTIFICATIONS = bundle.getBoolean("Garvalor.ENABLE_GEO_TEST_LOCAL_NOTIFICATIONS");
        }

        // Push setup runs on every load with push enabled, so each reload calls the three enqueue
        // methods again and asks Firebase for a token again.
        if (getIsPushEnabled()) {
            String gcmToken = "";
            try {
                PeriodicPullNotificationWorker.enqueueRequest(appContext);
                PeriodicCleanUpWorker.enqueueRequest(appContext);
                UpdateTokenWorker.enqueuePeriodicRequest(appContext);
                // The token arrives asynchronously, after loadConfig has returned, and is only
                // placed in configValues; it is not persisted here, so getToken does not see it
                // until setGCMToken is called.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    LemLog.error("Fetching FCM registration token failed" + task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();

                                if (!TextUtils.isEmpty(token)) {
                                    LemLog.info("gcmToken: " + token);
                                    configValues.put("gcmToken", token);
                                }
                            }
                        });

                    // gcmToken is still empty at this point, so the value checked below is always
                    // the token persisted by an earlier setGCMToken, not the one just requested.
                    if (TextUtils.isEmpty(gcmToken)) {
                        gcmToken = Utils.getInstance(appContext).getStringFromSharedPrefs("gcmToken");
                    }
                        int drawable = 0;
                    if (sdkConfigs.has("Garvalor.NOTIFICATION_ICON")) {
                        drawable = sdkConfigs.optInt("Garvalor.NOTIFICATION_ICON");
                    } else if (bundle.containsKey("Garvalor.NOTIFICATION_ICON")) {
                        drawable = bundle.getInt("Garvalor.NOTIFICATION_ICON");
                    }
                    // An id whose lookup throws Resources.NotFoundException, such as 0, falls back
                    // to the app's launcher icon; an adaptive icon instead throws out of push
                    // setup.
                    if(!isValidNotificationIcon(appContext, drawable)) {
                        drawable = getAppIconResId(appContext);
                    }
                    // Boxed as an Integer; getNotificationIcon unboxes it, so the entry exists
                    // only after a load with push enabled.
                    configValues.put("notification_icon", drawable);

                    int smallDrawable = 0;
                    if (sdkConfigs.has("Garvalor.NOTIFICATION_ICON_SMALL")) {
                        smallDrawable = sdkConfigs.optInt("Garvalor.NOTIFICATION_ICON_SMALL");
                    } else if (bundle.containsKey("Garvalor.NOTIFICATION_ICON_SMALL")) {
                        smallDrawable = bundle.getInt("Garvalor.NOTIFICATION_ICON_SMALL");
                    }
                    if(!isValidNotificationIcon(appContext, smallDrawable)) {
                        smallDrawable = getAppIconResId(appContext);
                    }
                    configValues.put("notification_icon_small", smallDrawable);
                    // Channels are created only on the push path, and only on Android 8 and later.
                    createNotificationChannels();
                    if (!TextUtils.isEmpty(gcmToken)) {
                        // The scheduler starts only with a stored token, geofence on, no
                        // DISABLE_SCHEDULER key in either source (its value is not read), and no
                        // earlier start in this process.
                        if (getIsGeoFenceEnabled() && !bundle.containsKey("Garvalor.DISABLE_SCHEDULER") &&
                                !sdkConfigs.has("Garvalor.DISABLE_SCHEDULER") && !jobScheduled) {
                            GarvalorHelper.getInstance(appContext).scheduleJob(appContext);
                            jobScheduled = true;
                        }
                    }
                }
            catch (Exception ex) {
                LemLog.error("Disabling notification service. " + ex.getMessage());
                // Any failure in push setup, including the exception isValidNotificationIcon
                // throws for an adaptive icon, turns notifications off but still lets the load
                // succeed.
                notificationEnabled = false;
            }
        } else {
            notificationEnabled = false;
        }

        String gcmServiceName = "";
        if (sdkConfigs.has("Garvalor.APP_GCM_SERVICE")) {
            gcmServiceName = sdkConfigs.optString("Garvalor.APP_GCM_SERVICE");
        } else if (bundle.containsKey("Garvalor.APP_GCM_SERVICE")) {
            gcmServiceName = bundle.getString("Garvalor.APP_GCM_SERVICE");
        }
        if (!TextUtils.isEmpty(gcmServiceName)) {
            configValues.put("appGcmService", gcmServiceName);
        }

        String huaweiServiceName = "";
        if (sdkConfigs.has("Garvalor.APP_HUAWEI_SERVICE")) {
            huaweiServiceName = sdkConfigs.optString("Garvalor.APP_HUAWEI_SERVICE");
        } else if (bundle.containsKey("Garvalor.APP_HUAWEI_SERVICE")) {
            huaweiServiceName = bundle.getString("Garvalor.APP_HUAWEI_SERVICE");
        }
        if (!TextUtils.isEmpty(huaweiServiceName)) {
            configValues.put("appHuaweiService", huaweiServiceName);
        }
        if (LemConstants.DEBUG) {
            Utils.printHashmap(configValues);
        }
        LemLog.info("configuration loading finished");
        return true;
    }

    private void createNotificationChannels(){
        // Notification channels exist only from Android 8 (API 26); below that, this returns
        // before touching Utils.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.O){
            return ;
        }
        LemLog.info("createNotificationChannels");
        Utils.getInstance(appContext).createNotificationChannel("fcm_default_channel",
                "Default",NotificationManager.IMPORTANCE_LOW);

        // Two channels are made: a low-importance default one and a high-importance one for
        // recommendations.
        Utils.getInstance(appContext).createNotificationChannel("lem_channel_id_0",
                "Recommendation", NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * Returns true when the id names an existing resource; for an adaptive icon on Android 8 and
     * later it throws instead of returning false, so the caller's catch handles that case, not the
     * icon fallback.
     */
    private boolean isValidNotificationIcon(Context context, int resId) throws Exception{
        boolean result =false;
        try{
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                if (appContext.getDrawable(resId) instanceof AdaptiveIconDrawable)
                {
                    String message = "Resource is an AdaptiveIcon. This is not supported in android 8 notifications";
                    LemLog.warn(message);
                    throw new Exception(message+".");
                }
            }
            // Throws Resources.NotFoundException for an unknown id such as 0, which is caught
            // below and becomes false.
            context.getResources().getResourceName(resId);
            result = true;
        }catch(
        Resources.NotFoundException ex){
            LemLog.error("Invalid resource Id "+ex);
        }
        return result;
    }

    private int getAppIconResId(Context context){
        int iconResId = 0;
        try {
            // Flag 0 asks for no extra data; the icon field is the app's launcher icon id, and 0
            // is returned when the package lookup fails.
            iconResId =  context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException e) {
            LemLog.error("ConfigurationProvider:getAppIcon: nameNotFoundException"+e);
        }
       return iconResId;
    }
    /**
     * Method to load configuration values from the given JSON or manifest meta-data
     * @param loadAgain
     */
    public synchronized boolean init(boolean loadAgain) {
        // Without JSON, every setting comes from the manifest meta-data.
        return init(loadAgain, new JSONObject());
    }

    public synchronized boolean init(boolean loadAgain, JSONObject sdkConfigs) {
        LemLog.debug("ConfigurationManger.init reloadConfig =" + loadAgain);
        try {
            // A finished successful load is reused unless loadAgain is set; a failed one is
            // retried on every call, because initialized stays false.
            if (initialized && !loadAgain) {
                return initialized;
            }
            // If loadConfig throws, this assignment is skipped and initialized keeps its earlier
            // value, so a reload that throws leaves a previous success in force.
            initialized = loadConfig(sdkConfigs);
        } catch (Throwable e) {
            LemLog.error("Exception in ConfigManager.init with error " + e);
        }
        return initialized;
    }

    /** Returns if notification is enabled in the app
     * @return notification enabled or not
     */
    public boolean getIsNotificationEnabled() {
        return notificationEnabled;
    }

    /** Returns if push enabled in the app
     * @return push enabled or not
     */
    public boolean getIsPushEnabled() {
        return pushEnabled;
    }

    /** Returns if geo fence enabled in the app
     * @return geo fence enabled or not
     */
    public boolean getIsGeoFenceEnabled() {
        return geoFenceEnabled;
    }

    /** Returns if in app enabled in the app
     * @return in app enabled or not
     */
    public boolean getIsInAppEnabled() {
        return inAppEnabled;
    }

    /** Returns if bp api enabled in the app
     * @return bp api enabled or not
     */
    public boolean getIsBpEnabled() {
        return bpEnabled;
    }

    /**
     * Method to check whether device GCM config is sent to server or not
     * @return
     */
    public boolean getIsGCMTokenSentToServer() {
        return gcmTokenSentToServer;
    }

    /**
     * Method to set gcm token sent to server or not
     * @param value
     */
    public void setIsGCMTokenSentToServer(boolean value) {
        LemLog.debug("setIsGCMTokenSentToServer to " + value);
        synchronized (this) {
            // Setting this to false makes the next AnalyzeCaching send pass attach the token
            // again.
            gcmTokenSentToServer = value;
        }
    }

    /**
     * Gets gcm token
     *
     * @return gcm token
     */
    public String getGcmToken() {
        if (!initialized) {
            init(false);
        }
        // The token stored by setGCMToken or fetched during loadConfig, whichever came last, or an
        // empty string if neither has arrived yet.
        String gcmToken = (String) configValues.get("gcmToken");
        if (!TextUtils.isEmpty(gcmToken)) {
            return gcmToken;
        }
        return "";
    }

    /**
     * Method to get data caching enabled or not
     * @return
     */
    boolean isDataCachingEnabled() {
        // Package-private; false until a load reads the DATA_CACHING key.
        return dataCachingEnabled;
    }

    /**
     * Gets WriteKey
     *
     * @return WriteKey
     */
    public String getWriteKey() {
        if (!initialized) {
            init(false);
        }
        // Null until a load has reached the write-key step with a non-empty key.
        return (String) configValues.get("write_key");
    }

    /**
     * Gets analyze endpoint URL
     *
     * @return URL
     */
    public String getAnalyzeEndPointURL() {
        if (!initialized) {
            init(false);
        }
        // Plain concatenation onto the stored base; the analyze, logging and payload URLs all
        // derive from the same SERVER_URL value.
        return (String) configValues.get("analyzeURL") + "/analyze/analyze.php";
    }

    /**
     * Gets endpoint URL for logging
     *
     * @return URL
     */
    public String getLoggingEndPointURL() {
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("analyzeURL") +"/analyze/ael";
    }
    /**
     * Gets notification icon reference
     *
     * @return int
     */
    public int getNotificationIcon() {
        if (!initialized) {
            init(false);
        }
       // Unboxes the Integer stored during push setup; with push disabled no entry exists, so call
       // this only after a load with push enabled.
       return (int)configValues.get("notification_icon");
    }

    /**
     * Gets small notification icon reference
     *
     * @return int
     */
    public int getNotificationIconSmall() {
        if (!initialized) {
            init(false);
        }
        return (int)configValues.get("notification_icon_small");
    }

    /**
     * Gets GCM Service Name
     *
     * @return gcm service name
     */
    public String getAppGCMService() {
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("appGcmService");
    }

    /**
     * Gets the app's own Huawei push service, which receives messages not sent by Garvalor
     *
     * @return huawei service name
     */
    public String getAppHuaweiService() {
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("appHuaweiService");
    }

    /**
     * Gets the URL from which pending notification payloads are pulled
     *
     * @return URL
     */
    public String getNotificationPayloadFetchURL() {
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("analyzeURL") + "/notification/payload";
    }

    /**
     * Sets the base URL of the notification centre API
     *
     * @param url base URL
     * @return false, leaving the stored URL unchanged, when url is not a valid http(s) URL
     */
    public boolean setNotificationCenterUrl(String url) {
        // A URL must pass three checks: it is non-empty, it has an http or https scheme per
        // URLUtil, and it matches the WEB_URL pattern. For example, an ftp scheme fails the second
        // check.
        if (TextUtils.isEmpty(url) || !URLUtil.isNetworkUrl(url) || !Patterns.WEB_URL.matcher(url).matches()) {
            LemLog.error("ConfigManager.setNotificationCenterUrl. Invalid URL " + url);
            return false;
        }
        configValues.put("notificationCenterUrl", url);
        return true;
    }

    /**
     * Gets the base URL of the notification centre API
     *
     * @return URL
     */
    public String getNotificationCenterUrl() {
        // Unlike the other URL getters, this does not trigger a load; it returns null until
        // setNotificationCenterUrl succeeds, since loadConfig never sets this key.
        return (String) configValues.get("notificationCenterUrl");
    }

    /**
     * Gets bp Service Url
     *
     * @return bp service url
     */
    public String getBpEndpoint() {
        if (!initialized) {
            init(false);
        }
        // Null unless a source gave ADSERVER_URL a non-empty value.
        return (String) configValues.get("bpURL");
    }

    /**
     * Gets Consent URL
     *
     * @return URL
     */
    public String getConsentEndpoint() {
        if (!initialized) {
            init(false);
        }
        // Null when neither source supplied a non-empty consent URL.
        return (String) configValues.get("Garvalor.Consent_URL");
    }


    public String getDeeplinkPrefix() {
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("appDlPrefix");
    }
        /**
         * Gets user Id
         *
         * @return user id
         */
    public String getUserId() {
        // User id, SDK id and push subscription type live only in shared preferences, so they
        // persist across launches and need no load.
        return Utils.getInstance(appContext).getStringFromSharedPrefs("userId");
    }

    /**
     * Sets userid
     *
     * @param userId
     */
    public void setUserId(String userId) {
        Utils.getInstance(appContext).setStringInSharedPrefs("userId", userId);
    }

    /**
     * Removes userid
     *
     */
    public void removeUserId() {
        Utils.getInstance(appContext).removeSharedPreferences("userId");
    }

    /**
     * Gets the stored SDK id
     *
     * @return sdk id
     */
    public String getGarvalorId() {
        return Utils.getInstance(appContext).getStringFromSharedPrefs("lemid");
    }

    /**
     * Sets the stored SDK id
     *
     * @param lemId
     */
    public void setGarvalorId(String lemId) {
        Utils.getInstance(appContext).setStringInSharedPrefs("lemid", lemId);
    }

    /**
     * Removes the stored SDK id
     *
     */
    public void removeGarvalorId() {
        Utils.getInstance(appContext).removeSharedPreferences("lemid");
    }

    /**
     * Method to get push subscription type
     * @return subscription type
     */
    public String getPushSubType() {
        return Utils.getInstance(appContext).getStringFromSharedPrefs("pushSubType");
    }

    /**
     * Method to set push subscription type
     * @param subscriptionType
     */
    public void setPushSubType(String subscriptionType) {
        Utils.getInstance(appContext).setStringInSharedPrefs("pushSubType", subscriptionType);
    }

    /**
     * Method to set gcm token in shared preferences
     * @param gcmToken
     */
    public void setGCMToken(String gcmToken) {
        // The order is: persist the token, update the in-memory copy that getGcmToken reads,
        // record the app version code, mark the token unsent so the next send pass carries it,
        // then notify any listener.
        Utils.getInstance(appContext).setStringInSharedPrefs("gcmToken", gcmToken);
        configValues.put("gcmToken", gcmToken);
        Utils.getInstance(appContext).setIntInSharedPrefs("appversion", Utils.getInstance(appContext).getAppVersionCode());
        setIsGCMTokenSentToServer(false);
        if (this.gcmRegistrationListener != null) {
            LemLog.debug("sending gcm token to GCMRegistrationListener");
            this.gcmRegistrationListener.onGCMRegistration(gcmToken);
        }
    }

    /**
     * Gets the push token stored by setGCMToken, whichever vendor issued it
     *
     * @return push token
     */
    public String getToken() {
        // Reads shared preferences directly, so unlike getGcmToken it never sees a token that has
        // only reached configValues from the Firebase callback.
        return Utils.getInstance(appContext).getStringFromSharedPrefs("gcmToken");
    }

    /**
     * Records which push vendor issued the stored token: 1 for FCM, 2 for HMS
     *
     * @param pushVendor vendor id
     */
    public void setPushVendor(int pushVendor) {
        Utils.getInstance(appContext).setIntInSharedPrefs("pushVendor", pushVendor);
    }

    /**
     * FCM unless a token from HMS has been recorded
     */
    public boolean isGCMPushVendor() {
        // Any stored vendor value other than 2, including whatever the preference returns when it
        // is unset, counts as FCM.
        return !isHuaweiPushVendor();
    }

    public boolean isHuaweiPushVendor() {
        return Utils.getInstance(appContext).getIntFromSharedPrefs("pushVendor") == 2;
    }

    /**
     * Method to set the gcm registration listener callback
     * @param callback
     */
    void setGcmRegistrationListener(GCMRegistrationListener callback) {
        // Only one listener is kept; a new call replaces the earlier one, and null stops the
        // callbacks.
        this.gcmRegistrationListener = callback;
    }

    /**
     * Method to check if SDK configuration done
     * @return
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void setRSAKeys(String publicKey, String privateKey) {
        // The two keys are stored under separate preference names, and the two getters below read
        // them back.
        Utils.getInstance(appContext).setStringInSharedPrefs("lemRSAPublicKey", publicKey);
        Utils.getInstance(appContext).setStringInSharedPrefs("lemRSAPrivateKey", privateKey);
    }

    public String getRSAPublicKey() {
        return Utils.getInstance(appContext).getStringFromSharedPrefs("lemRSAPublicKey");
    }

    public String getRSAPrivateKey() {
        return Utils.getInstance(appContext).getStringFromSharedPrefs("lemRSAPrivateKey");
    }

}
