/*
 * Holds the constants the library shares: intent action names, push payload keys, manifest
 * metadata and shared-preference keys, JSON field names for analytics and geofence requests,
 * notification channel defaults, and timing and distance settings. The class has no methods and no
 * instance state, and every member is static. Most members are static final String or int
 * literals, so javac copies their values into each class that reads them, and a changed value
 * reaches that class only when it is recompiled. Four fields are not final and act as process-wide
 * settings that any code may reassign at run time.
 */
package co.garvalor.app.android;

/**
 * Application constants
 * <p>
 */
public class LemConstants {

    public final static String TAG                  = "Garvalor";
    /**
     * Not final, so it is not a compile-time constant: readers get whatever value it holds at that
     * moment, starting from true.
     */
    public static boolean DEBUG                     = true;
    /**
     * Also non-final, so code may overwrite this String at run time and later readers see the new
     * value.
     */
    public static String SDK_API_VER                = "1.1.5.2";
    /**
     * A mutable static int. Its value is read at run time rather than inlined.
     */
    public static int     LEM_JOB_ID                = 176;


    //Notification Actions
    public final static String ACTION_NOTIFICATION_CLICK            = "lem_notification_clicked";
    /**
     * These eight action strings all differ, so comparing an intent's action against them matches
     * at most one.
     */
    public final static String ACTION_NOTIFICATION_DELETED          = "lem_notification_deleted";
    public final static String ACTION_NOTIFICATION_BTN_CLICK        = "lem_notification_btn_clicked";
    public final static String ACTION_NOTIFICATION_BTN_ACK          = "lem_notification_btn_ack";
    public final static String ACTION_NOTIFICATION_AUDIO_PLAY       = "lem_notification_audio_play";
    public final static String ACTION_NOTIFICATION_AUDIO_PAUSE      = "lem_notification_audio_pause";
    public final static String ACTION_NOTIFICATION_AUDIO_STOP       = "lem_notification_audio_stop";
    public final static String ACTION_NOTIFICATION_AUDIO_COMPLETED  = "lem_notification_audio_completed";

    /**
     * Unlike the short key names around it, this value is a complete HTTPS URL rather than a key.
     */
    public final static String LOGGING_END_POINT = "https://logging.example/analyze/ael";

    // FCM Message Keys
    public final static String GCM_MESSAGE                      = "message";
    /**
     * Payload keys are compared exactly, so case matters: "imageURL" and "audioURL" end in upper
     * case, while "deeplink" is all lower case.
     */
    public final static String GCM_IMAGE_URL                    = "imageURL";
    public final static String GCM_AUDIO_URL                    = "audioURL";
    public final static String GCM_DEEP_LINK                    = "deeplink";
    /**
     * The title and subtext keys carry a "gcm_" prefix, unlike the ack keys "title" and "subtext"
     * further down, so those pairs name different fields.
     */
    public final static String GCM_TITLE                        = "gcm_title";
    public final static String GCM_SUBTEXT                      = "gcm_subtext";
    public final static String GCM_METADATA                     = "meta";
    public final static String GCM_NOTIFICATION_ID              = "nid";
    /**
     * Short keys such as "nid" and "rid" must match the sender's field names character for
     * character.
     */
    public final static String GCM_REQ_ID                       = "rid";
    public final static String GCM_REQ_LABEL                    = "label";
    public final static String GCM_BUTTON_LABEL                 = "button_label";
    public final static String GCM_PUSH_FROM                    = "push_from";
    /**
     * Lower-case "garvalor", unlike TAG. String.equals is case-sensitive, so these two values are
     * not interchangeable.
     */
    public final static String GCM_PUSH_SOURCE_GARVALOR          = "garvalor";
    /**
     * Snake_case with a "lem_" prefix, like the notification action strings, whereas the push-type
     * words after it are bare lower-case words.
     */
    public final static String GCM_GARVALOR_PUSH_TYPE            = "lem_push_type";
    public final static String GCM_GARVALOR_SILENT_PUSH          = "silent";
    public final static String GCM_PUSH_TYPE_CAROUSEL           = "carousel";
    public final static String GCM_PUSH_TYPE_INAPP              = "inapp";
    public final static String GCM_PUSH_TYPE_AUDIO              = "audio";
    public final static String GCM_PUSH_TYPE_GIF                = "gif";
    public final static String GCM_PUSH_TYPE_DISPLAY_FRAME      = "df";
    /**
     * The channel name, id and importance keys are abbreviations, so a payload must use these
     * exact short forms.
     */
    public final static String GCM_CHANNEL_NAME                 = "cn";
    public final static String GCM_CHANNEL_ID                   = "cid";
    public final static String GCM_CHANNEL_IMPORTANCE           = "cimp";
    public final static String GCM_LOGGING_URL                  = "loggingURL";
    public final static String GCM_BUTTON                       = "button";
    /**
     * Holds "text", the same string as CAROUSEL_PROD_TEXT. Lookups with either constant reach the
     * same key.
     */
    public final static String GCM_BUTTON_TEXT                  = "text";
    public final static String GCM_BUTTON_DL                    = "lp";
    public final static String GCM_BUTTON_ACK                   = "ack";
    public final static String GCM_BUTTON_ACK_MESSAGE           = "msg";
    public final static String GCM_BUTTON_ACK_SUMMARY           = "subtext";
    public final static String GCM_BUTTON_ACK_TITLE             = "title";
    public final static String GCM_NOTIFICATION_PRIORITY        = "priority";

    /**
     * The stored key is "icon_needed", so that string, not the constant's name, is what a payload
     * must contain.
     */
    public final static String GCM_ICON_PRESENT                 = "icon_needed";
    public final static String GCM_AUDIO_BUTTON_COLOR           = "color";


    //Metadata Keys
    public final static String META_WRITE_KEY = "Garvalor.WRITE_KEY";
    public final static String META_SERVER_URL = "Garvalor.SERVER_URL";
    public final static String META_NOTIFICATION_ICON = "Garvalor.NOTIFICATION_ICON";
    public final static String META_NOTIFICATION_ICON_SMALL = "Garvalor.NOTIFICATION_ICON_SMALL";
    public final static String META_APP_GCM_SERVICE = "Garvalor.APP_GCM_SERVICE";
    public final static String META_DEBUG_MODE = "Garvalor.DEBUG_MODE";
    public final static String META_CACHING_ENABLED = "Garvalor.DATA_CACHING";
    public final static String META_DISABLE_SCHEDULER = "Garvalor.DISABLE_SCHEDULER";
    public final static String META_ENABLE_PUSH = "Garvalor.ENABLE_PUSH";
    public final static String META_ENABLE_GEOFENCE = "Garvalor.ENABLE_GEOFENCE";
    public final static String META_ENABLE_INAPP = "Garvalor.ENABLE_INAPP";
    public final static String META_ENABLE_BP = "Garvalor.ENABLE_BP";
    public final static String META_BP_URL = "Garvalor.ADSERVER_URL";
    /**
     * The one metadata key with a different prefix, so it sits apart from the rest of the
     * "Garvalor." group.
     */
    public final static String META_BP_DL_PR = "App.DeepLinkPrefix";
    public final static String META_CONSENT_URL = "Garvalor.Consent_URL";

    //SharedPref Keys
    public final static String PREFS_GCM_TOKEN          = "gcmToken";
    public final static String PREFS_APP_VERSION_CODE   = "appversion";
    public final static String PREFS_ADV_ID             = "advId";
    public final static String PREFS_IS_LA_ENABLED      = "isLAT";
    public final static String PREFS_CACHED_MESSAGES    = "cacheMessages";
    public final static String PREFS_USER_ID            = "userId";

    // Service Keys
    public final static String WRITE_KEY             = "write_key";
    public final static String ANALYZE_END_POINT     = "analyzeURL";
    public final static String BP_END_POINT          = "bpURL";
    public final static String APP_DL_PREFIX         = "appDlPrefix";
    /**
     * Equal to PREFS_GCM_TOKEN, so a map written with one constant can be read with the other.
     */
    public final static String GCM_TOKEN             = "gcmToken";
    public final static String NOTIFICATION_ICON     = "notification_icon";
    public final static String NOTIFICATION_ICON_SMALL = "notification_icon_small";
    public final static String APP_GCM_SERVICE       = "appGcmService";
    public final static String ADVERTISING_ID        = "adv_id";
    /**
     * All upper case, so it differs from TAG ("Garvalor") and from the lower-case push source
     * value under case-sensitive comparison.
     */
    public final static String LEM_SHARED_PREFS      = "GARVALOR";

    // Misc
    public final static String ENCODING                 = "UTF-8";
    /**
     * As a SimpleDateFormat pattern it yields 15 characters: four-digit year, two-digit month and
     * day, a dash, then 24-hour hour, minutes and seconds.
     */
    public final static String DATE_FORMAT              = "yyyyMMdd-HHmmss";

    //Carousel
    public final static String CAROUSEL_PAYLOAD         = "cp";
    public final static String CAROUSEL_PROD_IMAGE      = "img";
    public final static String CAROUSEL_PROD_DL         = "dl";
    public final static String CAROUSEL_PROD_TEXT       = "text";
    public final static String CAROUSEL_PROD_LABEL      = "label";
    public final static String CAROUSEL_FRAME_POSITION  = "position";
    public final static String CAROUSEL_CURRENT_FRAME   = "currentframe";
    /**
     * These two actions are camelCase without the "lem_" prefix used by the notification actions
     * above.
     */
    public final static String ACTION_CAROUSEL_NEXT     = "nextFrame";
    public final static String ACTION_CAROUSEL_PREV     = "prevFrame";
    public final static String CAROUSEL_FRAMES          = "frames";

    /**
     * The two ids differ (57 and 58), so the next and previous actions can be told apart by id
     * alone.
     */
    public final static int ACTION_NEXT_NOTIFICATION_ID = 57;
    public final static int ACTION_PREV_NOTIFICATION_ID = 58;

    //Default FCM Channel ID
    public final static String DEFAULT_FCM_CHANNEL_ID       = "fcm_default_channel";
    public final static String DEFAULT_FCM_CHANNEL_NAME     = "Default";
    /**
     * The library's own default channel id and name are separate from the FCM defaults above, so
     * two distinct channels can exist side by side.
     */
    public final static String DEFAULT_GARVALOR_CHANNEL_ID   = "lem_channel_id_0";
    public final static String DEFAULT_GARVALOR_CHANNEL_NAME = "Recommendation";

    //FCM Topics

    public final static String GARVALOR_TOPIC_SILENT     = "lem_silent";

    //Geo-Fencing

    public final static String FORWARD_SLASH                    = "/";

    /**
     * Holds only a scheme and host, with no trailing slash.
     */
    public final static String GEO_FENCING_ENDPOINT             = "http://geo.example";

    /**
     * Kept as a String, not an int, so it can be placed directly as a text value.
     */
    public final static String GEO_TYPE                         = "1";

    public final static String LAST_ENTER_EVENT                 = "lastEnter";

    public final static String LAST_DWELL_EVENT                 = "lastDwell";

    /**
     * Mutable like DEBUG, starting false. Any code may flip it at run time.
     */
    public static boolean TEST_LOCAL_NOTIFICATIONS              = false;

    public static final String META_ENABLE_GEOFENCE_LOCAL_NOTIFICATIONS       = "Garvalor.ENABLE_GEO_TEST_LOCAL_NOTIFICATIONS";

    public static final String PARAM_TRANSITION_TYPE            = "transitionIntent";

    public final static String PARAM_STAGE                      = "param";

    public final static String PARAM_GEOFENCE_ID                = "geofenceId";

    public final static String PARAM_LAT                        = "latitude";

    public final static String PARAM_LONG                       = "longitude";

    public final static String PARAM_CB                         = "cb";

    public final static String LOG_TYPE_GEOFENCE                = "geointent";

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes. The product fits easily in an int.
     */
    public final static int LOCATION_UPDATE_INTERVAL_TIME_IN_MS         = 5 * 60 * 1000;

    /**
     * 1000 meters, one kilometer.
     */
    public final static int LOCATION_UPDATE_INTERVAL_DISTANCE_IN_METERS = 1000;

    public static final int GEOFENCE_RADIUS_IN_METERS                   = 100;

    /**
     * 5000 ms, five seconds.
     */
    public final static int GEOFENCE_LOITERING_DELAY_IN_MS              = 5000;

    /**
     * 1 * 60 * 1000 = 60000 ms, one minute.
     */
    public final static int GEOFENCE_NOTIFICATION_RESPONSIVENESS_IN_MS  = 1 * 60 * 1000;

    public static final String GEO_QUERY_RESPONSE_KEY_LOCATIONS         = "locations";

    public static final String GEO_QUERY_RESPONSE_KEY_ID                = "id";

    public static final String GEO_QUERY_RESPONSE_KEY_LAT               = "lat";

    /**
     * The response key is "lon", but the request key for longitude is "long", so the two
     * directions do not share a constant.
     */
    public static final String GEO_QUERY_RESPONSE_KEY_LONG              = "lon";

    public static final String GEO_QUERY_REQUEST_KEY_PATH               = "geo";

    public static final String GEO_QUERY_REQUEST_KEY_ANDROID_ADV_ID     = "advid";

    /**
     * Matches ANALYZE_KEY_WRITE_KEY ("writeKey") but not WRITE_KEY ("write_key"), so the service
     * key and this request key are not interchangeable.
     */
    public static final String GEO_QUERY_REQUEST_KEY_WRITE_KEY          = "writeKey";

    public static final String GEO_QUERY_REQUEST_KEY_LAT                = "lat";

    public static final String GEO_QUERY_REQUEST_KEY_LONG               = "long";

    public static final String GEO_QUERY_REQUEST_KEY_TYPE               = "type";

    //Banner Promotions
    public final static String BP_MODE_PORTRAIT = "potrait";
    public final static String BP_MODE_LANDSCAPE= "landscape";

    public final static String BACKGROUND_INAPP = "bgInApp";
    public final static String INAPP_CAME_IN_BACKGROUND = "inAppinBackground";


    //Analytics properties
    public final static String ANALYZE_KEY_LEM              = "context";
    /**
     * "prop" and "properties" are different keys, so ANALYZE_KEY_PROPERTIES and
     * ANALYZE_KEY_EVENT_PROPERTIES are not aliases.
     */
    public final static String ANALYZE_KEY_PROPERTIES       = "prop";
    public final static String ANALYZE_KEY_OTHER_IDS        = "otherIds";
    public final static String ANALYZE_KEY_EVENT_PROPERTIES = "properties";
    public final static String ANALYZE_KEY_EVENT_CUSTOMER_PROPERTIES = "customerProperties";
    /**
     * Several analytics keys share values: "type" here and in ANALYZE_KEY_DEVICE_TYPE, "name" in
     * three constants, "id" in two, "version" in two.
     */
    public final static String ANALYZE_KEY_TYPE             = "type";
    public final static String ANALYZE_KEY_EVENT            = "event";
    public final static String ANALYZE_KEY_NAME             = "name";
    public final static String ANALYZE_KEY_ID               = "id";
    public final static String ANALYZE_KEY_USER_ID          = "userId";
    public final static String ANALYZE_KEY_MESSAGE_ID       = "messageId";
    public final static String ANALYZE_KEY_RECEIVED_AT      = "receivedAt";
    public final static String ANALYZE_KEY_SENT_AT          = "sentAt";
    public final static String ANALYZE_KEY_TIMESTAMP        = "timestamp";
    public final static String ANALYZE_KEY_ORIGINAL_TIMESTAMP = "originalTimestamp";
    public final static String ANALYZE_KEY_WRITE_KEY        = "writeKey";
    public final static String ANALYZE_KEY_CONTEXT          = "context";
    public final static String ANALYZE_KEY_APP              = "app";
    public final static String ANALYZE_KEY_DEVICE           = "device";
    public final static String ANALYZE_KEY_SCREEN           = "screen";
    public final static String ANALYZE_KEY_LIBRARY          = "library";
    public final static String ANALYZE_KEY_USER_AGENT       = "userAgent";
    public final static String ANALYZE_KEY_LIBRARY_NAME     = "name";
    public final static String ANALYZE_KEY_LIBRARY_VERSION  = "version";
    public final static String ANALYZE_KEY_APP_NAME         = "name";
    public final static String ANALYZE_KEY_APP_VERSION      = "version";
    public final static String ANALYZE_KEY_APP_BUILD        = "build";
    public final static String ANALYZE_KEY_DEVICE_ID        = "id";
    public final static String ANALYZE_KEY_DEVICE_ADVERTISING_ID = "advertisingId";
    public final static String ANALYZE_KEY_DEVICE_AD_TRACKING_ENABLED = "adTrackingEnabled";
    public final static String ANALYZE_KEY_DEVICE_MANUFACTURER  = "manufacturer";
    public final static String ANALYZE_KEY_DEVICE_MODEL         = "model";
    public final static String ANALYZE_KEY_DEVICE_TYPE          = "type";
    public final static String ANALYZE_KEY_DEVICE_TOKEN         = "token";
    /**
     * Lower-case "android", while ANALYZE_KEY_USER_AGENT_OS_TYPE_VALUE is capitalized "Android".
     * The two are distinct strings.
     */
    public final static String ANALYZE_KEY_DEVICE_TYPE_VALUE    = "android";
    public final static String ANALYZE_KEY_SCREEN_WIDTH         = "width";
    public final static String ANALYZE_KEY_SCREEN_HEIGHT        = "height";
    public final static String ANALYZE_KEY_SCREEN_DENSITY       = "density";
    public final static String ANALYZE_KEY_USER_AGENT_OS_TYPE   = "osType";
    public final static String ANALYZE_KEY_USER_AGENT_OS_VERSION= "osVersion";
    public final static String ANALYZE_KEY_USER_AGENT_OS_TYPE_VALUE = "Android";

    /**
     * The three event-type values. "screen" also equals ANALYZE_KEY_SCREEN.
     */
    public final static String ANALYZE_KEY_EVENT_TYPE_TRACK     = "track";
    public final static String ANALYZE_KEY_EVENT_TYPE_IDENTIFY  = "identify";
    public final static String ANALYZE_KEY_EVENT_TYPE_SCREEN    = "screen";

    //Consent Management

    public static final String CONSENT_PREFIX = "consent";

    public static final String OS_CONSENT = "os_consent";

    /**
     * Holds "tokenized_cid", not "userId" like PREFS_USER_ID and ANALYZE_KEY_USER_ID, so it is a
     * separate key.
     */
    public static final String USERID_KEY = "tokenized_cid";

    /**
     * These event names are camelCase strings compared exactly.
     */
    public static final String EVENT_PUSH_SUBSCRIBED            = "pushSubscribed";

    public static final String EVENT_PUSH_UNSUBSCRIBED          = "pushUnsubscribed";

    public static final String EVENT_REGISTER_PUBLIC_KEY        = "registerPublicKey";

    /**
     * Holds "token", the same value as ANALYZE_KEY_DEVICE_TOKEN.
     */
    public static final String TOKEN_KEY                        = "token";

    public static final String PUBLIC_KEY                       = "publicKey";

    /**
     * The two field names differ only by their final digit, so swapping them would swap the
     * fields.
     */
    public static final String ENCRYPTED_KEY                    = "data1";

    public static final String ENCRYPTED_DATA                   = "data2";

    public static final String ENCRYPTION_ALIAS                 = "garvalorPushNotification";

    /**
     * The private-key and public-key preference names differ, so each is stored under its own
     * entry.
     */
    public static final String PREFS_ENCRYPTION_PRIVATE_KEY     = "lemRSAPrivateKey";

    public static final String PREFS_ENCRYPTION_PUBLIC_KEY      = "lemRSAPublicKey";

}
