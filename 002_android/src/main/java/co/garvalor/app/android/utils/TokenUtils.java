/*
 * Fetches the push token from whichever provider ConfigManager selects, Firebase Cloud Messaging
 * or HMS, and delivers it through a single-method callback, with null standing for failure. The
 * HMS path also maintains a refresh flag in shared preferences on EMUI versions below 10. The
 * retry flag that UpdateTokenWorker uses to limit retries lives here too. Callbacks arrive
 * asynchronously, on a new thread for HMS and through the Firebase task listener for FCM.
 */
package co.garvalor.app.android.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.AGConnectOptions;
import com.huawei.agconnect.AGConnectOptionsBuilder;
import com.huawei.hms.aaid.HmsInstanceId;

import java.lang.reflect.Method;

public class TokenUtils {

    public interface TokenFetchCallback {
        void onComplete(String token);
    }

    /**
     * Any vendor other than GCM goes to the HMS path.
     */
    public static void fetchToken(Context context, TokenFetchCallback callback, boolean isTokenRefresh) {
        ConfigManager configManager = ConfigManager.getInstance(context);
        if (configManager.isGCMPushVendor()) {
            fetchFCMToken(callback);
        } else {
            fetchHMSToken(context, callback, isTokenRefresh);
        }
    }


    public static void fetchHMSToken(Context context, TokenFetchCallback callback, boolean isTokenRefresh) {
        // The HMS call runs on a fresh thread, so the callback is invoked there and not on the
        // caller's thread. Every failure, including missing HMS classes, is reported as null.
        new Thread() {
            @Override
            public void run() {
                try {
                    AGConnectOptions agConnectOptions = new AGConnectOptionsBuilder().build(context);
                    String appId = agConnectOptions.getString("client/app_id");
                    // The flag is raised before the request and lowered only after a non-empty
                    // token comes back, so an empty or failed fetch leaves it set.
                    if (isTokenRefresh){
                        setTokenRefreshFlag(context);
                    }
                    String token = HmsInstanceId.getInstance(context).getToken(appId, "HCM");
                    if(isTokenRefresh && !TextUtils.isEmpty(token)){
                        removeTokenRefreshFromCacheIfNeeded(context);
                    }
                    callback.onComplete(token);
                } catch (NoClassDefFoundError ncdfe) {
                    LemLog.error("NoClassDefFoundError while fetching hms token " + ncdfe.getMessage());
                    callback.onComplete(null);
                }catch (Exception e) {
                    LemLog.error("Exception while fetching hms token " + e.getMessage());
                    callback.onComplete(null);
                }
            }
        }.start();
    }

    /**
     * Both flag helpers act only when the push vendor is Huawei and the EMUI version parses below
     * 10. In every other case they return without doing anything.
     */
    private static void setTokenRefreshFlag(Context context){
        // only add token refresh flag for HMS devices with emui version < 10
        if (!ConfigManager.getInstance(context).isHuaweiPushVendor() || !isEmuiVersionBelow10()){
            return;
        }
        LemLog.debug("adding TokenRefresh boolean to cache");
        Utils.getInstance(context).setBooleanInSharedPrefs("lemTokenRefresh",true);
    }

    public static void removeTokenRefreshFromCacheIfNeeded(Context context){
        // only remove token refresh flag for HMS devices with emui version < 10
        if (!ConfigManager.getInstance(context).isHuaweiPushVendor() || !isEmuiVersionBelow10()){
            return;
        }
        LemLog.debug("removing TokenRefresh boolean from cache");
        Utils.getInstance(context).setBooleanInSharedPrefs("lemTokenRefresh",false);
    }

    /**
     * Reads the ro.build.version.emui system property through reflection on
     * android.os.SystemProperties. Any reflection failure yields null.
     */
    private static String getEmuiVersion() {
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method getMethod = classType.getDeclaredMethod("get",String.class);
            return (String) getMethod.invoke(null, "ro.build.version.emui");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isEmuiVersionBelow10(){
        String emui = getEmuiVersion();
        LemLog.debug("emui version received " + emui);

        // Example: "EmotionUI_9.1.0" drops the ten-character prefix to leave "9.1.0", takes "9"
        // and returns true. "EmotionUI_10.0.0" gives 10 and returns false. A missing, unprefixed
        // or non-numeric version counts as not below 10.
        if (emui != null && emui.startsWith("EmotionUI_")) {
            String mainVersion = emui.substring(10);
            String[] versionSegments = mainVersion.split("\\.");
            if (versionSegments.length > 0) {
                try {
                    int emuiVersion = Integer.parseInt(versionSegments[0]);
                    return emuiVersion < 10 ;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static void fetchFCMToken(final TokenFetchCallback callback) {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        // The catch also wraps the callback itself, so an exception thrown from
                        // the callback is logged here instead of reaching the task.
                        try {
                            if (!task.isSuccessful()) {
                                LemLog.debug("TokenUtils", "Fetching FCM registration token failed " + task.getException());
                                callback.onComplete(null);
                                return;
                            }
                            String token = task.getResult();
                            LemLog.debug("TokenUtils", "FCM Token: " + token);
                            callback.onComplete(token);
                        } catch (Exception e) {
                            LemLog.error("Exception while fetching fcm token " + e);
                        }
                    }
                });
    }

    /**
     * The retry flag is persisted under one shared-preferences key, so it carries over between the
     * failed run and the retry a day later.
     */
    public static void setRetryScheduled(Context context, boolean isRetryScheduled) {
        Utils.getInstance(context).setBooleanInSharedPrefs("update_token_retry_scheduled", isRetryScheduled);
    }

    public static boolean isRetryScheduled(Context context) {
        return Utils.getInstance(context).getBooleanFromSharedPrefs("update_token_retry_scheduled");
    }

    public static void resetRetryScheduled(Context context) {
        setRetryScheduled(context, false);
    }
}
