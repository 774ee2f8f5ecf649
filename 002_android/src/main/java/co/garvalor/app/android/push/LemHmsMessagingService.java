/*
 * Receives Huawei push callbacks, keeps this library's push token current and routes incoming
 * messages. A message's payload string is parsed into a flat map and decrypted when it arrives in
 * encrypted form. Messages recognised as this library's own get a delivery event and are then
 * either shown as an in-app popup or queued as a notification through PushWorker. All other
 * messages are passed to a service class named in configuration. New tokens are broadcast and
 * handed to GarvalorHelper, unless the stored token is the same one and was already sent.
 */
package co.garvalor.app.android.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.Utils;
import co.garvalor.app.android.encryption.EncryptionHandler;
import co.garvalor.app.android.inapp.Popup;
import co.garvalor.app.android.utils.DataConverter;
import co.garvalor.app.android.utils.TokenUtils;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Garvalor payloads itself and forwards all other messages to the app's configured service.
 */
public class LemHmsMessagingService extends HmsMessageService {


    /**
     * Any receiver registered for this action string gets the new token under the "token" extra.
     */
    private void broadcastNewToken(String token) {
        Intent intent = new Intent("com.huawei.codelabpush.ON_NEW_TOKEN");
        intent.putExtra("token", token);
        sendBroadcast(intent);
    }

    private void handleInAppMessage(Map data) {
        try {
            JSONObject inAppObject = new JSONObject(data);
            // Only one background in-app message is held. A later message arriving while the app
            // is in the background overwrites the "bgInApp" entry.
            if(!GarvalorHelper.getInstance(getApplicationContext()).isAppInForeground()){
                LemLog.error("App is not running in Foreground, so queuing inApp message");
                inAppObject.put("inAppinBackground", "true");
                Utils.getInstance(this).setStringInSharedPrefs("bgInApp", inAppObject.toString());
                return;
            } else if (Popup.prevPopup != null) {
                LemLog.debug("Already an inApp visible, so destroying older inApp message");
                Popup.prevPopup.finish();
                Popup.prevPopup = null;
                Utils.getInstance(getApplicationContext()).removeSharedPreferences("bgInApp");
            }
            Intent intent = new Intent(this, Popup.class);
            intent.setAction("co.garvalor.app.android.action.SHOW_POPUP");
            intent.putExtra("data", inAppObject.toString());
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service,
            // not from an activity.
            intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            LemLog.error("Exception in LemFirebaseMessagingService.handleInAppMessageReceived" + e);
        }
    }

    private void forwardToClientService(RemoteMessage message) {
        Context context = getApplicationContext();
        try {
            // The service is resolved by class name at runtime. An unknown name or a failing
            // startService is caught and logged, and the message then goes nowhere. When no
            // service is configured, the message is dropped.
            String huaweiService = ConfigManager.getInstance(context).getAppHuaweiService();
            if (!TextUtils.isEmpty(huaweiService)) {
                Intent intent = new Intent(context, Class.forName(huaweiService));
                intent.putExtra("remoteMessageParcel", message);
                context.startService(intent);
            }
        } catch (Throwable t) {
            LemLog.error("passNotificationReceivedtoClient." +
                    "Exception while starting client service for handling huawei message with error " + t);
        }
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LemLog.info("HmsPushService. onNewToken. Token is " + token);
        broadcastNewToken(token);
        String currentToken = ConfigManager.getInstance(getApplicationContext()).getToken();
        boolean isTokenSentToServer = ConfigManager.getInstance(getApplicationContext()).getIsGCMTokenSentToServer();
        boolean isTokenFromRefresh = Utils.getInstance(getApplicationContext()).getBooleanFromSharedPrefs("lemTokenRefresh");
        // The refresh marker takes precedence. A token that arrives after a requested refresh is
        // always passed on with the flag true, even when it equals the stored token.
        if (isTokenFromRefresh) {
            LemLog.debug("HmsPushService. onNewToken called via token refresh " + token);
            TokenUtils.removeTokenRefreshFromCacheIfNeeded(getApplicationContext());
            GarvalorHelper.getInstance(getApplicationContext()).setToken(token, true, 2);
        } else if (TextUtils.isEmpty(token) || !token.equals(currentToken) || !isTokenSentToServer) {
            // If there is a change in token or If we haven't send the token previously to the server
            try {
                LemLog.info("HmsPushService. onNewToken. Token is " + token);
                GarvalorHelper.getInstance(getApplicationContext()).setToken(token, false, 2);
            } catch (Throwable t) {
                LemLog.error("HmsPushService.onNewToken" + t);
            }
        } else {
            LemLog.debug("Token is already sent to server.");
        }
    }

    /**
     * The bundle is ignored, so both forms of the callback take the same path.
     */
    public void onNewToken(String token, Bundle bundle) {
        onNewToken(token);
    }

    public void onMessageSent(String msgId) {

    }

    public void onSendError(String msgId, Exception e) {

    }

    @Override
    public void onTokenError(Exception e) {
        super.onTokenError(e);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Utils utilsInstance = Utils.getInstance(getApplicationContext());
        Map data = null;
        String dataStringJSON = "";
        // The data payload is preferred. The notification body is read as the same JSON only when
        // there is no data.
        if (remoteMessage.getData().length() > 0) {
            Log.i("PushDemoLog", "Message data payload: " + remoteMessage.getData());
            dataStringJSON = remoteMessage.getData();
        } else if (remoteMessage.getNotification() != null)  {
            Log.i("PushDemoLog", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            dataStringJSON = remoteMessage.getNotification().getBody();
        } else {
            LemLog.error("HMS Notification has invalid payload");
            return;
        }
        // A parse or decryption failure is logged, but processing continues with data either still
        // null or holding the undecrypted map.
        try {
            data = convertJsonToMap(dataStringJSON);
            data = decryptDataIfEncrypted(data);
        } catch (Exception e) {
            LemLog.error("Error in parsing HMS payload");
        }
        Context applicationContext = getApplicationContext();
        // The origin check runs on the map after decryption, so an encrypted payload can only be
        // recognised once it has been decrypted.
        boolean pushFromGarvalor = utilsInstance.isPushFromGarvalor(data);
        if (pushFromGarvalor) {
            try {
                // The delivery receipt is sent before routing. If it fails, the message is still
                // shown or queued.
                Bundle bundle = DataConverter.convertMapToBundle(data);
                PushHandler.getInstance(applicationContext).
                        sendPushEvent(bundle, "message_delivered");
            } catch (Throwable t) {
                LemLog.error("Error sending message delivery receipt for Huawei " + t.getMessage());
            }
            boolean isInAppMessage = utilsInstance.isInAppMessage(data);
            if (isInAppMessage) {
                handleInAppMessage(data);
            } else {
                JSONObject notificationData = DataConverter.convertMapToJson(data);
                if (notificationData != null) {
                    PushWorker.enqueueRequest(applicationContext, notificationData);
                } else {
                    LemLog.error("huawei Notification Data is Null");
                }
            }
        } else {
            LemLog.debug("LemFirebaseMessagingService.Message received is not from garvalor.");
            // The original RemoteMessage is forwarded, not the parsed map.
            forwardToClientService(remoteMessage);
        }
    }

    public Map decryptDataIfEncrypted(Map payload) throws JSONException {

        // An encrypted payload carries "data1" and "data2". The decrypted text must itself be a
        // JSON object, and its keys replace the whole map. The String casts hold for maps built by
        // convertJsonToMap, whose values are all strings.
        if (payload.containsKey("data1")) {
            String data1 = (String) payload.get("data1");
            String data2 = (String) payload.get("data2");
            String decryptedData = EncryptionHandler.getInstance(this).decrypt(data1, data2);
            payload = convertJsonToMap(decryptedData);
        }
        return payload;
    }

    /**
     * Keeps only top-level keys and turns each value into its string form, so {"a":1,"b":{"c":2}}
     * becomes a="1" and b="{"c":2}". Text that is not a JSON object throws JSONException.
     */
    public Map<String, Object> convertJsonToMap(String payload) throws JSONException {
        JSONObject obj = new JSONObject(payload);
        Iterator<String> keysItr = obj.keys();
        Map<String, Object> finalPayload = new HashMap<>();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            String value = obj.get(key).toString();
            finalPayload.put(key, value);
        }
        return finalPayload;
    }
}
