/*
 * Default methods that forward to the shared DeviceModeManager singleton, so an implementing class
 * can register destinations and then start device mode, which schedules periodic config fetching.
 */
package co.garvalor.app.android;

import android.app.Application;
import android.content.Context;

import co.garvalor.app.android.destination.DeviceModeManager;

import java.util.Map;

public interface DeviceMode {
    String DESTINATION_CLEVERTAP = "clevertap";

    default void addDestination(String destinationName, Context context, Application application, Map<String, Object> eventMap) {
        // When no Application is given, the one behind the context is used.
        if (application == null) {
            application = ((Application) context.getApplicationContext());
        }
        DeviceModeManager.getInstance(context).addDestination(destinationName, context, application, eventMap);
    }

    default void initializeDeviceMode(Context context) {
        DeviceModeManager.getInstance(context).initializeDeviceMode();
    }
}
