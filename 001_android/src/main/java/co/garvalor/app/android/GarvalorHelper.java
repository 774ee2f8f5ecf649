/*
 * Process-wide singleton that forms the SDK's entry point. It loads configuration, turns track,
 * screen, identify and generic events into JSON and posts them from background tasks, caching
 * failed posts when caching is on. It also builds tracker URLs for push and consent hits, keeps
 * per-customer notification consent in shared preferences, and schedules a periodic location job.
 * getInstance must run first, because every method reads the static context it stores. Process
 * lifecycle callbacks show a pending in-app popup on start and clear notifications on destroy.
 */
package co.garvalor.app.android;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import co.garvalor.app.android.encryption.EncryptionHandler;
import co.garvalor.app.android.geofencepush.LocationUpdateJobService;
import co.garvalor.app.android.inapp.Popup;
import co.garvalor.app.android.push.GCMRegistrationListener;
import co.garvalor.app.android.push.PushHelper;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LifecycleObserver so that getInstance can register it with the process lifecycle and
 * receive the annotated start and destroy callbacks.
 */
public class GarvalorHelper implements LifecycleObserver {

	private static GarvalorHelper instance;
	/**
	 * Static and set only by the constructor, which runs once. Every method and anonymous task
	 * reads it.
	 */
	private  static Context context;
	/**
	 * Shared with the background task in sendEventDataToServer, which reads it when the task runs.
	 * It is reassigned by init and by each event send.
	 */
	private static Utils utils;


	/**
	 * A null context is only logged and is stored anyway.
	 */
	private GarvalorHelper(Context appContext) {
		if(appContext == null) {
			LemLog.error("Context passed is null");
		}
		context = appContext;
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance and register only one
	 * lifecycle observer. On later calls the context argument is ignored.
	 */
	public synchronized static GarvalorHelper getInstance(Context appContext) {
		if(instance == null) {
			instance = new GarvalorHelper(appContext);
			ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
		}
		return instance;
	}

	/**
	 * Load configurations non UI thread
	 */
	private void loadConfigInBackground(final boolean reloadConfig) {
		LemLog.debug("GarvalorHelper.loadConfigInBackground");
		// Exceptions are caught and logged, so a failed config load does not crash the app. init
		// passes false, and setGCMToken passes true to force a reload.
		AsyncTask loadConfigAsyncTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				try {
					ConfigManager.getInstance(context).init(reloadConfig);
				} catch (Throwable t) {
					LemLog.error("Exception in loadConfigInBackground " + t);
				}
				return null;
			}
		};
		parallelExecute(loadConfigAsyncTask);
	}

	/**
	 * Send event data to server
	 * @param lemObject
	 */
	private void sendEventDataToServer(final JSONObject lemObject) {
		LemLog.debug("GarvalorHelper.sendEventDataToServer");
		utils = Utils.getInstance(context);
		if (utils == null) {
			LemLog.error("Failed to initialize Utils. Not sending event to server");
		}
		AsyncTask sendEventTask = new AsyncTask<Object, Void, String>() {
			@Override
			protected String doInBackground(Object[] params) {
				try {
					String endpointURL = ConfigManager.getInstance(context).getAnalyzeEndpoint();
					String writeKey = ConfigManager.getInstance(context).getWriteKey();
					// Both the endpoint and the write key are required. Without them the event is
					// dropped before the caching step, so it is not cached either.
					if (TextUtils.isEmpty(endpointURL) || TextUtils.isEmpty(writeKey)) {
						LemLog.error("Garvalor sdk not properly initialized");
						return null;
					}
					HashMap<String, String> gcmMap = new HashMap<String, String>();
					// The token is added to the context only until the server has acknowledged it.
					// Otherwise an empty map and an empty token are used.
					String gcmToken = "";
					if (!ConfigManager.getInstance(context).isGCMTokenSentToServer()) {
						LemLog.debug("Will send config to server");
						gcmToken = ConfigManager.getInstance(context).getGCMToken();
						gcmMap.put("token", gcmToken);
					}
					lemObject.put("context", utils.getContextObject(gcmMap));
					// One timestamp is reused, so sentAt, originalTimestamp and timestamp are
					// always equal for an event.
					String timestamp = new DateTime().toString();
					lemObject.put("id", utils.getDeviceId());
					lemObject.put("messageId", UUID.randomUUID().toString());
					lemObject.put("sentAt", timestamp);
					lemObject.put("originalTimestamp", timestamp);
					lemObject.put("timestamp", timestamp);
					lemObject.put("writeKey", writeKey);
					// This result drives both the token-acknowledged flag and the caching branch
					// below.
					boolean dataSentToServer = ConnectionManager.getInstance()
							.sendDataToServerPost(endpointURL, lemObject);
					// The flag is set only when the post succeeded and a non-empty token was
					// actually included in this event.
					if (dataSentToServer && !ConfigManager.getInstance(context).isGCMTokenSentToServer() &&
							!TextUtils.isEmpty(gcmToken)) {
						ConfigManager.getInstance(context).setGCMTokenSentToServer(true);
					}
					// On success, earlier cached messages are flushed. On failure, this event is
					// cached. With caching disabled, a failed event is lost.
					if (ConfigManager.getInstance(context).isDataCachingEnabled()) {
						LemLog.debug("Data caching enabled. Will check for cached data");
						AnalyzeCaching analyzeCaching = AnalyzeCaching.getInstance(context);
						if (dataSentToServer) {
							analyzeCaching.sendCachedMessages();
						} else {
							analyzeCaching.cacheMessage(lemObject);
						}
					}
				} catch(Throwable t) {
					LemLog.error("Exception in sendEventDataToServer " + t);
				}
				return null;
			}
		};
		parallelExecute(sendEventTask);
	}


	/**
	 * From API 11 on, AsyncTask.execute runs tasks one after another, so the thread-pool executor
	 * is used to let config, event and consent tasks run concurrently. Errors such as executing a
	 * task twice are logged, not thrown.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void parallelExecute(AsyncTask currentAsyncTask) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // API 11
				currentAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				currentAsyncTask.execute();
			}
		} catch(Throwable t) {
			LemLog.error("Exception in parallelExecute " + t);
		}
	}

	/**
	 * A loggingURL entry in the bundle overrides the configured endpoint. The result is the base
	 * URL with the parameters appended directly, and no separator is inserted here.
	 */
	private String buildLoggingUrl(Bundle bundle) {
		String loggingURL =  ConfigManager.getInstance(context).getLoggingEndPointURL();
		String rid = "";
		String label = null;
		String buttonLabel = "";
		String meta_params = "";
		if(bundle.containsKey("loggingURL"))
			loggingURL = bundle.getString("loggingURL");
		loggingURL = PushHelper.getValidLoggingUrl(loggingURL);

		if(bundle.containsKey("rid")) {
			rid  = bundle.getString("rid");

		}
		if(bundle.containsKey("label")) {
			label =  bundle.getString("label");
		}

		if(bundle.containsKey("button_label")) {
			buttonLabel =  bundle.getString("button_label");
		}

		// The meta JSON gets the label and button_label, then the standard params, and is then
		// URL-encoded. If parsing or encoding throws, meta_params keeps its last value: the raw
		// bundle string or empty.
		try {
			JSONObject metaObj;
			if(bundle.containsKey("meta")) {
				meta_params = bundle.getString("meta");
				metaObj = new JSONObject(meta_params);
			} else {
				metaObj = new JSONObject();
			}
			if(label != null && !label.isEmpty()) {
				metaObj.put("label", label);
			}

			if(!TextUtils.isEmpty(buttonLabel)) {
				metaObj.put("button_label", buttonLabel);
			}
			metaObj = Utils.getInstance(context).getStandardParams(metaObj);
			meta_params = metaObj.toString();
			LemLog.debug("meta data: " + meta_params);
			meta_params = URLEncoder.encode(meta_params, "UTF-8");
		}catch(Exception ex) {
			LemLog.error("getNDLoggingUrl. Exception " + ex.getMessage());
		}

		// rid and the advertising ID are inserted unencoded. For example, rid "r1" with no meta
		// gives "...&rid=r1&meta=<encoded standard params>&push_type=inapp".
		String adid = Utils.getInstance(context).getAdvertisingId();
		String parameters = "event_source=appSdk&event_sdk=android&adv_id="
				+ adid + "&rid=" + rid + "&meta=" + meta_params + "&push_type=inapp";
		return loggingURL + parameters;
	}

	/**
	 * Reads the object saved under "consent" plus the customer id, or starts an empty one. If the
	 * saved string is not valid JSON, the constructor throws and null is returned.
	 */
	private JSONObject loadConsentObject(String tokenizedCid) {
		String consentObjectStr = Utils.getInstance(context).getStringFromSharedPrefs("consent"+tokenizedCid);
		JSONObject consentObject = null;
		try {
			if(TextUtils.isEmpty(consentObjectStr)) {
				consentObject= new JSONObject();
			} else {
				consentObject = new JSONObject(consentObjectStr);
			}
			boolean osConsent = isNotificationConsentEnabled();
			consentObject.put("tokenized_cid", tokenizedCid);
			// Must run before os_consent is overwritten on the next line. Otherwise the saved and
			// current values would always match and a pushUnsubscribed event could never fire.
			updateOsConsent(consentObject);
			consentObject.put("os_consent", osConsent);
		} catch (JSONException e) {
			LemLog.error("Consent Object saved is not a JSON: " + e);
		}
		return consentObject;
	}

	/**
	 * Appends "/consent/" and the id to the configured consent endpoint and returns the response
	 * body as a string.
	 */
	private String fetchConsentFromServer(String tokenizedCid) {
		String baseUrl = ConfigManager.getInstance(context).getConsentEndpoint();
		return ConnectionManager.getInstance().getDataFromServer(baseUrl + "/consent/" + tokenizedCid);
	}

	/**
	 * optString yields "" when os_consent is absent, so a new object never matches "true" or
	 * "false". Example: saved "true" with notifications now off compares "false" to "true", adds
	 * the token, and logs pushUnsubscribed. A change to enabled logs nothing.
	 */
	private void updateOsConsent(JSONObject consentObject) throws JSONException{
		String osConsentFromObject = consentObject.optString("os_consent");
		boolean currentOsConsent = isNotificationConsentEnabled();
		if(!String.valueOf(currentOsConsent).equals(osConsentFromObject)) {
			Bundle currentOsConsentBundle = new Bundle();
			consentObject.put("token", Utils.getInstance(context)
					.getStringFromSharedPrefs("gcmToken"));
			currentOsConsentBundle.putString("meta", consentObject.toString());
			if(!currentOsConsent)
				logTrackerEvent(currentOsConsentBundle, "pushUnsubscribed"); // PushUnsbuscribed event
		}
	}

	/**
	 * Below KitKat this always reports false. Any exception from the notification manager also
	 * reports false.
	 */
	private boolean isNotificationConsentEnabled(){
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				return false;
			}
			return NotificationManagerCompat.from(context).areNotificationsEnabled();
		} catch (Exception e) {
			LemLog.error("Exception while getting os_consent"+e);
			return false;
		}
	}

	/**
	 * Config is loaded without a forced reload. Advertising ID fetching starts, and the encryption
	 * handler is created, with its public key logged at debug level.
	 */
	public void init() {
		LemLog.info("GarvalorHelper.init");
		loadConfigInBackground(false);
		utils = Utils.getInstance(context);
		utils.fetchAdvertisingID();
		EncryptionHandler encryptionHandler = EncryptionHandler.getInstance(context);
		try {
			LemLog.debug(encryptionHandler.getPublicKey());
		}catch (Exception e){
			LemLog.error("Exception: " + e.toString());
		}
	}


	/**
	 * After storing the token and reloading config, an identify with empty property maps is sent
	 * through sendEventDataToServer. That call attaches the token while the server has not
	 * acknowledged it.
	 */
	public void setGCMToken(String gcmToken) {
		LemLog.debug("GarvalorHelper.setGCMToken");
		try {
			ConfigManager configManager = ConfigManager.getInstance(context);
			configManager.setGCMToken(gcmToken);
			String userId = configManager.getUserId();
			loadConfigInBackground(true);
			identify(userId, new AttributeBuilder.Builder().build(),
					new AttributeBuilder.Builder().build());
		}catch(Throwable t) {
			LemLog.error("Error in GarvalorHelper.setGCMToken. " + t.getMessage());
		}
	}

	/**
	 * Converts the flat string map into the JSON event body.
	 */
	protected void logEvent(HashMap<String, String> eventMap) throws Exception{
		if(context == null) {
			LemLog.error("logEvent. context is null");
			return;
		}
		sendEventDataToServer(new JSONObject(eventMap));
	}

	public void setGCMRegistrationListener(GCMRegistrationListener gcmRegistrationListener) {
		ConfigManager.getInstance(context).setGCMRegistrationListener(gcmRegistrationListener);
	}

	/**
	 * "type" is put into the map returned by getAttributeMap and replaces any "type" attribute the
	 * caller set.
	 */
	public void logEvent(String eventName, AttributeBuilder properties) {
		try {
			HashMap<String, String> eventMap;
			if (properties != null) {
				eventMap = properties.getAttributeMap();
			}
			else {
				eventMap = new HashMap<String, String>();
			}
			eventMap.put("type", eventName);
			logEvent(eventMap);
		} catch(Throwable t) {
			LemLog.error("Exception in logEvent " + t);
		}
	}

	/**
	 * The caller's map is modified. A null map throws inside the try and is only logged.
	 */
	public void logEvent(String eventName, HashMap<String, String> eventMap) {
		try {
			eventMap.put("type", eventName);
			logEvent(eventMap);
		} catch(Throwable t) {
			LemLog.error("Exception in logEvent " + t);
		}
	}


	/**
	 * Null properties or otherIds throw inside the try and are logged. putOpt leaves out userId
	 * when it is null. An empty event name is rejected before anything is sent.
	 */
	public void track(String eventName, AttributeBuilder properties, AttributeBuilder otherIds) {
		String userId = ConfigManager.getInstance(context).getUserId();
		try {
			if (TextUtils.isEmpty(eventName)) {
				LemLog.error("Event name is missing from track event");
				return;
			}
			JSONObject customerProperties = new JSONObject();
			JSONObject userProperties = new JSONObject(properties.getAttributeMap());
			JSONObject otherIdsProperties = new JSONObject(otherIds.getAttributeMap());
			customerProperties.putOpt("userId", userId);
			customerProperties.put("properties", userProperties);
			customerProperties.put("otherIds", otherIdsProperties);
			customerProperties.put("type", "track");
			customerProperties.put("event", eventName);
			sendEventDataToServer(customerProperties);
		} catch(Throwable t) {
			LemLog.error("Exception in track event " + t);
		}
	}

	/**
	 * Built the same way as track but with type "screen". The name is not checked, and a null name
	 * leaves no name key, because JSONObject.put with null removes the key.
	 */
	public void screen(String screenName, AttributeBuilder properties, AttributeBuilder otherIds) {
		String userId = ConfigManager.getInstance(context).getUserId();
		try {
			JSONObject customerProperties = new JSONObject();
			JSONObject userProperties = new JSONObject(properties.getAttributeMap());
			JSONObject otherIdsProperties = new JSONObject(otherIds.getAttributeMap());
			customerProperties.putOpt("userId", userId);
			customerProperties.put("properties", userProperties);
			customerProperties.put("otherIds", otherIdsProperties);
			customerProperties.put("type", "screen");
			customerProperties.put("name", screenName);
			sendEventDataToServer(customerProperties);
		} catch(Throwable t) {
			LemLog.error("Exception in screen event " + t);
		}
	}

	/**
	 * The user id is persisted only when it is non-empty, yet the event is sent either way.
	 * Properties go under "customerProperties" rather than "properties".
	 */
	public void identify(String userId, AttributeBuilder customerProperties, AttributeBuilder otherIds) {
		ConfigManager configManager = ConfigManager.getInstance(context);
		try {
			JSONObject identifyCustomerProperties = new JSONObject();
			JSONObject userProperties = new JSONObject(customerProperties.getAttributeMap());
			JSONObject otherIdsProperties = new JSONObject(otherIds.getAttributeMap());
			if (!TextUtils.isEmpty(userId)) {
				configManager.setUserId(userId);
			}
			identifyCustomerProperties.put("customerProperties", userProperties);
			identifyCustomerProperties.put("otherIds", otherIdsProperties);
			identifyCustomerProperties.put("type", "identify");
			identifyCustomerProperties.putOpt("userId", userId);
			sendEventDataToServer(identifyCustomerProperties);
		} catch(Throwable t) {
			LemLog.error("Exception in identify event " + t);
		}
	}

	/**
	 * 600000 ms gives a 10-minute period. The fixed job id means scheduling again replaces the
	 * earlier job. Persisting across reboots needs the boot-completed permission. Below Lollipop
	 * nothing is scheduled.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void scheduleJob(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			LemLog.debug("GarvalorHelper.scheduleJob");
			ComponentName serviceComponent = new ComponentName(context, LocationUpdateJobService.class);
			JobInfo.Builder builder = new JobInfo.Builder(LemConstants.LEM_JOB_ID, serviceComponent);
			builder.setPeriodic(600000L); // in milliseconds. repeat every 10 mins
			builder.setRequiresDeviceIdle(false); // device need not be idle
			builder.setRequiresCharging(false); // we don't care if the device is charging or not
			builder.setPersisted(true);
			JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.schedule(builder.build());
		}
	}

	/**
	 * Each call starts its own thread, because building the URL reads config and the advertising
	 * ID. event_type is appended last and unencoded.
	 */
	public void logTrackerEvent(final Bundle bundle, final String eventType) {
		new Thread() {
			public void run() {
				try {
					String loggingURL = buildLoggingUrl(bundle) + "&event_type=" + eventType;
					ConnectionManager.getInstance().sendDataToServerPost(loggingURL, context);
				} catch (Exception e) {
					LemLog.error("doNothing. Exception while sending click data " + e.getMessage());
				}
			}
		}.start();
	}


	/**
	 * Before Lollipop, CookieSyncManager must exist before CookieManager is used. A cookie "_vzt"
	 * carrying the push token is set for the URL only when a token is stored.
	 */
	public void passDatatoWebView(String url, WebView webView) {
		CookieManager cookieManager = CookieManager.getInstance();
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
			CookieSyncManager.createInstance(context);
		}
		cookieManager.setAcceptCookie(true);
		String gcmToken = ConfigManager.getInstance(context).getGCMToken();
		if(!TextUtils.isEmpty(gcmToken))
		{
			cookieManager.setCookie(url, "_vzt=" +gcmToken);
		}
	}


	/**
	 * Matches only the process whose name equals the package name, so the app's other named
	 * processes are not counted. A null process list means false.
	 */
	public boolean isAppInForeground() {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null) {
			return false;
		}
		final String packageName = context.getPackageName();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On process start, a stored "bgInApp" payload is shown: any previous popup is finished and a
	 * new Popup activity is started. FLAG_ACTIVITY_NEW_TASK is needed because context is not an
	 * Activity. The same value is written back, not cleared.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_START)
	public void onMoveToForeground() {
		try {
			final String bgInAppData = Utils.getInstance(context).getStringFromSharedPrefs("bgInApp");
			if (!TextUtils.isEmpty(bgInAppData)) {
				new Thread() {
					public void run() {
						if(Popup.prevPopup != null) {
							Popup.prevPopup.finish();
						}
						Intent popup = new Intent(context,Popup.class);
						popup.putExtra("data",bgInAppData);
						popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Utils.getInstance(context).setStringInSharedPrefs("bgInApp",bgInAppData);
						context.startActivity(popup);
					}
				}.start();
			}
		}catch(Throwable t) {
			LemLog.error("Exception in Popup.onConfigurationChanged: " + t);
		}
	}

	/**
	 * Cancels every notification this app has posted. Failures are logged.
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
	public void onDestroy() {
		try {
			NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
			notificationManagerCompat.cancelAll();
		}catch(Throwable t) {
			LemLog.error("Exception in Popup.onConfigurationChanged: " + t);
		}
	}

	/**
	 * getNotificationConsent calls this from its background task, so any UI work must be posted to
	 * the main thread.
	 */
	public interface ConsentCallback {
		void getConsent(JSONObject consent);
	}

	/**
	 * Mutates the caller's object by adding the current os_consent from loadConsentObject, the
	 * customer id and the token. It then saves the object and sends a "consent" tracker hit with
	 * it as meta.
	 */
	public void setNotificationConsent(final String tokenizedCid, JSONObject consentObject) {
		Bundle consentBundle = new Bundle();
		try {
			JSONObject consentObjectSaved = loadConsentObject(tokenizedCid);
			consentObject.put("os_consent", consentObjectSaved.getString("os_consent"));
			consentObject.put("tokenized_cid", tokenizedCid);
			consentObject.put("token", Utils.getInstance(context).getStringFromSharedPrefs("gcmToken"));
		} catch (JSONException ex) {
			LemLog.error("Exception while putting os_consent"+ex);
		}
		Utils.getInstance(context)
				.setStringInSharedPrefs("consent"+tokenizedCid, consentObject.toString());
		consentBundle.putString("meta", consentObject.toString());
		logTrackerEvent(consentBundle, "consent");
	}

	/**
	 * The server is tried first. An empty response falls back to the locally saved object.
	 * Otherwise the "data" field is passed on, which is null if absent.
	 */
	public void getNotificationConsent(final String tokenizedCid, final ConsentCallback consentCallback) {
		AsyncTask fetchConsentTask = new AsyncTask() {
			@Override
			protected Object doInBackground(Object[] params) {
				try {
					JSONObject consentObject;
					String consentObjectStr = fetchConsentFromServer(tokenizedCid);
					if(TextUtils.isEmpty(consentObjectStr)) {
						consentObject = loadConsentObject(tokenizedCid);
					} else {
						consentObject = new JSONObject(consentObjectStr);
						consentObject = consentObject.optJSONObject("data");
					}
					consentCallback.getConsent(consentObject);
				} catch (Throwable t) {
					LemLog.error("Exception in getNotificationConsent " + t);
				}
				return null;
			}
		};
		parallelExecute(fetchConsentTask);
	}

	/**
	 * Stores the customer id, then sends pushSubscribed with the id and push token as meta. A JSON
	 * error is swallowed, and the hit is then sent without meta.
	 */
	public void sendRegistration(String tokenizedCid) {
		Bundle bundleReg = new Bundle();
		JSONObject tokenCidJson = new JSONObject();
		Utils.getInstance(context).setStringInSharedPrefs("tokenized_cid", tokenizedCid);
		try{
			tokenCidJson.put("tokenized_cid",tokenizedCid);
			tokenCidJson.put("token",
					Utils.getInstance(context).getStringFromSharedPrefs("gcmToken"));
			bundleReg.putString("meta", tokenCidJson.toString());
		}catch(JSONException je) {	}
		logTrackerEvent(bundleReg, "pushSubscribed"); // PushSubsbuscribed event
	}
}
