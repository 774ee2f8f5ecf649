/*
 * Keeps analytics messages in a capped queue in shared preferences and later posts them one by one
 * to the configured analyze endpoint. cacheMessage appends a message as text while fewer than 20
 * are stored. sendCachedMessages builds one envelope of device context, a fresh message ID,
 * timestamps and the write key, merges it into each stored message, posts each one, and writes
 * back only those that failed. Both methods hold the singleton's monitor while they read and
 * rewrite the stored queue, so their rewrites never interleave.
 */
package co.garvalor.app.android;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnalyzeCaching {

    private Context context;
    private Utils utils;
    private static AnalyzeCaching instance;
    /**
     * Once 20 entries are stored, new messages are dropped; older entries are never replaced.
     */
    private final int maxCachedMessages = 20;

    private AnalyzeCaching(Context context) {
        this.context = context;
        utils = Utils.getInstance(context);
    }

    public synchronized static AnalyzeCaching getInstance(Context context) {
        if(instance==null) {
            instance = new AnalyzeCaching(context);
        }
        return instance;
    }

    /**
     * The message is stored as its JSON text, so the queue is an array of strings that
     * sendCachedMessages parses back. Any failure, such as stored text that is not a JSON array,
     * is logged and the new message is lost.
     */
    protected void cacheMessage(JSONObject lemAPIJson) {
        String message = lemAPIJson.toString();
        LemLog.debug("AnalyzeCaching. cacheMessage "+message);
        synchronized (this) {
            try {
                String cachedDataStr = utils.getStringFromSharedPrefs("cacheMessages");
                JSONArray currentQueue = null;
                if (cachedDataStr == null) {
                    currentQueue = new JSONArray();
                } else {
                    currentQueue = new JSONArray(cachedDataStr);
                }
                // With 19 entries the message is added to make 20; with 20 it is skipped and the
                // stored queue is left as it was.
                if (currentQueue.length() < maxCachedMessages) {
                    currentQueue.put(message);
                    utils.setStringInSharedPrefs("cacheMessages", currentQueue.toString());
                }
            } catch (Exception e) {
                LemLog.error("Exception while caching messages " + e);
            }
        }
    }

    protected void sendCachedMessages() {
        LemLog.debug("AnalyzeCaching.sendCachedMessages");
        String endpointURL = ConfigManager.getInstance(context).getAnalyzeEndpoint();
        String writeKey = ConfigManager.getInstance(context).getWriteKey();
        if(TextUtils.isEmpty(endpointURL) || TextUtils.isEmpty(writeKey)) {
            LemLog.error("Garvalor sdk not properly initialized");
            return;
        }
        JSONObject params = new JSONObject();
        Map<String, Object> deviceInfoMap = new HashMap<>();
        // The push token goes into the device context only while the config manager reports it has
        // not yet been sent.
        if(!ConfigManager.getInstance(context).isGCMTokenSentToServer()){
            LemLog.debug("Will send config to server");
            deviceInfoMap.put("token",ConfigManager.getInstance(context).getGCMToken());
        }
        // A JSONException here is only logged, so the envelope may lack the keys after the failing
        // put, and sending still goes ahead.
        try {


            params.put("context", utils.getContextObject(deviceInfoMap));
            // One timestamp and one message ID are shared by every message sent in this pass.
            final String tsText = new DateTime().toString();
            params.put("messageId",UUID.randomUUID().toString());
            params.put("sentAt",tsText);
            params.put("originalTimestamp",tsText);
            params.put("timestamp",tsText);
            params.put("writeKey",writeKey);
        } catch (JSONException e) {
            LemLog.error("Json exception while putting params for analyze "+e.getMessage());
        }
        synchronized (this) {
            String cachedDataStr = utils.getStringFromSharedPrefs("cacheMessages");
            if(cachedDataStr==null){
                //no cached messages
                return;
            }
            try {
                JSONArray queue = new JSONArray(cachedDataStr);
                JSONArray failedMessages = new JSONArray();
                // Each post runs synchronously inside the lock, so a concurrent cacheMessage waits
                // until the whole pass ends.
                for(int i =0; i<queue.length();i++){
                    String msgStr = queue.getString(i);
                    JSONObject msgObj = new JSONObject(msgStr);
                    try {
                        // Envelope keys replace any same-named keys already in the stored message,
                        // except its own messageId and event times.
                        Iterator<?> keys = params.keys();
                        while( keys.hasNext() ){
                            String key = (String)keys.next();
                            // For example, a stored message with its own timestamp keeps it, while
                            // its sentAt, context and writeKey are replaced by the envelope's.
                            boolean ownKey = key.equals("messageId")
                                    || key.equals("originalTimestamp") || key.equals("timestamp");
                            if(!ownKey || !msgObj.has(key)){
                                msgObj.put(key,params.get(key));
                            }
                        }
                    } catch (JSONException e) {
                        LemLog.error("Json exception while parsing message for analyze "+e.getMessage());
                    }
                    boolean status = ConnectionManager.getInstance().sendDataToServerPost(endpointURL,msgObj);
                    // A failed entry is kept as its original stored text, without the merged
                    // envelope, so a retry builds a fresh one.
                    if(!status){
                        //message sending failed. add to failed
                        failedMessages.put(msgStr);
                    }
                }
                if(failedMessages.length()==0){
                    //if no failed, delete the cached data
                    utils.removeSharedPreferences("cacheMessages");
                }else {
                    //save the failed
                    utils.setStringInSharedPrefs("cacheMessages",failedMessages.toString());
                }

            } catch (Exception e) {
                // A stored entry that fails to parse ends the pass here and leaves the stored
                // queue unchanged, including entries already posted in this pass.
                LemLog.error("Exception while sending cached messages "+ e);
            }
        }



    }


}
