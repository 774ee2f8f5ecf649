/*
 * Forwards analytics calls to the CleverTap SDK. init gets the SDK's default instance once an
 * Application is available. setConfiguration, fed from the fetched destination config, sets which
 * event names are charged events and which keys belong to the charge rather than the item, and can
 * replace the identity key mapping. track and screen both go through sendEvent, which splits
 * charged events into charge details plus one item and pushes everything else as a plain event,
 * while identify builds a profile map. The object reports itself ready only after both init and a
 * successful configuration.
 */
package co.garvalor.app.android.destination;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.garvalor.app.android.DeviceMode;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CleverTap extends Destination {
    /**
     * Maps incoming identity keys to CleverTap profile keys; it is static, so a configured mapping
     * replaces it for every instance.
     */
    private static Map<String, String> identityMapping;
    static {
        Map<String, String> tmp = new HashMap<String, String>();
        tmp.put("email", "Email");
        tmp.put("mobile", "Phone");
        tmp.put("phone", "Phone");
        tmp.put("full_name","Name");
        tmp.put("gender","Gender");
        tmp.put("dob","DOB");
        tmp.put("fbid","FBID");
        identityMapping = Collections.unmodifiableMap(tmp);
    }
    private boolean initialized = false;
    private boolean configured = false;
    private CleverTapAPI cleverTapApi;
    /**
     * Both sets start empty, so until setConfiguration succeeds every event is sent as a normal
     * event.
     */
    private Set<String> chargeEventNames = new HashSet<>();
    private Set<String> chargeDetailKeys = new HashSet<>();

    private void sendEvent(@NonNull String event, @NonNull Map<String,String> eventMap){
        // Example: with chargeEventNames {"Purchase"} and chargeDetailKeys {"amount"}, event
        // "Purchase" with {amount: "10", sku: "A"} pushes charge details {amount: "10"} and one
        // item {sku: "A"}.
        if(chargeEventNames.contains(event)) {
            // Handle chargedEvent
            HashMap<String,Object> chargeDetails = new HashMap<>();
            HashMap<String,Object> itemDetails = new HashMap<>();
            for (String eachKey : eventMap.keySet()) {
                Object eachValue = eventMap.get(eachKey);
                if(chargeDetailKeys.contains(eachKey)) {
                    chargeDetails.put(eachKey, eachValue);
                } else {
                    itemDetails.put(eachKey, eachValue);
                }
            }

            // Every non-charge key lands in this single item, so a charged event carries exactly
            // one item.
            ArrayList<HashMap<String,Object>> items = new ArrayList<>();
            items.add(itemDetails);
            // SDK errors are logged and swallowed so a failing push does not reach the manager's
            // task.
            try {
                LemLog.debug("CleverTap chargeEvent. chargeDetails:"+chargeDetails.toString()+" item:"+items);
                cleverTapApi.pushChargedEvent(chargeDetails, items);
            } catch (Exception e) {
                LemLog.error("Error in CleverTap PushChargedEvent: e:"+ e.getMessage());
            }
        } else {
            // normal Event
            HashMap<String,Object> eventActions = new HashMap<String,Object>(eventMap);

            try {
                LemLog.debug("CleverTap normal event eventActions:"+eventActions.toString());
                cleverTapApi.pushEvent(event, eventActions);
            } catch (Exception e) {
                LemLog.error("Error in CleverTap PushEvent: e:"+ e.getMessage());
            }
        }
    }

    @Override
    public void init(@NonNull Context context, @Nullable Application application, @Nullable Map<String, Object> eventMap) {
        // An Application is needed for lifecycle registration; a null application or a repeat call
        // changes nothing, and a failure leaves initialized false so the destination stays
        // inactive.
        if(application != null && !this.initialized) {
            try {
                ActivityLifecycleCallback.register(application);
                this.cleverTapApi = CleverTapAPI.getDefaultInstance(context);
                this.initialized = true;
            } catch (Exception e) {
                LemLog.error("Error in initializing CleverTap SDK. e: " + e.getMessage());
            }
        }
    }

    @Override
    public void setConfiguration(@NonNull Context context, @NonNull JSONObject config){
        JSONArray chargeEvents = config.optJSONArray("chargeEvents");
        JSONArray chargeDetails = config.optJSONArray("chargeDetails");
        JSONObject otherIdsMapping = config.optJSONObject("otherIdsMapping");

        Utils utils = Utils.getInstance(context);

        // Both arrays are needed; if either is missing, the previous sets and the configured flag
        // are kept.
        if (chargeEvents != null && chargeDetails != null) {
            this.chargeEventNames = utils.getSetOfStringFromJSONArray(chargeEvents);
            this.chargeDetailKeys = utils.getSetOfStringFromJSONArray(chargeDetails);
            this.configured = true;
        } else {
            LemLog.error("CleverTap Config not found. Falling back to previous config");
        }

        if (otherIdsMapping != null) {
            Map<String,String> tmp = utils.getMapOfStringFromJSON(otherIdsMapping);
            // An empty mapping is ignored, keeping the current one.
            if (!tmp.isEmpty()) {
                identityMapping = tmp;
            }
        }
    }

    @Override
    public void track(@NonNull String event, @NonNull Map<String, String> eventMap, @NonNull Map<String, String> identityMap) {
        sendEvent(event,eventMap);
    }

    @Override
    public void screen(@Nullable String name, @NonNull Map<String, String> eventMap, @NonNull Map<String, String> identityMap) {
        // Null or empty names are dropped; "Home" becomes the event "screenView: Home".
        if (!TextUtils.isEmpty(name)) {
            sendEvent("screenView: " + name, eventMap);
        }
    }

    @Override
    public void identify(@Nullable String userId, @NonNull Map<String, String> eventMap, @NonNull Map<String, String> identityMap) {
        // identity
        HashMap<String,Object> profile = new HashMap<String,Object>(eventMap);
        // An Identity already present in eventMap wins over userId.
        if (!TextUtils.isEmpty(userId) && !profile.containsKey("Identity")) {
            profile.put("Identity", userId);
        }
        // mapping identityMap to clevertap
        for (Map.Entry<String, String> mappingEntry : identityMapping.entrySet()) {
            String source = mappingEntry.getKey();
            String destination = mappingEntry.getValue();
            if (identityMap.containsKey(source)) {
                if (!profile.containsKey(destination)) {
                    profile.put(destination,identityMap.get(source));
                }
                identityMap.remove(source);
            }
        }

        // rest of identityMap
        profile.putAll(identityMap);


        // profile
        try {
            LemLog.debug("CleverTap profile:"+ profile.toString());
            cleverTapApi.pushProfile(profile);
        } catch (Exception e) {
            LemLog.error("Error in CleverTap PushProfile: e:"+ e.getMessage());
        }
    }

    @Override
    public boolean isInitialized() {
        // Both flags are needed, so the manager skips this destination until a config fetch has
        // succeeded.
        return initialized && configured;
    }

    @NonNull
    @Override
    public String getDestinationName() {
        return DeviceMode.DESTINATION_CLEVERTAP;
    }
}
