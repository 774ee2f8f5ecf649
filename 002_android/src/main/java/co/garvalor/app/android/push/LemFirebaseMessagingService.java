/*
 * Entry point for Firebase data messages: each payload is first decrypted when it carries an
 * encrypted body, then routed by Utils into one of three paths. Garvalor in-app messages open a
 * Popup activity, or are queued in shared preferences under bgInApp while the app is in the
 * background. Other Garvalor messages go to PushHandler. Anything else is forwarded, still as the
 * original RemoteMessage, to the service class named in ConfigManager. Each handler catches and
 * logs its own exceptions.
 */
package co.garvalor.app.android.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.encryption.EncryptionHandler;
import co.garvalor.app.android.inapp.Popup;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LemFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * When the data1 key is present, data1 holds the encrypted payload and data2 the key passed to
     * EncryptionHandler, and the decrypted JSON replaces the whole map. Otherwise the incoming map
     * is returned as is.
     */
    private Map decryptPayload(Map notificationMap) throws JSONException {
        if (notificationMap.containsKey("data1")) {
            String encryptedPayload = (String) notificationMap.get("data1");
            String encKey = (String) notificationMap.get("data2");
            String decryptedPayload = EncryptionHandler.getInstance(this).decrypt(encryptedPayload, encKey);
            return parseJsonToMap(decryptedPayload);
        }
        return notificationMap;
    }

    /**
     * Flattens a JSON object one level into string values: {"a":1,"b":{"c":2}} becomes a mapped to
     * "1" and b mapped to the text {"c":2}, so nested objects and arrays stay as JSON text.
     * Malformed input throws JSONException up to onMessageReceived.
     */
    private Map<String,Object> parseJsonToMap(String decryptedString) throws JSONException {
        JSONObject jObject = new JSONObject(decryptedString);
        Iterator<?> keys = jObject.keys();
        Map<String,Object> map = new HashMap<String,Object>();

        while( keys.hasNext() ){
            String key = (String)keys.next();
            String value = jObject.get(key).toString();
            map.put(key, value);
        }
        return map;
    }

    // passes messages not sent by Garvalor on to the app's own configured service
    private void forwardToClientService(RemoteMessage message) {
        Context appContext = getApplicationContext();
        try {
            String appGcmService = ConfigManager.getInstance(appContext).getAppGCMService();
            // An empty or missing class name means nothing is forwarded. A name that does not
            // resolve to a class throws ClassNotFoundException, which is caught below.
            if (!TextUtils.isEmpty(appGcmService)) {
                Intent clientIntent = new Intent(appContext, Class.forName(appGcmService));
                clientIntent.putExtra("remoteMessageParcel", message);

                appContext.startService(clientIntent);
            }
        } catch (Throwable exception) {
            LemLog.error("passNotificationReceivedtoClient.Exception while starting client service for handling gcm message with error " + exception);
        }
    }

    private void handleInAppMessage(Map<String, String> data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            if(!GarvalorHelper.getInstance(getApplicationContext()).isAppInForeground()){
                LemLog.error("App is not running in Foreground, so queuing inApp message");
                // store it and show it back once the app is in foreground
                jsonObject.put("inAppinBackground", "true");
                // The inAppinBackground marker lets Popup.onCreate log the impression even though
                // bgInApp is still set when this queued message is shown.
                Utils.getInstance(this).setStringInSharedPrefs("bgInApp", jsonObject.toString());
            }else{
                // only 1 popup at a time
                if(Popup.prevPopup != null){
                    LemLog.debug("Already an inApp visible, so destroying older inApp message");
                    Popup.prevPopup.finish();
                    // Clearing the reference before the finished popup's onDestroy runs lets that
                    // popup see that it was replaced, so it does not write itself back into
                    // bgInApp. The queue is then emptied explicitly.
                    Popup.prevPopup = null;
                    Utils.getInstance(getApplicationContext()).removeSharedPreferences("bgInApp");
                }

                Intent intent = new Intent(this, Popup.class);
                intent.putExtra("data", jsonObject.toString());
                // Needed because the activity is started from a service context rather than from
                // an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }catch (Exception ex){
            LemLog.error("Exception in LemFirebaseMessagingService.handleInAppMessageReceived" + ex);
        }
    }

    @Override
    public void onNewToken(String gcmToken) {
        try {
            super.onNewToken(gcmToken);
            LemLog.info("LemFirebaseMessagingService. onNewToken. Token is " + gcmToken);
            GarvalorHelper.getInstance(getApplicationContext()).setGCMToken(gcmToken);
        } catch (Throwable exception) {
            LemLog.error("LemFirebaseInstanceIdService.onNewToken" + exception);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            LemLog.info("LemFirebaseMessagingService.onMessageReceived");

            Map notificationMap;
            Map data;

            data = remoteMessage.getData();

            Utils utils = Utils.getInstance(getApplicationContext());

            // Decryption must come first, because the Garvalor and inApp checks read keys that
            // exist only in the decrypted payload.
            notificationMap = decryptPayload(data);
            LemLog.debug(notificationMap.toString());
            // The unchecked casts assume that every key and value is a String, which holds for
            // both the Firebase data map and the map built by parseJsonToMap.
            if (utils.isPushFromGarvalor((Map<String, String>) notificationMap)) {
                if (utils.isInAppMessage((Map<String,String>)notificationMap)) {
                    // handle inApp message
                    handleInAppMessage((Map<String, String>)notificationMap);
                } else {
                    PushHandler.getInstance(getApplicationContext()).handleNotificationReceived((Map<String, String>) notificationMap);
                }
            } else {
                LemLog.debug("LemFirebaseMessagingService.Message received is not from garvalor.");
                forwardToClientService(remoteMessage);
            }
        } catch (Throwable exception) {
            LemLog.error("LemFirebaseMessagingService.onMessageReceived" + exception);
        }
    }
}
