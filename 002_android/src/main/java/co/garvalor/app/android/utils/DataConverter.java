/*
 * Converts string-keyed data between JSONObject, Map and Bundle, storing every value as a String
 * so the result can be read back with getString. A null input gives null from each converter.
 */
package co.garvalor.app.android.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.garvalor.app.android.LemLog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataConverter {

    public static Bundle convertJsonToBundle(@NonNull JSONObject data) {
        // convert JSONObject into a bundle
        if (data == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        Iterator<?> keys = data.keys();
        while (keys.hasNext()) {
            String jsonKey = (String) keys.next();
            // bundle must contain only Strings
            String jsonValue = data.optString(jsonKey);
            bundle.putString(jsonKey, jsonValue);
        }
        return bundle;
    }

    @Nullable
    public static JSONObject convertMapToJson(Map<String, String> data){
        if (data == null){
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry: data.entrySet()) {
            String k = entry.getKey();
            String v = entry.getValue();
            try {
                // putOpt skips entries whose key or value is null. A failing entry is only logged,
                // so the remaining entries are still copied.
                jsonObject.putOpt(k,v);
            } catch (JSONException e) {
                LemLog.error("Error while converting Map to Json. data:" + data.toString() + "e:" + e.getMessage());
            }
        }
        return jsonObject;
    }

    @Nullable
    public static Bundle convertMapToBundle(Map<String, String> data) {
        if (data == null){
            return null;
        }
        Bundle bundle = new Bundle();
        for (String key : data.keySet()) {
            // Unlike the JSON conversion, a null map value is kept here as a null string entry.
            bundle.putString(key, data.get(key));
        }
        return bundle;
    }
}
