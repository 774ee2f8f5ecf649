/*
 * Contract each analytics destination fulfils for DeviceModeManager: init once when added,
 * setConfiguration whenever a fetched config holds its name, and track, screen and identify only
 * while isInitialized is true. getDestinationName is the key used both for registration and for
 * finding its section in the config response.
 */
package co.garvalor.app.android.destination;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import org.json.JSONObject;

public abstract class Destination {
    public abstract void init(@NonNull Context context, @Nullable Application application, @Nullable Map<String, Object> eventMap);

    public abstract void setConfiguration(@NonNull Context context, @NonNull JSONObject config);

    public abstract void track(String event, Map<String, String> eventMap, Map<String, String> identityMap);

    public abstract void screen(String name, Map<String, String> eventMap, Map<String, String> identityMap);

    public abstract void identify(String userId, Map<String, String> eventMap, Map<String, String> identityMap);

    public abstract boolean isInitialized();

    public abstract String getDestinationName();
}
