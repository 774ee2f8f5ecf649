/*
 * Handles the intents raised when the user acts on a push notification: a tap on the notification
 * or one of its buttons, an acknowledge button, a close button, or a deletion. onHandleIntent
 * routes each intent by its action string to one handler. That handler cancels the shown
 * notification where needed, opens a deep link or an app, and reports the event to a logging
 * endpoint. Every reported URL comes from buildBaseUrl, which combines the intent's extras with
 * the configured logging URL, and each handler appends its own event_type. The acknowledge path
 * hands a rebuilt payload back to PushHandler so that a follow-up notification is shown.
 */
package co.garvalor.app.android.push;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService runs onHandleIntent on a single worker thread, one intent at a time, so the
 * handlers below never run concurrently within this service.
 */
public class LemIntentService extends IntentService {
    private GarvalorHelper garvalorHelper;
    /**
     * Assigned at the start of each onHandleIntent call; handleNotificationAck depends on it being
     * set before it runs.
     */
    private PushHandler pushHandler;
    private Utils utils;

    public LemIntentService() {
        super("LemIntentService");
    }

    /**
     * When the device is locked, the tap goes to LemActivity, and this branch neither cancels the
     * notification nor posts the click. When it is unlocked, the deep link or an app is opened,
     * the notification is cancelled and the click URL is posted. Any throwable is logged and
     * swallowed.
     */
    private void handleNotificationClicked(Intent intent) {
        try {
            String clickUrl = buildClickUrl(intent);
            if (isKeyguardActive()) {
                LemLog.debug("handleNotificationClicked.keyguard active");
                Intent activityIntent = new Intent(getApplicationContext(), LemActivity.class);
                // The click URL is put on the incoming intent first, so the extras copy on the
                // next line carries it to LemActivity along with the push payload.
                intent.putExtra("click_url", clickUrl);

                activityIntent.putExtras(intent.getExtras());
                // NEW_TASK is needed to start an activity from a non-activity context such as this
                // service.
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                getApplicationContext().startActivity(activityIntent);
            } else {
                LemLog.debug("handleNotificationClicked.keyguard not present");
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                // Only a non-empty deeplink sets data; otherwise getData stays null and the
                // fallback below is taken.
                if (intent.hasExtra("deeplink") && !TextUtils.isEmpty(intent.getStringExtra("deeplink"))) {
                    LemLog.debug("deeplink: " + intent.getStringExtra("deeplink"));
                    viewIntent.setData(Uri.parse(intent.getStringExtra("deeplink")));
                }
                // Fall back to launching the app when the deeplink cannot be resolved
                if (viewIntent.getData() == null ||
                        viewIntent.resolveActivity(this.getPackageManager()) == null) {
                    LemLog.error("Activity not present for intent " + viewIntent);
                    // The fallback opens the launch activity of the package named in the payload's
                    // packageName extra.
                    String appPackage = intent.getStringExtra("packageName");
                    viewIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(appPackage);
                }
                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LemLog.debug("LemIntentService.handleNotificationClicked. Deeplink is " + viewIntent.getData());
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The id is parsed from the nid extra and defaults to 1 when that extra is missing
                // or not numeric.
                notificationManager.cancel(PushHelper.getNotificationId(intent.getExtras()));
                getApplicationContext().startActivity(viewIntent);
                // The click is posted only after startActivity returns, so a throw while starting
                // skips the report.
                ConnectionManager.getInstance().sendDataToServerPost(clickUrl, getApplicationContext());
            }
        }
        catch (Throwable t) {
            LemLog.error("handleNotificationClicked. Exception while sending click data " + t.getMessage());
        }
    }

    /**
     * Acknowledge button: removes the current notification, then reuses the same intent as a new
     * payload whose text comes from the JSON in the ack extra. It shows that payload through
     * PushHandler, which also sends an impression, and then posts a click.
     */
    private void handleNotificationAck(Intent intent) {
        String clickUrl = buildClickUrl(intent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationID = PushHelper.getNotificationId(intent.getExtras());
        mNotificationManager.cancel(notificationID);
        // The follow-up gets the id plus one, so it appears as a separate notification. For
        // example, nid "12345678901" is cut to 12345678, and the new nid becomes "12345679".
        intent.putExtra("nid", String.valueOf(notificationID+1));
        try
        {
            // If ack is absent or not valid JSON, this throws and the block stops before the text
            // is replaced or the extras are removed; the payload is still shown below.
            JSONObject ack = new JSONObject (intent.getStringExtra("ack"));
            // optString returns an empty string for a missing key, so an absent field blanks the
            // text rather than keeping the old value.
            intent.putExtra("message", ack.optString("msg"));
            intent.putExtra("gcm_title", ack.optString("title"));
            intent.putExtra("gcm_subtext", ack.optString("subtext"));
            //for action buttons to be removed
            intent.removeExtra("lem_push_type");
            intent.removeExtra("button");
            intent.removeExtra("imageURL");
            intent.removeExtra("deeplink");
        }
        catch (Exception e) {}

        pushHandler.handleNotificationReceived(intent.getExtras());
        ConnectionManager.getInstance().sendDataToServerPost(clickUrl, getApplicationContext());
    }

    /**
     * Close button: cancels the notification and reports it as a click event; no activity is
     * started.
     */
    private void handleNotificationClose(Intent intent) {
        String clickUrl = buildClickUrl(intent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationID = PushHelper.getNotificationId(intent.getExtras());
        mNotificationManager.cancel(notificationID);
        ConnectionManager.getInstance().sendDataToServerPost(clickUrl, getApplicationContext());
    }

    private String buildClickUrl(Intent intent) {
        return buildBaseUrl(intent) + "&event_type=click";
    }

    /**
     * Builds the shared query. The logging URL comes from config unless the intent carries
     * loggingURL, and is normalised so that it contains '?'. event_source, event_sdk, adv_id, rid
     * and meta are then appended, each with '&', giving for example
     * "...?&event_source=appSdk&event_sdk=android&...".
     */
    private String buildBaseUrl(Intent intent) {
        String loggingEndPointURL = ConfigManager.getInstance(getApplicationContext()).getLoggingEndPointURL();
        String meta = "";
        String rid = "";
        String label = null;
        String buttonLabel = null;
        if(intent.hasExtra("loggingURL")) {
            loggingEndPointURL = intent.getStringExtra("loggingURL");
        }
        loggingEndPointURL = PushHelper.getValidLoggingUrl(loggingEndPointURL);
        if(intent.hasExtra("rid")){
            rid=intent.getStringExtra("rid");
        }
        if (intent.hasExtra("label")) {
            label = intent.getStringExtra("label");
        }

        if(intent.hasExtra("button_label")) {
            buttonLabel = intent.getStringExtra("button_label");
        }
        // meta is sent only when the intent has it; otherwise the parameter is empty. A non-empty
        // label or button_label is added to it, and Utils adds its standard parameters.
        if(intent.hasExtra("meta")) {
            meta = intent.getStringExtra("meta");
            try {
                JSONObject metaJSONObject = new JSONObject(meta);
                if (!TextUtils.isEmpty(label))
                    metaJSONObject.put("label", label);
                if (!TextUtils.isEmpty(buttonLabel))
                    metaJSONObject.put("button_label", buttonLabel);
                meta = Utils.getInstance(getApplicationContext()).getStandardParams(metaJSONObject).toString();
            } catch (JSONException e) {
                LemLog.error( "meta data is not a valid json");
            }
            LemLog.debug("meta data: " + meta);
            try {
                meta = URLEncoder.encode(meta, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LemLog.error("getBaseUrlWithPrams. UnsupportedEncodingException " + e.getMessage());
            }
        }

        String adv_id = Utils.getInstance(getApplicationContext()).getAdvertisingId();
        // adv_id and rid are appended as they are, without URL encoding.
        return loggingEndPointURL +"&event_source=appSdk&event_sdk=android&adv_id="+adv_id+"&rid="+rid+"&meta="+meta;
    }

    /**
     * Reports a deletion with event_type=dismiss; any throwable is logged and not rethrown.
     */
    private void handleNotificationDeleted(Intent intent) {
        try {
            String dismissUrl = buildBaseUrl(intent) + "&event_type=dismiss";
            ConnectionManager.getInstance().sendDataToServerPost(dismissUrl, getApplicationContext());
        }
        catch (Throwable t) {
            LemLog.error("handleNotificationDeleted. Exception while sending dismiss data " + t.getMessage());
        }
    }

    /**
     * Returns false when the keyguard state cannot be read, which sends a tap down the unlocked
     * path. isKeyguardLocked exists from API 16; older releases use inKeyguardRestrictedInputMode
     * instead.
     */
    private boolean isKeyguardActive() {
        boolean isActive = false;
        try {
            KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                isActive = myKM.isKeyguardLocked();
            } else {
                isActive = myKM.inKeyguardRestrictedInputMode();
            }
        } catch (Exception e) {
            LemLog.error("Exception in handleNotificationClicked: " + e.getMessage());
        }
        return isActive;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            garvalorHelper = GarvalorHelper.getInstance(getApplicationContext());
            pushHandler = PushHandler.getInstance(getApplicationContext());
            utils = Utils.getInstance(getApplicationContext());
            String action = intent.getAction();
            LemLog.debug("LemIntentService.onHandleIntent, with action " + action);
            // The plain click action must match exactly, while button actions match by substring,
            // so an action that contains lem_notification_btn_clicked plus a suffix still counts
            // as a click. A null action throws here, and the catch below logs it.
            if (action.compareTo("lem_notification_clicked") == 0 || action.contains("lem_notification_btn_clicked")) {
                // Closing system dialogs collapses the notification shade before the deep link or
                // app opens.
                getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                handleNotificationClicked(intent);
            }
            else if (action.contains("lem_notification_btn_ack")) {
                handleNotificationAck(intent);
            }
            else if (action.contains("lem_notification_btn_close")) {
                handleNotificationClose(intent);
            }
            else if (action.compareTo("lem_notification_deleted") == 0) {
                handleNotificationDeleted(intent);
            }
            else if (action.contains("audio")) {
            }
        }catch(Throwable t){
            LemLog.error("LemIntentService.onHandleIntent" + t);
        }
        LemLog.debug("LemIntentService. Finished onhandleIntent");
    }
}
