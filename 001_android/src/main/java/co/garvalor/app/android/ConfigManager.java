/*
 * Loads the SDK settings from the app manifest's meta-data into static fields and a static map,
 * once per process unless a reload is asked for. Most getters call init(false) first, so the first
 * read triggers loading. When push is enabled, loading also asks Firebase for a registration token
 * in the background, resolves notification icons, creates notification channels and may schedule
 * the geofence job. The user ID, push token, app version and key pair are kept in shared
 * preferences through Utils rather than in memory.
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

import androidx.annotation.NonNull;

import co.garvalor.app.android.push.GCMRegistrationListener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class ConfigManager {
    private static ConfigManager instance;
    /**
     * Static, so it is set by the single constructor call and used by every method.
     */
    private static Context appContext;
    /**
     * Holds the string and icon values read in loadConfig, plus the push token once the Firebase
     * listener delivers it.
     */
    private static Map<String, Object> configValues = new HashMap<>();
    private static boolean initialized = false;
    /**
     * Kept in memory only, so it starts false in each process; setGCMToken resets it to false.
     */
    private static boolean gcmTokenSentToServer = false;
    private static boolean dataCachingEnabled = false;
    private static boolean schedulerStarted = false;
    /**
     * Starts true and is set false when push is disabled or when the push setup below throws.
     */
    private static boolean notificationEnabled = true;
    private static boolean pushEnabled = false;
    private static boolean geoFenceEnabled = false;
    private static boolean inAppEnabled = false;
    private static boolean bpEnabled = false;
    private GCMRegistrationListener gcmRegistrationListener;

    /**
     * Only the first getInstance call reaches this constructor, so the first caller's context is
     * the one stored.
     */
    private ConfigManager(Context context) {
        appContext = context;
    }

    public synchronized static ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context);
        }
        return instance;
    }

    /**
     * Returns false when the context is null, the package lookup fails, the Play Services check
     * fails, or the write key or server URL is missing. Flags set before such an early return keep
     * their new values. Each optional key that is absent leaves its flag or map entry as it was,
     * which matters when reloading.
     */
    private boolean loadConfig() {
        if (appContext == null) {
            LemLog.error("ConfigManager.loadConfig. Context is null");
            return false;
        }

        ApplicationInfo ai = null;
        try {
            ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            LemLog.error("ConfigManager.NameNotFoundException. " + e.getMessage());
            return false;
        }
        Bundle bundle = ai.metaData;
        if(!Utils.getInstance(appContext).checkPlayServices()){
            LemLog.error("ConfigManager.loadConfig. GooglePlayService Error");
            return false;
        }

        // If the manifest has no meta-data the bundle is null and this throws; init catches it and
        // initialized keeps its earlier value.
        if (bundle.containsKey("Garvalor.DEBUG_MODE")) {
            boolean debug = bundle.getBoolean("Garvalor.DEBUG_MODE");
            LemLog.debug("loadConfig : setting the debug mode to " + debug);
            // Changes a global debug switch that the logging and map printing below depend on.
            LemConstants.DEBUG = debug;
        }

        // Objects.toString also accepts values that the manifest stores as numbers, for which
        // getString would return null; a missing key stays null.
        String write_key = Objects.toString(bundle.get("Garvalor.WRITE_KEY"), null);
        if (!TextUtils.isEmpty(write_key)) {
            configValues.put("write_key", write_key);
        } else {
            LemLog.error("ConfigManager.loadConfig. Write Key not found");
            return false;
        }

        // Fetch android advertising id
        String advId = Utils.getInstance(appContext).getAdvertisingId();
        if (!TextUtils.isEmpty(advId)) {
            configValues.put("adv_id", advId);
        }

        // Read with getString, so this value must be a string in the manifest; the endpoint
        // getters append paths to it.
        String analyzeURL = bundle.getString("Garvalor.SERVER_URL");
        if (!TextUtils.isEmpty(analyzeURL)) {
            configValues.put("analyzeURL",analyzeURL);
        } else {
            LemLog.error("ConfigManager.loadConfig. endPointURL not found");
            return false;
        }

        if (bundle.containsKey("Garvalor.Consent_URL")) {
            String consentUrl = bundle.getString("Garvalor.Consent_URL");
            configValues.put("Garvalor.Consent_URL",consentUrl);
        }

        if (bundle.containsKey("Garvalor.DATA_CACHING")) {
            dataCachingEnabled = bundle.getBoolean("Garvalor.DATA_CACHING");
        }

        if (bundle.containsKey("Garvalor.ENABLE_PUSH")) {
            pushEnabled = bundle.getBoolean("Garvalor.ENABLE_PUSH");
        }

        if (bundle.containsKey("Garvalor.ENABLE_GEOFENCE")) {
            geoFenceEnabled = bundle.getBoolean("Garvalor.ENABLE_GEOFENCE");
            // Also persisted as the text "true" or "false" so it can be read from shared
            // preferences.
            Utils.getInstance(appContext).setStringInSharedPrefs("Garvalor.ENABLE_GEOFENCE", String.valueOf(geoFenceEnabled));
        }

        if (bundle.containsKey("Garvalor.ENABLE_INAPP")) {
            inAppEnabled = bundle.getBoolean("Garvalor.ENABLE_INAPP");
        }

        if (bundle.containsKey("Garvalor.ENABLE_BP")) {
            bpEnabled = bundle.getBoolean("Garvalor.ENABLE_BP");
        }

        if(bundle.containsKey("Garvalor.ADSERVER_URL")){
             String bpUrl = bundle.getString("Garvalor.ADSERVER_URL");
             configValues.put("bpURL",bpUrl);
        }

        if (bundle.containsKey("App.DeepLinkPrefix")) {
            String appDlPrefix = bundle.getString("App.DeepLinkPrefix");
            configValues.put("appDlPrefix",appDlPrefix);
        }

        if(bundle.containsKey("Garvalor.ENABLE_GEO_TEST_LOCAL_NOTIFICATIONS")){
            LemConstants.TEST_LOCAL_NOTIFICATIONS =  bundle.getBoolean("Garvalor.ENABLE_GEO_TEST_LOCAL_NOTIFICATIONS");
        }

        if (getIsPushEnabled()) {
            try {
                String gcmToken = "";
                // The listener runs later on completion and only then puts the token into the map;
                // it does not change the local gcmToken.
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                if (!task.isSuccessful()) {
                                    LemLog.error("Fetching FCM registration token failed" +task.getException());
                                    return;
                                }

                                // Get new FCM registration token
                                String token = task.getResult();
                                if(!TextUtils.isEmpty(token)) {
                                    LemLog.info("gcmToken: " + token);
                                    configValues.put("gcmToken", token);
                                }
                            }
                        });
                // The local value is still empty at this point, so the token is always read from
                // the copy setGCMToken stored in shared preferences.
                if(TextUtils.isEmpty(gcmToken)){
                    gcmToken=Utils.getInstance(appContext).getStringFromSharedPrefs("gcmToken");
                }

                // getInt returns 0 for a missing key; an ID of 0 fails the resource lookup, so the
                // app icon is used instead.
                int notificationIcon = bundle.getInt("Garvalor.NOTIFICATION_ICON");
                // An adaptive icon on Android 8 or later makes the check throw instead of
                // returning false, which skips the rest of this block: no icons are stored, no
                // channels are created and notifications are disabled in the catch below.
                if (!(isValidNotificationIcon(appContext,notificationIcon))) {
                    notificationIcon = getAppIcon(appContext);
                }
                configValues.put("notification_icon",notificationIcon);

                int notificationIconSmall = bundle.getInt("Garvalor.NOTIFICATION_ICON_SMALL");
                if (!(isValidNotificationIcon(appContext,notificationIconSmall))) {
                    notificationIconSmall = getAppIcon(appContext);
                }
                configValues.put("notification_icon_small",notificationIconSmall);
                createNotificationChannels();
                if(!TextUtils.isEmpty(gcmToken)) {
                    if (getIsGeoFenceEnabled()) {
                        // Scheduling needs a stored token and geofencing enabled. The mere
                        // presence of the DISABLE_SCHEDULER key blocks it, whatever its value, and
                        // the static flag limits it to once per process.
                        if (!bundle.containsKey("Garvalor.DISABLE_SCHEDULER") && !schedulerStarted) {
                            GarvalorHelper.getInstance(appContext).scheduleJob(appContext);
                            schedulerStarted = true;
                        }
                    }
                }

            }  catch (Exception e) {
                LemLog.error("Disabling notification service. " + e.getMessage());
                notificationEnabled = false;
            }
        }else {
            notificationEnabled = false;
        }

        if(bundle.containsKey("Garvalor.APP_GCM_SERVICE")){
            String appGcmService = bundle.getString("Garvalor.APP_GCM_SERVICE");
            configValues.put("appGcmService",appGcmService);
        }



        if (LemConstants.DEBUG) {
            Utils.printHashmap(configValues);
        }
        LemLog.info("configuration loading finished");
        return true;
    }

    private void createNotificationChannels(){
        // Channels exist only from API 26 on; older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LemLog.info("createNotificationChannels");
            Utils.getInstance(appContext).createNotificationChannel("fcm_default_channel","Default",NotificationManager.IMPORTANCE_LOW);
            Utils.getInstance(appContext).createNotificationChannel("lem_channel_id_0","Recommendation",NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * Returns true when the ID names an existing resource and false when it does not; an adaptive
     * icon on API 26 or later makes it throw instead.
     */
    private boolean isValidNotificationIcon(Context context ,int resourceId) throws Exception {
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if(appContext.getDrawable(resourceId) instanceof AdaptiveIconDrawable){
                    LemLog.warn("Resource is an AdaptiveIcon. This is not supported in android 8 notifications");
                    throw new Exception("Resource is an AdaptiveIcon. This is not supported in android 8 notifications.");
                }
            }
            context.getResources().getResourceName(resourceId);
            return true;
        } catch (Resources.NotFoundException e) {
            LemLog.error("Invalid resource Id "+e);
            return false;
        }
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    private int getAppIcon(Context context) {
        int appIconResId = 0;
        try {
            appIconResId = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).icon;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            LemLog.error("ConfigurationProvider:getAppIcon: nameNotFoundException" + nameNotFoundException);
        }
        return appIconResId;
    }

    /**
     * @param reload To reload the configuration
     * @return Initialize state
     */
    public synchronized boolean init(boolean reload) {
        // Synchronized, so concurrent first reads from the getters load the configuration only
        // once.
        LemLog.debug("ConfigurationManger.init reloadConfig ="+reload);
        try {
            // Without reload, a successful earlier load is reused; after a failed load, each call
            // tries again.
            if (initialized && !reload) {
                return initialized;
            }
            initialized = loadConfig();

        } catch (Throwable e) {
            LemLog.error("Exception in ConfigManager.init with error " + e);
        }
        return initialized;
    }

    public boolean getIsNotificationEnabled() {
        return notificationEnabled;
    }

    public boolean getIsPushEnabled() {
        return pushEnabled;
    }

    public boolean getIsGeoFenceEnabled() {
        return geoFenceEnabled;
    }

    public boolean getIsInAppEnabled() {
        return inAppEnabled;
    }

    public boolean getIsBpEnabled() {
        return bpEnabled;
    }

    boolean isGCMTokenSentToServer() {
        return gcmTokenSentToServer;
    }

    void setGCMTokenSentToServer(boolean value) {
        LemLog.debug("setIsGCMTokenSentToServer to "+value);
        synchronized (this){
            gcmTokenSentToServer = value;
        }

    }

    /**
     * Returns only the in-memory token set by the Firebase listener, or an empty string when there
     * is none; it does not read the stored copy.
     */
    String getGCMToken(){

        if(!initialized){
            init(false);
        }
        String gcmToken = (String)configValues.get("gcmToken");

        if(!TextUtils.isEmpty(gcmToken)){
            return gcmToken;
        }
        else{
            return "";
        }
    }

    boolean isDataCachingEnabled() {
        return dataCachingEnabled;
    }

    public String getWriteKey() {
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("write_key");
    }

    String getAnalyzeEndpoint() {
        if (!initialized) {
            init(false);
        }
        // For a base value "host" this gives "host/analyze/analyze.php".
        return (String) configValues.get("analyzeURL")+"/analyze/analyze.php";
    }

    public String getLoggingEndPointURL(){
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("analyzeURL")+"/analyze/ael";
    }

    public int getNotificationIcon() {
        if (!initialized) {
            init(false);
        }
        // The icon entries are stored only by the push setup in loadConfig.
        return (int) configValues.get("notification_icon");
    }

    public int getNotificationIconSmall() {
        if (!initialized) {
            init(false);
        }
        return (int) configValues.get("notification_icon_small");
    }

    public String getAppGCMService(){
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("appGcmService");
    }

    public String getBpEndpoint(){
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("bpURL");
    }

    public String getConsentEndpoint(){
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("Garvalor.Consent_URL");
    }

    public String getDeeplinkPrefix(){
        if (!initialized) {
            init(false);
        }
        return (String) configValues.get("appDlPrefix");
    }

    public String getUserId(){
        return Utils.getInstance(appContext).getStringFromSharedPrefs("userId");
    }

    public void setUserId(String value){
        Utils.getInstance(appContext).setStringInSharedPrefs("userId",value);
    }

    /**
     * Storing the token also records the current app version code and marks the token as not yet
     * sent, so the next sendCachedMessages adds it to the device context. The token is stored in
     * shared preferences only, not in the config map.
     */
    public void setGCMToken(String token){
        Utils.getInstance(appContext).setStringInSharedPrefs("gcmToken",token);
        Utils.getInstance(appContext).setIntInSharedPrefs("appversion", Utils.getInstance(appContext).getAppVersionCode());
        // setting this to false so as to send the new token to server
        this.setGCMTokenSentToServer(false);
        if(gcmRegistrationListener!=null) {
            LemLog.debug("sending gcm token to GCMRegistrationListener");
            gcmRegistrationListener.onGCMRegistration(token);
        }
    }

    /**
     * The listener set here is called by setGCMToken with each new token.
     */
    void setGCMRegistrationListener(GCMRegistrationListener listener){
        this.gcmRegistrationListener = listener;
    }

    public boolean isInitialized(){
        return initialized;
    }

    /**
     * Both keys are stored under fixed preference names and read back by the two getters below.
     */
    public void setRSAKeys(String publicKey, String privateKey){
        Utils.getInstance(appContext).setStringInSharedPrefs("lemRSAPublicKey",publicKey);
        Utils.getInstance(appContext).setStringInSharedPrefs("lemRSAPrivateKey",privateKey);
    }

    public String getRSAPublicKey(){
        return Utils.getInstance(appContext).getStringFromSharedPrefs("lemRSAPublicKey");
    }

    public String getRSAPrivateKey(){
        return Utils.getInstance(appContext).getStringFromSharedPrefs("lemRSAPrivateKey");
    }

}
