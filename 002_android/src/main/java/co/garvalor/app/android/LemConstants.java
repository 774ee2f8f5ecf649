package co.garvalor.app.android;

/**
 * LemConstants is a class having all constants that are being used throughout the SDK
 */

public class LemConstants {

    /**
     * Seven characters, within the 23-character limit that older Android releases place on log
     * tags.
     */
    public static final String TAG = "Garvalor";
    /**
     * Not final, so any code can reassign it at run time. True is only the starting value.
     */
    public static boolean DEBUG = true;
    /**
     * Also not final, so the version seen is whatever value the field holds when read, not
     * necessarily the one written here.
     */
    public static String SDK_API_VER = "1.1.16";
    /**
     * Not final, like DEBUG. 176 is only the initial value.
     */
    public static int LEM_JOB_ID = 176;


    /**************************************************************************
     * Internal Actions to identify Notification related events triggered within SDK
     */
    // Action to identify Notification Click
    public static final String ACTION_NOTIFICATION_CLICK = "lem_notification_clicked";
    // Action to identify Notification's delete/dismiss event
    public static final String ACTION_NOTIFICATION_DELETED = "lem_notification_deleted";
    // Action to identify Notification's Button Click event
    public static final String ACTION_NOTIFICATION_BTN_CLICK = "lem_notification_btn_clicked";
    // Action to identify Notification's Button Acknowledgement event
    public static final String ACTION_NOTIFICATION_BTN_ACK = "lem_notification_btn_ack";
    // Action to identify closing Notification
    public static final String ACTION_NOTIFICATION_BTN_CLOSE = "lem_notification_btn_close";
    // Action to identify Audio Notification's Play Button Click event
    public static final String ACTION_NOTIFICATION_AUDIO_PLAY = "lem_notification_audio_play";
    // Action to identify Audio Notification's Pause Button Click event
    public static final String ACTION_NOTIFICATION_AUDIO_PAUSE = "lem_notification_audio_pause";
    // Action to identify Audio Notification's Stop Button Click event
    public static final String ACTION_NOTIFICATION_AUDIO_STOP = "lem_notification_audio_stop";
    // Action to identify Audio Notification's Completed event
    public static final String ACTION_NOTIFICATION_AUDIO_COMPLETED = "lem_notification_audio_completed";


    /**************************************************************************
     * Analyze logging end point
     */
    public static final String LOGGING_END_POINT = "https://spl.vendor.example/analyze/ael";


    /**************************************************************************
     * Payload JSON keys for Push Notification
     */
    // JSON key to identify the Notification message
    public static final String GCM_MESSAGE = "message";
    // JSON key to identify Image URL used within Image/Audio/Gif Push Notifications
    public static final String GCM_IMAGE_URL = "imageURL";
    // JSON key to identify Audio URL used within Audio Push Notifications
    public static final String GCM_AUDIO_URL = "audioURL";
    // JSON key to identify DeepLink to be used for the notification click event
    public static final String GCM_DEEP_LINK = "deeplink";
    // JSON key to identify Title of notification
    public static final String GCM_TITLE = "gcm_title";
    // JSON key to identify SubText of notification
    public static final String GCM_SUBTEXT = "gcm_subtext";
    // JSON key to identify meta details to be sent to the server for further action
    public static final String GCM_METADATA = "meta";
    // JSON key to identify the notification id
    public static final String GCM_NOTIFICATION_ID = "nid";
    // JSON key to identify Request id
    public static final String GCM_REQ_ID = "rid";
    // JSON key to identify Type of Notification like marketing, transactional.
    public static final String GCM_REQ_LABEL = "label";

    // JSON key to identify the label of the Notification's Button
    public static final String GCM_BUTTON_LABEL = "button_label";
    // Custom key for the Push Source
    public static final String GCM_PUSH_FROM = "push_from";
    // The push source value identifying this SDK as source
    public static final String GCM_PUSH_SOURCE_GARVALOR = "garvalor";
    // JSON key to identify which type of push notification it is
    public static final String GCM_GARVALOR_PUSH_TYPE = "lem_push_type";
    // Notification subtype, which is used to perform any subtype specific tasks
    public static final String GCM_GARVALOR_SILENT_PUSH = "silent";
    // Push Notification Type - Carousel
    public static final String GCM_PUSH_TYPE_CAROUSEL = "carousel";
    // Push Notification Type - InApp
    public static final String GCM_PUSH_TYPE_INAPP = "inapp";
    // Push Notification Type - Audio
    public static final String GCM_PUSH_TYPE_AUDIO = "audio";
    // Push Notification Type - Gif
    public static final String GCM_PUSH_TYPE_GIF = "gif";
    // Push Notification Type - Display Frame
    public static final String GCM_PUSH_TYPE_DISPLAY_FRAME = "df";


    // JSON key to identify Channel Name to be used for Android 8 and above
    public static final String GCM_CHANNEL_NAME = "cn";
    // JSON key to identify Channel ID to be used for Android 8 and above
    public static final String GCM_CHANNEL_ID = "cid";
    // JSON key to identify Channel Notification Importance level to be used for Android 8 and above
    public static final String GCM_CHANNEL_IMPORTANCE = "cimp";

    // Logging URL for the Push
    public static final String GCM_LOGGING_URL = "loggingURL";
    // JSON key for retrieving all details of Button to be displayed with Notification
    public static final String GCM_BUTTON = "button";
    // JSON key for retrieving text to be used for Notification's Button
    public static final String GCM_BUTTON_TEXT = "text";


    // JSON key for retrieving DeepLink for Notification's Button click event
    public static final String GCM_BUTTON_DL = "lp";
    // JSON key for retrieving type of DeepLink
    public static final String GCM_BUTTON_TYPE = "lp_type";

    // JSON key identify to close a notification
    public static final String GCM_BUTTON_TYPE_CLOSE = "close";

    // JSON key for retrieving Notification Button's Acknowledgement details
    public static final String GCM_BUTTON_ACK = "ack";
    // JSON key for retrieving Message to be allocated to Notification once clicked
    public static final String GCM_BUTTON_ACK_MESSAGE = "msg";
    // JSON key for retrieving Message to be allocated to Notification Sub Text once clicked
    public static final String GCM_BUTTON_ACK_SUMMARY = "subtext";
    // JSON key for retrieving Message to be allocated to Notification Title once clicked
    public static final String GCM_BUTTON_ACK_TITLE = "title";

    // JSON key for defining priority for the Notification
    public static final String GCM_NOTIFICATION_PRIORITY = "priority";

    // JSON key for identifying big icon is required for the notification
    public static final String GCM_ICON_PRESENT = "icon_needed";

    // Color of the Audio button in notification
    public static final String GCM_AUDIO_BUTTON_COLOR = "color";

    /**************************************************************************
     * Meta data keys for SDK configuration in manifest
     */
    // Key of SDK WRITE_KEY
    public static final String META_WRITE_KEY = "Garvalor.WRITE_KEY";
    // Key for the server URL used by the SDK
    public static final String META_SERVER_URL = "Garvalor.SERVER_URL";
    // Key of app's default Notification Large Icon
    public static final String META_NOTIFICATION_ICON = "Garvalor.NOTIFICATION_ICON";
    // Key of app's default Notification Small Icon
    public static final String META_NOTIFICATION_ICON_SMALL = "Garvalor.NOTIFICATION_ICON_SMALL";
    // Key of GCM Service of the Application
    public static final String META_APP_GCM_SERVICE = "Garvalor.APP_GCM_SERVICE";
    // Key set in manifest to suggest SDK should work in DEBUG mode or not
    public static final String META_DEBUG_MODE = "Garvalor.DEBUG_MODE";
    // Key set in manifest to suggest SDK if caching features to be enabled or not
    public static final String META_CACHING_ENABLED = "Garvalor.DATA_CACHING";
    // Key set in manifest to disable the scheduler logic
    public static final String META_DISABLE_SCHEDULER = "Garvalor.DISABLE_SCHEDULER";

    // Key set in manifest to enable/disable Push
    public static final String META_ENABLE_PUSH = "Garvalor.ENABLE_PUSH";
    // Key set in manifest to enable/disable Geo Fence related code of SDK
    public static final String META_ENABLE_GEOFENCE = "Garvalor.ENABLE_GEOFENCE";
    // Key set in manifest to enable/disable InApp related code of SDK
    public static final String META_ENABLE_INAPP = "Garvalor.ENABLE_INAPP";
    // Key set in manifest to enable/disable Behaviour Push
    public static final String META_ENABLE_BP = "Garvalor.ENABLE_BP";
    // Key set in manifest to enable/disable Analytics event logging
    public static final String META_ENABLE_ANALYTICS = "Garvalor.ENABLE_ANALYTICS";

    // Key set in manifest to provide server end point for Behavioural Push
    public static final String META_BP_URL = "Garvalor.ADSERVER_URL";
    // The deep link prefix to be added to Pushes and Behavioural deep links
    public static final String META_BP_DL_PR = "App.DeepLinkPrefix";

    // Key set in manifest to provide the Consent URL
    public static final String META_CONSENT_URL = "Garvalor.Consent_URL";

    /**************************************************************************
     * Constants used for Shared Preferences
     */
    // Key of the GCM token in SharedPreferences
    public static final String PREFS_GCM_TOKEN = "gcmToken";

    // versionCode of the application being used
    public static final String PREFS_APP_VERSION_CODE = "appversion";

    // AdvertisingId of the device
    public static final String PREFS_ADV_ID = "advId";

    // Key to indicate if  Limited Ad Tracking is enabled for the device
    public static final String PREFS_IS_LA_ENABLED = "isLAT";

    // Cached Messages
    public static final String PREFS_CACHED_MESSAGES = "cacheMessages";

    // Key to identify Last used UserId in case removed
    public static final String PREFS_USER_ID = "userId";

    // Key to identify the cached LemId
    public static final String PREFS_LEM_ID = "lemid";

    /**
     * Same string, "pushSubType", as PUSH_SUB_TYPE_KEY. Editing one does not change the other.
     */
    public static final String PREFS_PUSH_SUB_TYPE = "pushSubType";


    /**************************************************************************
     * Constants used for Shared Preferences
     */
    // Datakeys used to store values in SharedPreferences
    public static final String WRITE_KEY = "write_key";
    // URL end point to be used for logging Anlytics events
    public static final String ANALYZE_END_POINT = "analyzeURL";
    // URL end point to be used for Behavioural Push
    public static final String BP_END_POINT = "bpURL";
    // Prefix to be added to deep links when required
    public static final String APP_DL_PREFIX = "appDlPrefix";
    // Datakeys used to store values in SharedPreferences
    public static final String GCM_TOKEN = "gcmToken";
    // Large icon
    public static final String NOTIFICATION_ICON = "notification_icon";
    // Pin/small icon
    public static final String NOTIFICATION_ICON_SMALL = "notification_icon_small";
    // GCM Service of the Application. Required for Push Notifications
    public static final String APP_GCM_SERVICE = "appGcmService";
    // Advertising ID of the device
    public static final String ADVERTISING_ID = "adv_id";

    /**************************************************************************
     * General constant values
     */
    public static final String LEM_SHARED_PREFS = "GARVALOR";
    /**
     * Standard charset name that every Java platform must support.
     */
    public static final String ENCODING = "UTF-8";
    /**
     * Date pattern in java.text.SimpleDateFormat syntax: 8 digits of date, a dash, then 6 digits
     * of 24-hour time (HH, not hh), 15 characters in all. The fields run from year down to second,
     * so text order matches time order.
     */
    public static final String DATE_FORMAT = "yyyyMMdd-HHmmss";


    /**************************************************************************
     * Constants used for Carousel Payload
     */
    // JSON key for a Carousel Object
    public static final String CAROUSEL_PAYLOAD = "cp";
    public static final String CAROUSEL_PROD_IMAGE = "img";
    public static final String CAROUSEL_PROD_DL = "dl";
    /**
     * Same string as GCM_BUTTON_TEXT.
     */
    public static final String CAROUSEL_PROD_TEXT = "text";
    /**
     * Same string as GCM_REQ_LABEL.
     */
    public static final String CAROUSEL_PROD_LABEL = "label";
    // JSON key for finding slot of Carousel frame in Payload Array
    public static final String CAROUSEL_FRAME_POSITION = "position";

    // Notification Builder Data Key for Current frame of Carousel
    public static final String CAROUSEL_CURRENT_FRAME = "currentframe";
    // Carousel - Next Action to identify user is trying Next frame of Carousel
    public static final String ACTION_CAROUSEL_NEXT = "nextFrame";
    // Carousel - Previous Action to identify user is trying Previous frame of Carousel
    public static final String ACTION_CAROUSEL_PREV = "prevFrame";
    // Carousel - Frames of the Carousel
    public static final String CAROUSEL_FRAMES = "frames";

    // Carousel - Notification identifier used for Next Notification
    public static final int ACTION_NEXT_NOTIFICATION_ID = 57;
    // Carousel - Notification identifier used for Previous Notification
    public static final int ACTION_PREV_NOTIFICATION_ID = 58;

    /**************************************************************************
     * Keys of the "meta" object carried by queued and pulled notifications
     */
    // JSON key of the meta object within the notification payload
    public static final String META = "meta";
    // Seconds for which a notification may still be shown after its timestamp
    public static final String TTL = "ttl";
    // Epoch milliseconds at which the notification was created
    public static final String TIMESTAMP = "timestamp";
    // Message id; also the SharedPreferences key of the set of shown message ids
    public static final String MESSAGE_ID = "mid";
    // TTL in seconds (one day) used when the payload gives none
    public static final long DEFAULT_TTL = 86400L;


    /**************************************************************************
     * Default values to be used for Notification Channel
     */
    // Channel Name(Id) to be used when firebase channel is not present(only for Android 8 and above)
    public static final String DEFAULT_FCM_CHANNEL_ID = "fcm_default_channel";
    // Channel Name to be used when firebase channel is not present(only for Android 8 and above)
    public static final String DEFAULT_FCM_CHANNEL_NAME = "Default";

    // Channel Name(Id) to be used when channel is not provided in the payload(only for Android 8 and above)
    public static final String DEFAULT_GARVALOR_CHANNEL_ID = "lem_channel_id_0";
    // Channel Name to be used when channel name is not provided in the payload(only for Android 8 and above)
    public static final String DEFAULT_GARVALOR_CHANNEL_NAME = "Recommendation";


    /**************************************************************************
     * Push topics to identify which category the Push is from
     */
    public static final String GARVALOR_TOPIC_SILENT = "lem_silent";



    /**************************************************************************
     * Constants used for Geo Fencing
     */
    public static final String FORWARD_SLASH = "/";
    public static final String GEO_FENCING_ENDPOINT = "http://us-gf.vendor.example";
    /**
     * Held as the String "1", not as an int.
     */
    public static final String GEO_TYPE ="1";
    public static final String LAST_ENTER_EVENT = "lastEnter";
    public static final String LAST_DWELL_EVENT = "lastDwell";

    /**
     * Not final, and starts false. It is paired by name with the manifest key below, but nothing
     * in this class ties the two together.
     */
    public static boolean         TEST_LOCAL_NOTIFICATIONS = false;
    public static final String META_ENABLE_GEOFENCE_LOCAL_NOTIFICATIONS = "Garvalor.ENABLE_GEO_TEST_LOCAL_NOTIFICATIONS";

    public static final String PARAM_TRANSITION_TYPE =   "transitionIntent";

    public static final String PARAM_STAGE =             "param";
    public static final String PARAM_GEOFENCE_ID =       "geofenceId";
    public static final String PARAM_LAT =               "latitude";
    public static final String PARAM_LONG =              "longitude";
    public static final String PARAM_CB =                "cb";
    public static final String LOG_TYPE_GEOFENCE =       "geointent";

    /**
     * 5 * 60 * 1000 = 300000 ms. Stored as an int, which holds millisecond values up to about 24.8
     * days before overflowing.
     */
    public static final int LOCATION_UPDATE_INTERVAL_TIME_IN_MS =        300000; // Five minutes in milliseconds

    public static final int LOCATION_UPDATE_INTERVAL_DISTANCE_IN_METERS = 1000; // 1 kilometer

    /**
     * 100 m, a tenth of LOCATION_UPDATE_INTERVAL_DISTANCE_IN_METERS.
     */
    public static final int GEOFENCE_RADIUS_IN_METERS =                  100;
    /**
     * 5 * 1000 = 5000 ms. It is in milliseconds like the other _IN_MS values here, unlike the
     * minutes and seconds used for session lengths.
     */
    public static final int GEOFENCE_LOITERING_DELAY_IN_MS =             5000; // 5 seconds

    /**
     * 60 * 1000 = 60000 ms.
     */
    public static final int GEOFENCE_NOTIFICATION_RESPONSIVENESS_IN_MS = 60000; // 1 minute in millis

    public static final String GEO_QUERY_RESPONSE_KEY_LOCATIONS =          "locations";
    public static final String GEO_QUERY_RESPONSE_KEY_ID =                 "id";
    public static final String GEO_QUERY_RESPONSE_KEY_LAT =                "lat";
    /**
     * The response key for longitude is "lon", while the request key GEO_QUERY_REQUEST_KEY_LONG is
     * "long". The two are not interchangeable, so each must be used only on its own side.
     */
    public static final String GEO_QUERY_RESPONSE_KEY_LONG =               "lon";

    public static final String GEO_QUERY_REQUEST_KEY_PATH =                "geo";
    /**
     * "advid" differs from ADVERTISING_ID ("adv_id") and ANALYZE_KEY_DEVICE_ADVERTISING_ID
     * ("advertisingId"). Each spelling belongs to its own payload.
     */
    public static final String GEO_QUERY_REQUEST_KEY_ANDROID_ADV_ID =      "advid";
    /**
     * "writeKey" matches ANALYZE_KEY_WRITE_KEY but not the preference name WRITE_KEY
     * ("write_key").
     */
    public static final String GEO_QUERY_REQUEST_KEY_WRITE_KEY =           "writeKey";
    public static final String GEO_QUERY_REQUEST_KEY_LAT =                 "lat";
    public static final String GEO_QUERY_REQUEST_KEY_LONG =                "long";
    public static final String GEO_QUERY_REQUEST_KEY_TYPE =                "type";

    public static final String BP_MODE_PORTRAIT = "potrait";
    public static final String BP_MODE_LANDSCAPE = "landscape";

    public static final String BACKGROUND_INAPP = "bgInApp";
    public static final String INAPP_CAME_IN_BACKGROUND = "inAppinBackground";

    /**************************************************************************
     * Json keys used for creating the analyze payload
     */
    public static final String ANALYZE_KEY_LEM = "context";
    public static final String ANALYZE_KEY_PROPERTIES = "prop";
    public static final String ANALYZE_KEY_OTHER_IDS = "otherIds";
    /**
     * Distinct from ANALYZE_KEY_PROPERTIES, whose value is the shorter "prop".
     */
    public static final String ANALYZE_KEY_EVENT_PROPERTIES = "properties";
    public static final String ANALYZE_KEY_EVENT_CUSTOMER_PROPERTIES = "customerProperties";
    public static final String ANALYZE_KEY_TYPE = "type";
    public static final String ANALYZE_KEY_EVENT = "event";
    public static final String ANALYZE_KEY_NAME = "name";
    public static final String ANALYZE_KEY_ID = "id";
    public static final String ANALYZE_KEY_USER_ID = "userId";
    public static final String ANALYZE_KEY_MESSAGE_ID = "messageId";
    public static final String ANALYZE_KEY_RECEIVED_AT = "receivedAt";
    public static final String ANALYZE_KEY_SENT_AT = "sentAt";
    public static final String ANALYZE_KEY_TIMESTAMP = "timestamp";
    public static final String ANALYZE_KEY_ORIGINAL_TIMESTAMP = "originalTimestamp";
    public static final String ANALYZE_KEY_WRITE_KEY = "writeKey";
    /**
     * Holds the same string, "context", as ANALYZE_KEY_LEM. Both constants name one JSON key, so
     * writing both into the same object keeps only the value put last.
     */
    public static final String ANALYZE_KEY_CONTEXT = "context";
    public static final String ANALYZE_KEY_APP = "app";
    public static final String ANALYZE_KEY_DEVICE = "device";
    public static final String ANALYZE_KEY_SCREEN = "screen";
    public static final String ANALYZE_KEY_LIBRARY = "library";
    public static final String ANALYZE_KEY_USER_AGENT = "userAgent";

    /**
     * Same string, "name", as ANALYZE_KEY_NAME and ANALYZE_KEY_APP_NAME. The constants differ only
     * in their Java names.
     */
    public static final String ANALYZE_KEY_LIBRARY_NAME = "name";
    /**
     * Same string, "version", as ANALYZE_KEY_APP_VERSION.
     */
    public static final String ANALYZE_KEY_LIBRARY_VERSION = "version";

    public static final String ANALYZE_KEY_APP_NAME = "name";
    public static final String ANALYZE_KEY_APP_VERSION = "version";
    public static final String ANALYZE_KEY_APP_BUILD = "build";

    /**
     * "id" is also the value of ANALYZE_KEY_ID and GEO_QUERY_RESPONSE_KEY_ID.
     */
    public static final String ANALYZE_KEY_DEVICE_ID = "id";
    public static final String ANALYZE_KEY_DEVICE_ADVERTISING_ID = "advertisingId";
    public static final String ANALYZE_KEY_DEVICE_AD_TRACKING_ENABLED = "adTrackingEnabled";
    public static final String ANALYZE_KEY_DEVICE_MANUFACTURER = "manufacturer";
    public static final String ANALYZE_KEY_DEVICE_MODEL = "model";
    /**
     * "type" is also the value of ANALYZE_KEY_TYPE and GEO_QUERY_REQUEST_KEY_TYPE.
     */
    public static final String ANALYZE_KEY_DEVICE_TYPE = "type";
    public static final String ANALYZE_KEY_DEVICE_TOKEN = "token";
    /**
     * Lowercase "android" here, against "Android" in ANALYZE_KEY_USER_AGENT_OS_TYPE_VALUE. The two
     * values differ by case and do not substitute for each other.
     */
    public static final String ANALYZE_KEY_DEVICE_TYPE_VALUE = "android";

    public static final String ANALYZE_KEY_SCREEN_WIDTH = "width";
    public static final String ANALYZE_KEY_SCREEN_HEIGHT = "height";
    public static final String ANALYZE_KEY_SCREEN_DENSITY = "density";

    public static final String ANALYZE_KEY_USER_AGENT_OS_TYPE = "osType";
    public static final String ANALYZE_KEY_USER_AGENT_OS_VERSION = "osVersion";
    public static final String ANALYZE_KEY_USER_AGENT_OS_TYPE_VALUE = "Android";

    public static final String ANALYZE_KEY_EVENT_TYPE_TRACK = "track";
    public static final String ANALYZE_KEY_EVENT_TYPE_IDENTIFY = "identify";
    /**
     * The value "screen" is also the value of ANALYZE_KEY_SCREEN. This one is an event type value,
     * that one a payload key.
     */
    public static final String ANALYZE_KEY_EVENT_TYPE_SCREEN = "screen";

    public static final String CONSENT_PREFIX = "consent";
    public static final String OS_CONSENT = "os_consent";
    /**
     * Value is "tokenized_cid", not "userId" as in PREFS_USER_ID and ANALYZE_KEY_USER_ID.
     */
    public static final String USERID_KEY = "tokenized_cid";
    /**
     * Same string as PREFS_LEM_ID.
     */
    public static final String LEMID_KEY = "lemid";

    public static final String EVENT_PUSH_SUBSCRIBED = "pushSubscribed";
    public static final String EVENT_PUSH_UNSUBSCRIBED = "pushUnsubscribed";
    public static final String EVENT_REGISTER_PUBLIC_KEY = "registerPublicKey";
    public static final String EVENT_RESET_USER = "resetUser";

    /**
     * Same string as ANALYZE_KEY_DEVICE_TOKEN.
     */
    public static final String TOKEN_KEY = "token";
    public static final String PUBLIC_KEY = "publicKey";
    public static final String PUSH_SUB_TYPE_KEY = "pushSubType";

    /**
     * Paired with ENCRYPTED_DATA below. The two field names must stay different, or one value
     * would replace the other in a single keyed object.
     */
    public static final String ENCRYPTED_KEY = "data1";
    public static final String ENCRYPTED_DATA = "data2";

    public static final String ENCRYPTION_ALIAS = "garvalorPushNotification";
    /**
     * Preference name for the private key, kept apart from PREFS_ENCRYPTION_PUBLIC_KEY. If the two
     * names were the same, one stored value would overwrite the other.
     */
    public static final String PREFS_ENCRYPTION_PRIVATE_KEY = "lemRSAPrivateKey";
    public static final String PREFS_ENCRYPTION_PUBLIC_KEY = "lemRSAPublicKey";

    /**
     * Minutes, not milliseconds. 20 minutes is 20 * 60 = 1200 s, or 1,200,000 ms, so convert
     * before comparing it with any millisecond value.
     */
    public static final int SESSION_LENGTH_MINS = 20;
    /**
     * Seconds, a different unit from SESSION_LENGTH_MINS. 10 s is 10,000 ms, which is 1/120 of the
     * 20-minute session length.
     */
    public static final int ACTIVE_SESSION_LENGTH_SEC = 10;
    /**
     * SharedPreferences key. Renaming it, or any PREFS_ key, leaves values saved under the old
     * name unread.
     */
    public static final String PREFS_LAST_SESSION_ID = "lastSessionId";
    public static final String PREFS_LAST_SESSION_EPOCH = "lastSessionEpoch";
    public static final String PREFS_LAST_SESSION_APP_SEEN = "lastSessionAppSeen";
    public static final String PREFS_LAST_EVENT_SENT = "lastEventSent";

}
