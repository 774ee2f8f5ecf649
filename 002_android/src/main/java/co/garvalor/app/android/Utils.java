/*
 * Gathers app, device, screen and advertising details and builds JSON payloads from them, and
 * wraps one SharedPreferences file for typed reads and writes. A single instance comes from
 * getInstance, and the Context it is given is kept in a static field that every instance method
 * uses. The app name, version, version code and namespace are looked up on first use and cached in
 * static fields. getContextObject and getStandardParams call these getters to fill a nested or a
 * flat JSON object. Other helpers recognise push payloads by their keys, URL-encode and decode
 * strings, create notification channels and turn query strings into JSON.
 */
package co.garvalor.app.android;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Set only by the constructor, so it keeps the Context from the first getInstance call for the
     * life of the process.
     */
    private static Context context;
    private static Utils instance;

    private static String appName;
    private static String appVersion;
    private static String appNamespace;
    /**
     * -1 means the version code has not been looked up yet; if the lookup fails it stays -1 and is
     * retried on the next call.
     */
    private static int appVersionCode = -1;

    private Utils(Context context) {
        Utils.context = context;
    }

    /**
     * Synchronized so concurrent first calls create only one instance; the context argument of any
     * later call is ignored.
     */
    public static synchronized Utils getInstance(Context context) {
        if (instance == null) {
            instance = new Utils(context);
        }
        return instance;
    }

    private int getScreenWidth() {
        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.widthPixels;
    }

    private int getScreenHeight() {
        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.heightPixels;
    }

    /**
     * The density scale factor relative to a 160 dpi baseline, so a 320 dpi screen gives 2.0.
     */
    private float getScreenDensity() {
        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);

        return metrics.density;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private String getInstallDate() {
        try {
            // Above FROYO the package's firstInstallTime is used; on older releases the APK file's
            // modification time is used instead. Either way the result looks like
            // "yyyyMMdd-HHmmss", so 09:05:07 on a given day ends in "-090507".
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(packageInfo.firstInstallTime));
            } else {
                String sourceDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
                return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date(new File(sourceDir).lastModified()));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LemLog.error("DeviceManager.getInstallDate " + e.getMessage());
        }
        // Reached only when the package lookup throws, giving an empty string.
        return "";
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private String getLastUpdatedDate() {
        try {
            String deviceDate;
            Date lastUpdatedDate;
            // Same choice as getInstallDate, but with lastUpdateTime, which changes whenever the
            // app is updated.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                lastUpdatedDate = new Date(packageInfo.lastUpdateTime);
                deviceDate = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(lastUpdatedDate);
            } else {
                String sourceDir = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir;
                lastUpdatedDate = new Date(new File(sourceDir).lastModified());
                deviceDate = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(lastUpdatedDate);
            }
            return deviceDate;
        } catch (PackageManager.NameNotFoundException e) {
            LemLog.error("DeviceManager.getLastUpdatedDate " + e.getMessage());
        }
        return "";
    }

    /**
     * Logs each entry at debug level, one line per key.
     */
    protected static void printHashmap(Map<String, Object> map) {
        LemLog.debug("Printing hashMap");
        // Using For Each Loop and map.entrySet()
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            LemLog.debug("Key = " + entry.getKey() + ", Value = " + entry.getValue());
        }
    }

    public boolean isPushFromGarvalor(Bundle data) {
        LemLog.debug("Utils.isPushFromGarvalor");
        // A null bundle counts as "not ours" instead of throwing.
        if (data == null) {
            LemLog.error("isPushFromGarvalor:No Intent extra available");
            return false;
        }
        // The match is case-insensitive, so "Garvalor" or "GARVALOR" also count.
        if (data.containsKey("push_from") && data.getString("push_from").compareToIgnoreCase("garvalor") == 0) {
            return true;
        }
        return false;
    }

    public boolean isPushFromGarvalor(Map<String, String> data) {
        LemLog.debug("Utils.isPushFromGarvalor");
        // Same test as the Bundle variant, for payloads already in map form.
        if (data == null) {
            return false;
        }
        if (data.containsKey("push_from") && data.get("push_from").compareToIgnoreCase("garvalor") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds a nested object with library, app, device, screen and userAgent sections. The local
     * JSONObject named context hides the static field here, but the getters still read the static
     * Context. If anything throws, for example because userTraitMap is null, filling stops and the
     * sections added so far are returned.
     */
    public JSONObject getContextObject(HashMap<String, String> userTraitMap) {
        JSONObject context = new JSONObject();
        try {
            JSONObject lib = new JSONObject();
            lib.put("name", "garvalor-android");
            lib.put("version", LemConstants.SDK_API_VER);
            context.put("library", lib);

            JSONObject app = new JSONObject();
            String appBuild = Integer.toString(getAppVersionCode());
            app.put("name", getAppName());
            app.put("version", getAppVersion());
            app.put("build", appBuild);
            context.put("app", app);

            JSONObject device = new JSONObject();
            String token = userTraitMap.get("token");
            device.put("id", getDeviceId());
            device.put("advertisingId", getAdvertisingId());
            // isLAT may return null, and JSONObject.put with a null value removes the key, so
            // adTrackingEnabled is left out when nothing is stored; the same applies to a missing
            // token.
            device.put("adTrackingEnabled", isLAT());
            device.put("manufacturer", getManufacturer());
            device.put("model", getModel());
            device.put("type", "android");
            device.put("token", token);
            context.put("device", device);

            JSONObject screen = new JSONObject();
            screen.put("width", getScreenWidth());
            screen.put("height", getScreenHeight());
            screen.put("density", getScreenDensity());
            context.put("screen", screen);

            JSONObject userAgent = new JSONObject();
            userAgent.put("osType", "Android");
            userAgent.put("osVersion", getOSVersion());
            context.put("userAgent", userAgent);

        } catch (Throwable t) {
            LemLog.error(t.toString());
        }
        return context;
    }

    /**
     * Adds flat keys to the caller's object and returns that same object. Any exception is
     * swallowed, which leaves the keys added before it in place.
     */
    public JSONObject getStandardParams(JSONObject json) {
        try {
            json.put("msgId", UUID.randomUUID().toString());
            json.put("adv_id", getAdvertisingId());
            // cb carries the same advertising id as adv_id.
            json.put("cb", getAdvertisingId());
            json.put("is_lat", isLAT());
            json.put("app_name", getAppName());
            json.put("app_namespace", getAppNameSpace());
            json.put("i_dt", getInstallDate());
            json.put("u_dt", getLastUpdatedDate());
            json.put("sdk_build_version", LemConstants.SDK_API_VER);
            json.put("sdk_build_name", "garvalor-android");
            json.put("app_ver", getAppVersion());
            json.put("app_build", getAppVersionCode());
            json.put("density", getScreenDensity());
            json.put("timezone", TimeZone.getDefault().getID());
            // Computed once so originalTimestamp and sentAt hold identical ISO-8601 strings with
            // the local offset.
            final String dateString = new DateTime().toString();
            json.put("originalTimestamp", dateString);
            json.put("sentAt", dateString);
            json.put("lemnisksdk", 1);
            json.put("csm", 3);
        } catch (Throwable e) {
        }
        return json;
    }

    /**
     * Trims before encoding, so " a b " becomes "a+b". A null input, or a failure during encoding,
     * returns altRet.
     */
    public String encodeString(String toEncode, String altRet) {
        String retStr = altRet;
        if (toEncode == null)
            return retStr;
        try {
            retStr = URLEncoder.encode(toEncode.trim(), "UTF-8");
        } catch (Throwable t) {
            LemLog.error(t.toString());
        }
        return retStr;
    }

    /**
     * Trims and then decodes, so "a+b%26c" becomes "a b&c". A null input, or a malformed escape
     * such as "%zz" (which makes URLDecoder throw), returns altRet.
     */
    public String decodeString(String toDecode, String altRet) {
        String retStr = altRet;
        if (toDecode == null)
            return retStr;
        try {
            retStr = URLDecoder.decode(toDecode.trim(), "UTF-8");
        } catch (Throwable t) {
            LemLog.error(t.toString());
        }
        return retStr;
    }

    /**
     * Checks if Google Play Services is available on the current device
     */
    public boolean checkPlayServices() {
        // Returns true only for SUCCESS. Resolvable and unsupported results are logged at
        // different levels, but both return false, as does any exception.
        if(context == null) {
            LemLog.error("Utils.CheckPlayService. Context is null");
            return false;
        }
        try {
            GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
            int resultCode = gApi.isGooglePlayServicesAvailable(context);
            if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            } else if (gApi.isUserResolvableError(resultCode)) {
                LemLog.info("Garvalor", "Google play services error. Is user resolvable with resultcode " + resultCode);
            } else {
                LemLog.error("Garvalor", "This device is not supported.");
            }
            return false;
        }
        catch (Throwable t){
            LemLog.error("Garvalor", "Utils.CheckPlayService." + t);
        }
        return false;
    }

    /**
     * Reads "advId" from preferences and URL-encodes it, giving "" when nothing is stored.
     */
    public String getAdvertisingId() {
        String retVal = null;
        if(getSharedPreferences().getString("advId", null) != null) {
            retVal = getSharedPreferences().getString("advId", null);
        }
        return encodeString(retVal, "");
    }

    /**
     * Returns the stored "isLAT" value only when an "advId" is also stored, otherwise null. Unlike
     * the id, it is not URL-encoded.
     */
    public String isLAT() {
        String retVal = null;
        if(getSharedPreferences().getString("advId", null) != null) {
            retVal = getSharedPreferences().getString("isLAT", null);
        }
        return retVal;
    }

    protected void fetchAdvertisingID() {
        LemLog.debug("In fetchAdvertisingID...");
        // The async fetch is started only while no advertising id is stored, so repeated calls
        // after a successful store do nothing.
        if (getAdvertisingId().isEmpty()) {
            (new FetchAdvidAsync(context, getSharedPreferences())).startAsync();
        }
    }

    public String getAppVersion() {
        // The raw versionName is cached and encoded on each return; if the lookup fails the cache
        // stays null, the result is "", and the lookup is retried next time.
        if (appVersion == null) {
            try {
                appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                LemLog.error("DeviceManager.getAppVersion " + e);
            }
        }
        return encodeString(appVersion, "");
    }

    public int getAppVersionCode() {
        if (appVersionCode == -1) {
            try {
                appVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                LemLog.error("DeviceManager.getAppVersionCode " + e);
            }
        }
        return appVersionCode;
    }

    protected String getAppName() {
        if (appName == null) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            // A labelRes of 0 means the label is not a string resource, so the literal
            // nonLocalizedLabel is used instead.
            int stringId = context.getApplicationInfo().labelRes;
            appName = stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
        }
        return encodeString(appName, "");
    }

    protected String getAppNameSpace() {
        if (appNamespace == null) {
            // The package name serves as the namespace and is cached unencoded.
            appNamespace = context.getPackageName();
        }
        return encodeString(appNamespace, "");
    }


    protected String getModel() {
        return Build.MODEL;
    }

    protected String getManufacturer() {
        return Build.MANUFACTURER;
    }

    protected String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceId() {
        // Returns the platform's Settings.Secure ANDROID_ID for this device.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected SharedPreferences getSharedPreferences() {
        // Every preference helper below reads and writes this one private file named "GARVALOR".
        return context.getSharedPreferences("GARVALOR", Context.MODE_PRIVATE);
    }

    public String getStringFromSharedPrefs(String key) {
        return getSharedPreferences().getString(key, null);
    }

    /**
     * commit writes synchronously; the string-set and remove helpers use apply, which writes in
     * the background.
     */
    public void setStringInSharedPrefs(String key, String value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setStringSetInSharedPrefs(String key, Set<String> value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putStringSet(key, value);
        editor.apply();
    }

    /**
     * Adds value to the string set stored under key, creating the set when none is stored.
     */
    public void addStringValueInSetFromSharedPrefs(String key, String value) {
        Set<String> storedSet = getStringSetFromSharedPrefs(key);
        // The set returned by SharedPreferences must not be modified, so a copy is stored.
        Set<String> newSet = storedSet == null ? new HashSet<String>() : new HashSet<String>(storedSet);
        newSet.add(value);
        setStringSetInSharedPrefs(key, newSet);
    }

    /**
     * Stores the map as a JSON object of string arrays.
     */
    public void saveHashMap(String key, HashMap<String, Set<String>> map) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
                json.put(entry.getKey(), new JSONArray(entry.getValue()));
            }
        } catch (JSONException e) {
            LemLog.error("Utils.saveHashMap " + e);
        }
        setStringInSharedPrefs(key, json.toString());
    }

    /**
     * Reads back a map stored by saveHashMap; an empty map when none is stored or it cannot be
     * parsed.
     */
    public HashMap<String, Set<String>> getHashMap(String key) {
        // Entries read before a value that is not an array are kept; the JSONException stops the
        // loop, and the map is returned with what it has so far.
        HashMap<String, Set<String>> map = new HashMap<>();
        String stored = getStringFromSharedPrefs(key);
        if (TextUtils.isEmpty(stored)) {
            return map;
        }
        try {
            JSONObject json = new JSONObject(stored);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String mapKey = keys.next();
                map.put(mapKey, getSetOfStringFromJSONArray(json.getJSONArray(mapKey)));
            }
        } catch (JSONException e) {
            LemLog.error("Utils.getHashMap " + e);
        }
        return map;
    }

    /**
     * Each element is read with optString, and duplicate strings collapse into one set entry.
     */
    public Set<String> getSetOfStringFromJSONArray(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.optString(i));
        }
        return set;
    }

    /**
     * Every value is read with optString, so numbers, booleans and nested objects come back as
     * their text.
     */
    public Map<String, String> getMapOfStringFromJSON(JSONObject json) {
        Map<String, String> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.optString(key));
        }
        return map;
    }

    /**
     * A null list gives null, so callers using putOpt leave the key out.
     */
    public JSONArray getJSONArrayFromList(List list) {
        return list == null ? null : new JSONArray(list);
    }

    /**
     * A missing key reads as false.
     */
    public boolean getBooleanFromSharedPrefs(String key) {
        return getSharedPreferences().getBoolean(key, false);
    }

    public void setBooleanInSharedPrefs(String key, boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public Set<String> getStringSetFromSharedPrefs(String key) {
        return getSharedPreferences().getStringSet(key, null);
    }

    /**
     * A missing key reads as -1, which cannot be told apart from a stored -1.
     */
    public int getIntFromSharedPrefs(String key) {
        return getSharedPreferences().getInt(key,-1);
    }

    public void setIntInSharedPrefs(String key, int value) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void removeSharedPreferences(String key){
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * A channel is created only when none exists with this id, so an existing channel keeps its
     * own name and importance. New channels get vibration and lights turned on, and any exception
     * is logged, not thrown.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public void createNotificationChannel(String channelId, String channelName, int importance) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);
            if(notificationChannel == null) {
                LemLog.info("Creating notification channel with id = "+ channelId + " name = " + channelName);
                notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        } catch(Exception ex){
            LemLog.error("Exception in createNotificationChannel: "+ex.getMessage());
        }
    }

    /**
     * True only when "lem_push_type" equals "inapp", ignoring case; a null map gives false.
     */
    public boolean isInAppMessage(Map<String, String> data) {
        LemLog.debug("Utils.isInAppMessage");
        if (data == null) {
            return false;
        }
        if (data.containsKey("lem_push_type") && data.get("lem_push_type").compareToIgnoreCase("inapp") == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same as the three-argument form, but fills a new empty object.
     */
    public JSONObject getJsonFromUrl(String queryParams, boolean decodeString) {
        return getJsonFromUrl(queryParams, decodeString, new JSONObject());
    }
    /**
     * Parses "k=v" pairs separated by "&" into fetchedJson, overwriting keys already there; a
     * later duplicate key wins. When decodeString is set, the whole string is decoded first, so an
     * encoded "%26" becomes a separator.
     */
    public JSONObject getJsonFromUrl(String queryParams, boolean decodeString, JSONObject fetchedJson) {
        if (!TextUtils.isEmpty(queryParams)) {
            String url;
            if(decodeString) {
                url = decodeString(queryParams, "");
            } else {
                url = queryParams;
            }
            LemLog.debug("Original url is: " + url);

            //  Split each parameter with &
            for (String params : url.split("&")) {
                // Splitting on every "=" drops those signs from the value: "b=x=y" gives key "b"
                // and value "xy".
                String[] param = params.split("=");
                String key = param[0];
                StringBuilder value = new StringBuilder();

                if (param.length >= 2) {
                    for (int i = 1; i < param.length; i++) {
                        value.append(param[i]);
                    }
                }

                try {
                    // Pairs with no value, such as "c=" or a bare "d", are skipped, so no empty
                    // strings are stored.
                    if (!TextUtils.isEmpty(value.toString())) {
                        fetchedJson.put(key, value.toString());
                    }
                } catch (JSONException e) {
                    LemLog.debug("Error while creating post json body for key: " + key + " and value: " + value);
                }
            }
        }

        return fetchedJson;
    }
}
