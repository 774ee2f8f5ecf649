/*
 * Turns a push payload Bundle into a posted Android notification, or declines to post one.
 * createNotification first checks whether notifications may be shown, and sends a pushUnsubscribed
 * logging event when they are switched off. It then sets the title, text, icons, tap and dismiss
 * intents and up to three action buttons, and branches on the push type. Carousel types download
 * product images, group them into frames and post a custom flipper layout under a fixed id. Audio
 * types post nothing, and any other type gets a big-text or big-picture style and is posted under
 * the PushHelper id. Every tap, button and dismissal becomes a PendingIntent to LemIntentService
 * carrying the payload extras plus keys for that action.
 */
package co.garvalor.app.android.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.ImageUtil;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.GarvalorHelper;
import co.garvalor.app.android.R;
import co.garvalor.app.android.Utils;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each step below calls setters on this builder itself, so the order of calls in
 * createNotification decides what the final build() contains.
 */
class PushNotificationBuilder extends NotificationCompat.Builder{
    private Context context;
    /**
     * Fixed id for carousel notifications. It is cancelled and reused when a carousel is posted,
     * and is written into extras as "nid". Normal notifications use PushHelper.getNotificationId
     * instead.
     */
    private final int notificationId = 4040;
    /**
     * Set by generateCarouselFrameList to the number of products whose bitmap came back non-null.
     * It is reset to zero at the start of each call and read by showCarouselNotification right
     * after.
     */
    private int downloadedImageCount = 0;
    private Utils utils;
    private GarvalorHelper garvalorHelper;
    private String channelId;

    protected PushNotificationBuilder(Context _context, String _channelId) {
        super(_context, _channelId);
        context = _context;
        channelId = _channelId;
        garvalorHelper = GarvalorHelper.getInstance(context);
        utils = Utils.getInstance(context);
    }

    /**
     * Returns false in four cases: notifications are off in the app config, the system reports
     * them blocked for the app, the channel's importance is NONE, or the title or message is
     * missing. Only the first three also send the pushUnsubscribed event.
     */
    private boolean shouldShowNotification(Bundle extras) {


        ConfigManager.getInstance(context).init(false);

        if (!ConfigManager.getInstance(context).getIsNotificationEnabled() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !NotificationManagerCompat.from(context).areNotificationsEnabled()
        )){
            LemLog.error("Notification service disabled. Will not show notification");
            sendUnsubscribedEvent(extras);
            return false;
        }

        // The channel check runs only when a channel id was passed in, and the channel is looked
        // up by that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !TextUtils.isEmpty(channelId)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = notificationManager.getNotificationChannel(channelId).getImportance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && importance == NotificationManager.IMPORTANCE_NONE) {
                LemLog.error("Notification channel service disabled. Will not show notification");
                sendUnsubscribedEvent(extras);
                return false;
            }
        }


        // TextUtils.isEmpty treats both null and "" as empty, so a payload with no "gcm_title" or
        // no "message" key is dropped.
        if(TextUtils.isEmpty(getNotificationTitle(extras)) || TextUtils.isEmpty(getNotificationMessage(extras))){
            LemLog.error("Notification received without title or message. Will not show notification");
            return false;
        }
        return true;
    }

    private void setupNotificationContent(Bundle extras) {
        // The subtext is applied only above API M, so it shows on API 24 and later.
        if(!TextUtils.isEmpty(getNotificationSubText(extras)) && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            setSubText(getNotificationSubText(extras));
        }

        setContentTitle(getNotificationTitle(extras));
        setContentText(getNotificationMessage(extras));

        setNotificationIcons();

        // A tap only does something when a non-empty "deeplink" is present; in that case the
        // notification also clears itself when tapped. Without a deeplink no content intent is
        // set.
        if (hasDeeplink(extras)) {
            setAutoCancel(true);
            setContentIntent(createActionPendingIntent("lem_notification_clicked", extras));
        }

        // The delete intent is set in every case, so a swipe-away reaches LemIntentService even
        // when tapping does nothing.
        setDeleteIntent(createActionPendingIntent("lem_notification_deleted", extras));

        // From Oreo on, importance comes from the channel, so the per-notification priority is set
        // only on older versions.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){//For Android Oreo and above versions
            setChannelId(channelId);
        }else{
            setPriority(getNotificationPriority(extras));
        }
    }

    /**
     * Parses the "button" extra as a JSON array and adds one action per entry, for at most the
     * first three entries. It returns true, which makes createNotification drop the push, when an
     * entry has empty "text". It also returns true when "lp" is empty, unless that entry is a
     * "close" type with an "ack" object. Actions added before the failing entry stay on the
     * builder. A missing or empty key returns false, and malformed JSON throws JSONException.
     */
    private boolean addButtons(Bundle extras) throws JSONException {
        if(extras.containsKey("button")) {
            String buttonArray = extras.getString("button");
            if(buttonArray != null && !buttonArray.isEmpty()) {
                JSONArray buttons = new JSONArray(buttonArray);

                for (int i = 0; i < buttons.length() && i < 3; i++) {
                    JSONObject button = buttons.getJSONObject(i);
                    String buttonTitle = button.optString("text", "");
                    String buttonLink = button.optString("lp", "");
                    JSONObject ack = button.optJSONObject("ack");
                    String type = button.optString("lp_type", "");

                    if (TextUtils.isEmpty(buttonTitle) || (TextUtils.isEmpty(buttonLink)
                            && (ack == null || !"close".equals(type)))) {
                        LemLog.error("Button text: " + buttonTitle + " or (lp: "+buttonLink+"and ack: null) is empty");
                        return true;
                    }
                    // Every button uses the payload's notification id as its request code. Each
                    // button's action string ends with its index, so the PendingIntents stay
                    // distinct because Intent matching compares actions.
                    int notificationId = PushHelper.getNotificationId(extras);
                    int icon = 0;
                    // Below API M the icon stays 0; from M on the config's small icon is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        icon = ConfigManager.getInstance(context).getNotificationIconSmall();
                    }
                    // Example: a second button of type "close" gets action
                    // "lem_notification_btn_close1" and no "lp" deeplink of its own. A button with
                    // no "ack" gets its "lp" as the deeplink. A button with an "ack" goes through
                    // createButtonPendingIntent instead.
                    if("close".equals(type)) {
                        addAction(
                                icon,
                                buttonTitle,
                                createCarouselPendingIntent("lem_notification_btn_close" + i, extras,
                                        buttonLink, notificationId, buttonTitle, null)
                        );
                    } else if(ack == null) {
                        addAction(
                                icon,
                                buttonTitle,
                                createCarouselPendingIntent("lem_notification_btn_clicked" + i, extras,
                                        buttonLink, notificationId, buttonTitle, null)
                        );


                    } else {
                        addAction(
                                icon,
                                buttonTitle,
                                createButtonPendingIntent("lem_notification_btn_ack" + i, extras,
                                        ack, notificationId, buttonTitle)
                        );
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sets auto-cancel, sound, vibration and lights, then posts under the payload's notification
     * id. Any Throwable from build or notify is logged here and not passed on, so
     * createNotification still returns true.
     */
    private void showNormalNotification(Bundle extras) {
        try {
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            setAutoCancel(true);
            setSound(defaultSoundUri);
            setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

            Notification notification = build();

            int notid = PushHelper.getNotificationId(extras);
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notid, notification);

        }catch(Throwable exception){
            LemLog.error("Exception in NotificationBuilder.createNormalNotification: "+ exception.getMessage());
        }
    }

    /**
     * The large icon is decoded from the config's resource id only on Lollipop and later.
     * setNotificationStyle may later replace it with a downloaded image.
     */
    private void setNotificationIcons() {
        setSmallIcon(ConfigManager.getInstance(context).getNotificationIconSmall());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){//For Lollipop and above versions
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), ConfigManager.getInstance(context).getNotificationIcon());
            setLargeIcon(largeIcon);
        }
    }

    /**
     * Only the presence of the "imageURL" key matters here. The image is fetched with a frame
     * count of 1. On success it becomes both the collapsed large icon and the big picture, with
     * bigLargeIcon(null) hiding the icon when expanded and the message as summary.
     */
    private void setNotificationStyle(Context context, Bundle extras) {
        LemLog.debug("PushHandler.setNotificationStyle");
        if (hasImageUrl(extras)) {
            String summary = getNotificationMessage(extras);
            if(TextUtils.isEmpty(summary)){
                summary = "";
            }

            String imageURL = getImageUrl(extras);
            Bitmap image = ImageUtil.getInstance(context).getImageBitmap(imageURL, 1, context);

            // If the download fails, the notification falls back to big text; an empty message
            // becomes a single space.
            if (image == null) {
                String notif_content = getNotificationMessage(extras);
                if( notif_content == null || notif_content.isEmpty()){
                    notif_content = " ";
                }
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                bigText.bigText(notif_content);
                setStyle(bigText);
            } else {
                image = ImageUtil.getInstance(context).scaleBitmapToDeviceSpecs(image, context);
                setLargeIcon(image);
                setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(image)
                        .bigLargeIcon(null)
                        .setSummaryText(summary));
            }
        } else {
            // Without an image key, the big text is the message with a trailing space appended.
            setStyle(new NotificationCompat.BigTextStyle().bigText(getNotificationMessage(extras) + " "));
        }
    }

    /**
     * Clears any earlier carousel posted under the fixed id, then reads the frame count from
     * "frames"; zero, negative or unparsable values return false. Each product in the "cp" JSON
     * array is downloaded and grouped into frames. One child view per frame is added to the
     * layout's viewFlipper, and the whole layout is posted as the expanded content view.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean showCarouselNotification(Bundle extras) throws Throwable {

        LemLog.debug("showCarouselNotification. called");
        NotificationManagerCompat.from(context).cancel(notificationId);
        int frameCount = getFrameCount(extras);


        if (frameCount <= 0) {
            LemLog.error("Invalid number of frames: " + frameCount);
            return false;
        }

        String carouselProductJson = extras.getString("cp");
        JSONArray carouselProductArray = new JSONArray(carouselProductJson);
        JSONArray carouselFrameList = generateCarouselFrameList(carouselProductArray, frameCount);

        // The count of downloaded images must be strictly greater than the frame count. Example:
        // with frames "2", three downloaded images go on, while two return false with nothing
        // posted.
        if (downloadedImageCount <= frameCount) {
            LemLog.debug("number of downloaded images is less than number of frames. Will not show push notification");
            return false;
        }
        setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // If a notification with the same id is re-posted, it will not sound or vibrate again.
        setOnlyAlertOnce(true);

        String packageName = context.getPackageName();
        RemoteViews carouselView = new RemoteViews(packageName, R.layout.push_notif_carousel);

        for (int i = 0; i < carouselFrameList.length(); i++) {
            // Writes "position" into the shared extras before each frame is built.
            // createCarouselPendingIntent copies the Bundle, so each frame's intents keep the
            // value i they saw.
            extras.putInt("position", i);
            RemoteViews subFrames = createCarouselFrameViews(context, extras, carouselFrameList.getJSONArray(i), i);
            carouselView.addView(R.id.viewFlipper, subFrames);
        }

        // setStyle returns this builder, so the chained setLargeIcon(null) clears the large icon
        // that earlier steps set.
        setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setLargeIcon(null);

        setCustomBigContentView(carouselView);

        // A RuntimeException from posting is only logged, and the method still returns true.
        try{
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.notify(notificationId, build());
        } catch (RuntimeException e) {
            LemLog.error("showCarouselNotification RuntimeException " + e);
        }

        LemLog.debug("showCarouselNotification. finished showing  notification with frames " + frameCount);

        return true;
    }

    /**
     * Each product needs "image" and "lp" strings, or getString throws; "text" and "label" default
     * to "". Only products whose bitmap is non-null go into the four parallel arrays. Then one
     * frame is built per kept product: frame k holds frameCount consecutive products starting at
     * k, wrapping at the end.
     */
    private JSONArray generateCarouselFrameList(JSONArray products, int frameCount) throws Exception {
        LemLog.debug("generateCarouselFrameList");
        JSONArray frameList = new JSONArray();
        downloadedImageCount = 0;

        JSONArray imageArray = new JSONArray();
        JSONArray dlArray = new JSONArray();
        JSONArray textArray = new JSONArray();
        JSONArray labelArray = new JSONArray();

        for (int i = 0; i < products.length(); i++) {
            JSONObject cpImage = products.getJSONObject(i);
            String imageURL = cpImage.getString("image");
            String deeplink = cpImage.getString("lp");
            String text = cpImage.optString("text", "");
            String label = cpImage.optString("label", "");

            Bitmap imageBitmap = ImageUtil.getInstance(context).getImageBitmap(imageURL, frameCount, context);
            if (imageBitmap != null) {
                downloadedImageCount++;
                imageArray.put(imageURL);
                dlArray.put(deeplink);
                textArray.put(text);
                labelArray.put(label);
            }
        }

        // Example: kept products A, B, C with frameCount 2 give frames [A,B], [B,C], [C,A]. Each
        // entry holds "img", "dl", "text" and "label".
        for (int currentProduct = 0; currentProduct < imageArray.length(); currentProduct++) {
            JSONArray subFrameList = new JSONArray();
            for (int productIndex = 0; productIndex < frameCount; productIndex++) {
                int currentProductPosition = currentProduct + productIndex;
                // For frame 2, slot 1 of that example, the position is 2 + 1 = 3, and 3 % 3 = 0
                // wraps back to A.
                int wrappedPosition = currentProductPosition % imageArray.length();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("img", imageArray.getString(currentProductPosition % imageArray.length()));
                jsonObject.put("dl", dlArray.getString(currentProductPosition % imageArray.length()));
                // wrappedPosition is always below the array length, so text and label are always set.
                if(textArray.length() >= wrappedPosition){
                    jsonObject.put("text", textArray.get(wrappedPosition));
                }

                if(labelArray.length() >= wrappedPosition){
                    jsonObject.put("label", labelArray.get(wrappedPosition));
                }

                subFrameList.put(jsonObject);
            }
            frameList.put(subFrameList);
        }
        return frameList;
    }

    /**
     * Uses the two- or three-product layout for frame counts of 2 or 3, and the one-product layout
     * for any other value. The payload title and message are set on every frame. Slot 1 is always
     * filled, slot 2 when the frame count is at least 2, and slot 3 only when it is exactly 3.
     */
    private RemoteViews createCarouselFrameViews(Context context, Bundle extras,
                                                 JSONArray carouselFrame,
                                                 int currentFrame) throws Throwable{
        RemoteViews views;

        int frameCount = getFrameCount(extras);
        switch (frameCount) {
            case 2:
                views = new RemoteViews(context.getPackageName(), R.layout.carousel2products);

                break;
            case 3:
                views = new RemoteViews(context.getPackageName(), R.layout.carousel3products);
                break;
            default:
                views = new RemoteViews(context.getPackageName(), R.layout.carousel1products);
                break;
        }

        views.setTextViewText(R.id.notification_title, getNotificationTitle(extras));
        views.setTextViewText(R.id.notification_message, getNotificationMessage(extras));

        // A missing key counts as "true". Any value other than exactly "true" hides the app icon.
        boolean isIconNeeded = "true".equals(extras.getString("icon_needed", "true"));

        if (isIconNeeded) {
            views.setImageViewResource(R.id.app_icon_image, ConfigManager.getInstance(context).getNotificationIcon());
        } else {
            views.setViewVisibility(R.id.app_icon_image, View.GONE);
        }

        fillCarouselFrame(views, carouselFrame.getJSONObject(0), R.id.imageView1, R.id.textView1, R.id.relativelayout1, extras, frameCount, 1, currentFrame);

        if (frameCount >= 2) {
            fillCarouselFrame(views, carouselFrame.getJSONObject(1), R.id.imageView2, R.id.textView2, R.id.relativelayout2, extras, frameCount, 2, currentFrame);

            if (frameCount == 3) {
                fillCarouselFrame(views, carouselFrame.getJSONObject(2), R.id.imageView3, R.id.textView3, R.id.relativelayout3, extras, frameCount, 3, currentFrame);
            }
        }

        return views;
    }

    /**
     * Fetches the slot's image again through ImageUtil; a null bitmap leaves the slot's image
     * unset. Tapping the slot sends "lem_notification_clicked" with that product's "dl" and
     * "label". The request code is the slot position plus the frame index, so frame 2, slot 3
     * gives 5.
     */
    private void fillCarouselFrame(RemoteViews views, JSONObject frameProduct, int imageView, int textView, int layoutId, Bundle extras, int frameCount, int position, int currentFrame) throws Throwable{
        String imageURL = frameProduct.getString("img");
        Bitmap carouselImage = ImageUtil.getInstance(context).getImageBitmap(imageURL, frameCount, context);

        if (carouselImage != null) {
            views.setImageViewBitmap(imageView, carouselImage);
        }

        views.setOnClickPendingIntent(layoutId, createCarouselPendingIntent("lem_notification_clicked", extras, frameProduct.getString("dl"), position, frameProduct.getString("label"), currentFrame));

        // Without a "text" entry, the slot's text view has its child views removed instead of
        // having text set.
        if (frameProduct.has("text")) {
            String underlayText = frameProduct.getString("text");
            views.setTextViewText(textView, underlayText);
        } else {
            views.removeAllViews(textView);
        }
    }

    /**
     * Works on a copy of extras, so the caller's Bundle is left unchanged. The product or button
     * label is stored as "label" for the "carousel" push type and as "button_label" for any other
     * type. When currentFrame is given, the intent is also marked as a carousel push and the frame
     * is added to the request code. FLAG_UPDATE_CURRENT replaces the extras of an existing
     * matching PendingIntent.
     */
    private PendingIntent createCarouselPendingIntent(String action, Bundle extras, String deeplink, int position, String label, Integer currentFrame){
        Bundle dstExtras =  new Bundle(extras);
        String pushType = PushHelper.getPushType(extras);

        dstExtras.putString("packageName",context.getPackageName());

        // Close buttons add no deeplink here; any "deeplink" already in the copied payload is left
        // in place.
        if(!action.startsWith("lem_notification_btn_close")) {
            dstExtras.putString("deeplink", deeplink);
        }

        if("carousel".equals(pushType)) {
            dstExtras.putString("label", label);
        } else {
            dstExtras.putString("button_label", label);
        }


        Intent intent = new Intent(context, LemIntentService.class);

        if(currentFrame != null) {
            dstExtras.putString("lem_push_type", "carousel");
            position+=currentFrame;
        }

        intent.setAction(action).putExtras(dstExtras);

        return PendingIntent.getService(context, position, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Removes "deeplink" from the copy so an ack button's intent carries none. It puts the ack
     * JSON as a string plus the button label, and uses the notification id as the request code.
     */
    private PendingIntent createButtonPendingIntent(String action, Bundle extras, JSONObject ack, int position, String buttonText){
        Bundle dstExtras =  new Bundle(extras);
        dstExtras.putString("packageName",context.getPackageName());

        try {
            dstExtras.remove("deeplink");
        } catch (Exception e) {
        }

        dstExtras.putString("ack", ack.toString());
        dstExtras.putString("button_label", buttonText);

        Intent intent = new Intent(context, LemIntentService.class);

        intent.setAction(action).putExtras(dstExtras);

        return PendingIntent.getService(context, position, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Writes packageName straight into the caller's Bundle, so copies made from it later also
     * carry it. The request code is the notification id, and the tap and delete intents stay
     * separate because their actions differ. FLAG_CANCEL_CURRENT cancels an earlier matching
     * PendingIntent, so older references to it stop working.
     */
    private PendingIntent createActionPendingIntent(String action, Bundle data) {
        int position = PushHelper.getNotificationId(data);

        data.putString("packageName",context.getPackageName());
        Intent intent = new Intent(context, LemIntentService.class);
        intent.setAction(action).putExtras(data);


        return PendingIntent.getService(context, position, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * A key that is present with a null value still counts as having an image.
     */
    private boolean hasImageUrl(Bundle data) {
        return data.containsKey("imageURL");
    }

    private String getImageUrl(Bundle data) {
        return data.getString("imageURL");
    }

    private String getNotificationTitle(Bundle extras) {
        return extras.getString("gcm_title");
    }

    private String getNotificationSubText(Bundle extras) {
        return extras.getString("gcm_subtext");
    }

    private String getNotificationMessage(Bundle extras) {
        return extras.getString("message");
    }

    /**
     * Null and empty strings both count as no deeplink.
     */
    private boolean hasDeeplink(Bundle extras) {
        String deeplink = extras.getString("deeplink");
        return deeplink != null && !deeplink.isEmpty();
    }

    /**
     * Returns 0 for a missing, empty or non-numeric "frames" value; for example "abc" gives 0 and
     * "3" gives 3. A negative number is returned as is and rejected by the caller's check.
     */
    private int getFrameCount(Bundle extras) {
        try {
            String frames = extras.getString("frames");
            if (frames == null || frames.isEmpty()) {
                return 0;
            }
            return Integer.parseInt(frames);
        } catch (Exception e) {
            LemLog.error("Invalid number of frames in the payload: " + e.getMessage());
            return 0;
        }
    }

    /**
     * getInt gives 0 when the key is missing, and 0 is also PRIORITY_DEFAULT. On Jelly Bean and
     * later, both cases become PRIORITY_HIGH. This is used only below Oreo.
     */
    private int getNotificationPriority(Bundle data) {
        int priority = data.getInt("priority");
        if (priority == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            priority = Notification.PRIORITY_HIGH;
        }
        return priority;
    }

    /**
     * Adds the pushUnsubscribed event type to the logging URL and posts it. Failures are logged
     * and not rethrown, so the caller's false return is unaffected.
     */
    private void sendUnsubscribedEvent(Bundle extras) {
        try{
            String url = getLoggingUrl(extras) + "&event_type=" + "pushUnsubscribed";
            ConnectionManager.getInstance().sendDataToServerPost(url, context);
        }catch(Exception exception){
            LemLog.error("doNothing. Exception while sending click data " + exception.getMessage());
        }
    }

    /**
     * A "loggingURL" in the payload overrides the configured endpoint before it goes through
     * PushHelper.getValidLoggingUrl. Each parameter is appended with a leading "&", and no "?" is
     * added here. A missing "rid" becomes an empty string.
     */
    private String getLoggingUrl(Bundle extras) {
        String baseLoggingUrl = ConfigManager.getInstance(context).getLoggingEndPointURL();
        if(extras.containsKey("loggingURL")){
            baseLoggingUrl = extras.getString("loggingURL");
        }

        baseLoggingUrl= PushHelper.getValidLoggingUrl(baseLoggingUrl);

        String rid = "";
        if(extras.containsKey("rid")){
            rid = extras.getString("rid");
        }

        String label = null;
        if (extras.containsKey("label")) {
            label = extras.getString("label");
        }

        // When "meta" is present, it is parsed as JSON and a non-empty label is added. It then
        // passes through getStandardParams, gains the stored "tokenized_cid" and "gcmToken"
        // values, and is URL-encoded as UTF-8. If a step throws, meta keeps the value it had
        // reached at that point.
        String meta = "";
        if(extras.containsKey("meta")){
            meta = extras.getString("meta", "{}");

            try {
                JSONObject jsonMeta = new JSONObject(meta);
                if(label != null && !label.isEmpty()) {
                    jsonMeta.put("label", label);
                }
                JSONObject contextParams = utils.getStandardParams(jsonMeta);
                contextParams.put("tokenized_cid", Utils.getInstance(context).getStringFromSharedPrefs("tokenized_cid"));
                contextParams.put("token", Utils.getInstance(context).getStringFromSharedPrefs("gcmToken"));
                meta = contextParams.toString();
                LemLog.debug("meta data: " + meta);
                meta = URLEncoder.encode(meta, "UTF-8");
            }catch(Exception exception ) {
                LemLog.error("NotificationBuilder.getNDLoggingUrl: meta data is not valid: " + exception.getMessage());
            }
        }

        String advertisingId = utils.getAdvertisingId();
        return baseLoggingUrl +  "&event_source=appSdk" + "&event_sdk=android" + "&adv_id="+advertisingId + "&rid="+rid + "&meta="+ meta;
    }

    /**
     * Returns false when the checks fail, when a button entry is invalid, when the carousel is not
     * posted, for audio push types, or on any Exception. A Throwable that is not an Exception
     * propagates. It returns true once a normal notification has gone through
     * showNormalNotification.
     */
    protected boolean createNotification(Bundle extras) throws Throwable{
        LemLog.debug("NotificationBuilder.createNotification.");
        try {
            if (!shouldShowNotification(extras)) {
                return false;
            }

            // The content and buttons are set before the branch, so both carousel and normal
            // notifications get the same title, intents and actions.
            setupNotificationContent(extras);

            // The type is lowercased, so "Carousel" and "carousel" take the same branch.
            String pushType = PushHelper.getPushType(extras).toLowerCase();

            boolean buttonError = addButtons(extras);

            if(buttonError){
                return false;
            }

            // Below Jelly Bean, "df" and "carousel" fall through to the normal branch. "nid" is
            // stored before the carousel's frame intents are built, so each copy carries it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ("df".equals(pushType) || "carousel".equals(pushType))) {
                extras.putString("nid", String.valueOf(notificationId));
                LemLog.debug("createNotification. show carousel push");
                return showCarouselNotification(extras);
            } else if ("audio".equals(pushType)) {
                return false;
            } else if ("lem_notification_audio_pause".equals(pushType)) {
                return false;
            } else if ("lem_notification_audio_play".equals(pushType)) {
                return false;
            } else if ("lem_notification_audio_completed".equals(pushType)) {
                return false;
            } else {//Show normal push notifications
                LemLog.debug("createNotification. show normal push" );
                // The style must be set before showNormalNotification calls build(), or the posted
                // notification would lack it.
                setNotificationStyle(context, extras);
                showNormalNotification(extras);
            }
        }catch(Exception exception){
            LemLog.error("Exception in NotificationBuilder.createNotification: "+exception.toString());
            return false;
        }
        return true;
    }
}
