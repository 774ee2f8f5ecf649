/*
 * Fills ${name} placeholders in strings and deep-link query values with data taken from a Bundle.
 * A JSON mapping turns each macro name into a path. A one-segment path names a Bundle key
 * directly, while a longer path starts at a Bundle key holding JSON text and walks nested objects.
 * Unknown or unresolvable macros become empty strings, so their placeholders are removed rather
 * than left in place.
 */
package co.garvalor.app.android.utils;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import co.garvalor.app.android.LemLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MacroReplacer {
    // Regular expression pattern to match macros in the format ${macroName}, group1 will contain the inner content inside brackets
    private static final Pattern macroPattern = Pattern.compile("\\$\\{(\\w+)\\}");

    // To resolve macros faster we will use a Map
    private final Map resolvedMacros;

    private final Bundle sourceBundle;
    private final JSONObject macroPathMapping;

    /**
     * Null arguments are replaced by empty containers, so later lookups need no null checks.
     */
    public MacroReplacer(@Nullable Bundle sourceBundle, @Nullable JSONObject macroPathMapping){
        if (sourceBundle == null){
            this.sourceBundle = new Bundle();
        } else {
            this.sourceBundle = sourceBundle;
        }

        if (macroPathMapping == null){
            this.macroPathMapping = new JSONObject();
        } else {
            this.macroPathMapping = macroPathMapping;
        }

        this.resolvedMacros = new HashMap();
    }

    private String resolveMacro(String macroName){
        if (resolvedMacros.containsKey(macroName)){
            return (String) resolvedMacros.get(macroName);
        }
        String path = macroPathMapping.optString(macroName);
        if (TextUtils.isEmpty(path)){
            return "";
        }

        // Example: mapping "name" to "payload__user__first", with Bundle key "payload" holding
        // {"user":{"first":"Ann"}}, reads payload, steps into user and returns "Ann".
        String[] pathArr = path.split("__");
        if (pathArr.length == 1){
            return sourceBundle.getString(pathArr[0], "");
        }

        String sourceJsonString = sourceBundle.getString(pathArr[0]);
        if (TextUtils.isEmpty(sourceJsonString)){
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(sourceJsonString);
            // Every segment between the first and the last must be a JSON object. An array or a
            // missing key ends the walk with "".
            for (int i = 1; i < pathArr.length - 1; i++) {
                jsonObject = jsonObject.optJSONObject(pathArr[i]);
                if (jsonObject == null) {
                    resolvedMacros.put(macroName, "");
                    return "";
                }
            }
            String value = jsonObject.optString(pathArr[pathArr.length-1], "");
            resolvedMacros.put(macroName, value);
            return value;
        } catch (JSONException e) {
            LemLog.error("Error in parsing json object from bundle:" + e.getMessage());
        }

        return "";
    }

    @Nullable
    public String replaceMacrosInString(@Nullable String input) {
        if (TextUtils.isEmpty(input)){
            return input;
        }

        Matcher matcher = macroPattern.matcher(input);
        StringBuffer replacedString = new StringBuffer();
        while (matcher.find()){
            String macroName = matcher.group(1);
            if (macroName != null){
                String replacement = resolveMacro(macroName);
                // values are inserted literally, so '$' and '\' must not be treated as group references
                matcher.appendReplacement(replacedString, Matcher.quoteReplacement(replacement));
            }
        }
        matcher.appendTail(replacedString);
        return replacedString.toString();
    }

    @Nullable
    public String replaceMacrosInDeepLink(@Nullable String deepLink) {
        if (TextUtils.isEmpty(deepLink)){
            return deepLink;
        }

        // Only query values are rewritten. Scheme, host and path are copied as they are, and
        // appendQueryParameter re-encodes each value. A repeated parameter name appears only once,
        // with its first value, because the names come from a set and getQueryParameter returns
        // the first match.
        Uri deeplinkUri = Uri.parse(deepLink);
        Uri.Builder updatedLinkBuilder = deeplinkUri.buildUpon().clearQuery();
        Set<String> queryParamList = deeplinkUri.getQueryParameterNames();
        for (String queryParam: queryParamList){
            String queryVal = deeplinkUri.getQueryParameter(queryParam);
            if (!TextUtils.isEmpty(queryVal)){
                queryVal = replaceMacrosInString(queryVal);
            }
            updatedLinkBuilder.appendQueryParameter(queryParam, queryVal);
        }
        return updatedLinkBuilder.build().toString();
    }
}
