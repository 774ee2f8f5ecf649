/*
 * Keeps analytics messages in shared preferences under one key, as a JSON array of serialized
 * message strings capped at 20, and later posts them to the analyze endpoint. cacheMessage appends
 * to that array. sendCachedMessages wraps each stored message in a shared envelope of device
 * context, send time and write key, posts it, and writes back only the messages that failed. Both
 * methods do their read-modify-write of the key inside synchronized (this) on the single instance,
 * so an append cannot land between a send pass's read and its write-back.
 */
package co.garvalor.app.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to handle analyze requests caching
 */
public class AnalyzeCaching {

    private static AnalyzeCaching instance;
    private Context context;
    private Utils utils;
    /**
     * Cap on stored messages; once it is reached, new messages are dropped and older ones are
     * kept.
     */
    private final int maxCachedMessages = 20;

    /**
     * Constructor
     * @param context
     */
    private AnalyzeCaching(Context context) {
        this.context = context;
        this.utils = Utils.getInstance(context);
    }

    /**
     * The context from the first call is the one kept; later calls return the same instance
     * whatever context they pass.
     */
    public static synchronized AnalyzeCaching getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyzeCaching(context);
        }
        return instance;
    }

    /**
     * Method to cache events
     * @param message
     */
    protected void cacheMessage(JSONObject message) {
        // Serialized before taking the lock; the array holds each message as a string, which
        // sendCachedMessages parses back into an object.
        String strMessage = message.toString();
        LemLog.debug("AnalyzeCaching. cacheMessage " + strMessage);
        synchronized (this) {
            try {
                JSONArray cachedMessages;
                // A null result is treated as an empty cache.
                String strCachedMessages = this.utils.getStringFromSharedPrefs("cacheMessages");
                if(strCachedMessages == null) {
                    cachedMessages = new JSONArray();
                } else {
                    cachedMessages = new JSONArray(strCachedMessages);
                }
                // Example: with 20 entries already stored, the new message is discarded and
                // nothing is written; with 19, it becomes the 20th.
                if(cachedMessages.length() < this.maxCachedMessages) {
                    cachedMessages.put(strMessage);
                    this.utils.setStringInSharedPrefs("cacheMessages", cachedMessages.toString());
                }
            } catch (Exception ex) {
                // A stored value that is not a valid JSON array ends up here, and the new message
                // is dropped without changing storage.
                LemLog.error("Exception while caching messages " + ex);
            }
        }
    }

    /**
     * Method to send cached messages
     */
    protected void sendCachedMessages() {
        LemLog.debug("AnalyzeCaching.sendCachedMessages");
            // Both values come from ConfigManager, whose getters load configuration on first use.
            String endpointURL = ConfigManager.getInstance(this.context).getAnalyzeEndPointURL();
            String writeKey = ConfigManager.getInstance(this.context).getWriteKey();

            if (TextUtils.isEmpty(endpointURL) || TextUtils.isEmpty(writeKey)) {
                LemLog.error("Acmelytics sdk not properly initialized");
                return;
            }

            // Create Json params for sending data to endpoint
            JSONObject postData = new JSONObject();
            HashMap<String, String> extras = new HashMap<>();
            // The push token goes into the envelope's context only until ConfigManager records
            // that it reached the server; setGCMToken clears that flag, so a new token travels
            // with the next send pass.
            if (!(ConfigManager.getInstance(this.context).getIsGCMTokenSentToServer())) {
                LemLog.debug("Will send config to server");
                extras.put("token", ConfigManager.getInstance(this.context).getGcmToken());
            }
            try {
                postData.put("context", this.utils.getContextObject(extras));
                // One timestamp and one messageId are made per pass and shared by every message
                // that lacks its own.
                String timestamp = new DateTime().toString();
                postData.put("messageId", UUID.randomUUID().toString());
                postData.put("sentAt", timestamp);
                postData.put("originalTimestamp", timestamp);
                postData.put("timestamp", timestamp);
                postData.put("writeKey", writeKey);
            } catch (JSONException ex) {
                LemLog.error("Json exception while putting params for analyze " +
                        ex.getMessage());
            }

            // The lock is held for the whole pass, including each network send, so cacheMessage
            // calls wait until the pass ends.
            synchronized (this) {
                String strCachedMessages = this.utils.getStringFromSharedPrefs("cacheMessages");
                if(strCachedMessages == null) {
                    // Nothing cached, so no request is made.
                    return;
                }
                try {
                    JSONArray cachedMessages = new JSONArray(strCachedMessages);
                    // Failed entries are kept as their original cached strings, without the
                    // envelope, so a retry builds a fresh envelope.
                    JSONArray failedMessages = new JSONArray();
                    for(int i=0; i < cachedMessages.length(); i++) {
                        String strMessage = cachedMessages.getString(i);
                        JSONObject message = new JSONObject(strMessage);
                        try {
                            Iterator<String> keys = postData.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // A cached message keeps its own messageId and event times; the
                                // other keys replace any of the same name in it.
                                boolean ownKey = key.equals("messageId")
                                        || key.equals("originalTimestamp") || key.equals("timestamp");
                                // Example: a message holding only an event name gets all six
                                // envelope keys; one that carries its own messageId keeps that id
                                // and takes the other five.
                                if (!ownKey || !message.has(key)) {
                                    message.put(key, postData.get(key));
                                }
                            }
                        } catch (JSONException ex) {
                            LemLog.error("Json exception while parsing message for analyze " +
                                    ex.getMessage());
                        }
                        // Messages go one at a time, in stored order, each as its own POST whose
                        // result is a success flag.
                        boolean isSuccess = ConnectionManager.getInstance().sendDataToServerPost(
                                endpointURL, message);
                        if(!isSuccess) {
                            failedMessages.put(strMessage);
                        }
                    }
                    // Example: of three cached messages, if only the second fails, the stored
                    // array is rewritten to hold just that one; if none fail, the key is removed.
                    if(failedMessages.length() != 0) {
                        this.utils.setStringInSharedPrefs("cacheMessages", failedMessages.toString());
                    } else {
                        this.utils.removeSharedPreferences("cacheMessages");
                    }
                } catch (Exception ex) {
                    // An exception such as an unparsable entry stops the pass before any
                    // write-back, so storage keeps every entry it had, including those already
                    // posted in this pass.
                    LemLog.error("Exception while sending cached messages " + ex);
                }
            }
    }
}
