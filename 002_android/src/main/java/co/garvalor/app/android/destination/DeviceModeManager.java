/*
 * Keeps one process-wide registry of destinations by name and drives them. addDestination creates
 * and initializes a destination. initializeDeviceMode schedules DeviceModeWorker, whose runs call
 * fetchDestinationConfig to download configuration and hand each registered destination its
 * section. track, screen and identify do nothing until device mode is initialized and a
 * destination exists; then they dispatch each call on a background task to every destination whose
 * isInitialized holds. The destinations map and the mode flag are shared by caller threads and the
 * worker thread.
 */
package co.garvalor.app.android.destination;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.DeviceMode;
import co.garvalor.app.android.LemConstants;
import co.garvalor.app.android.LemLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DeviceModeManager {
    /**
     * Singleton: the context given to the first getInstance call is kept for the life of the
     * process, and later contexts are ignored.
     */
    private static DeviceModeManager instance;
    private final Context appContext;
    private final Map<String, Destination> destinations;
    private boolean deviceModeInitialized = false;

    private DeviceModeManager(Context context){
        this.appContext = context;
        this.destinations = new HashMap<>();
    }

    @NonNull
    public static synchronized DeviceModeManager getInstance(@NonNull Context context){
        if(instance == null){
            instance = new DeviceModeManager(context);
        }
        return instance;
    }

    /**
     * Catches Throwable so a task that cannot be started is logged instead of propagating to the
     * tracking call.
     */
    private static void parallelExecute(AsyncTask task) {
        try {
            task.execute();
        } catch(Throwable e) {
            LemLog.error("Exception in parallelExecute "+e);
        }
    }

    public void addDestination(@NonNull String destinationName, @NonNull Context context, @Nullable Application application, @Nullable Map<String,Object> eventMap){
        // Duplicate names are rejected, so the first registered instance is kept along with its
        // configuration.
        if(this.destinations.containsKey(destinationName)) {
            LemLog.error("Following Destination is already enabled. Destination: "+destinationName);
            return;
        }
        switch (destinationName){
            case DeviceMode.DESTINATION_CLEVERTAP: {
                CleverTap cleverTap = new CleverTap();
                // The destination is stored even if its init failed; it then stays out of dispatch
                // because isInitialized is false.
                cleverTap.init(context, application, eventMap);
                this.destinations.put(destinationName, cleverTap);
                break;
            }
            default: {
                LemLog.error("Destination not found/supported. Destination: "+destinationName);
            }
        }
    }

    public void initializeDeviceMode() {
        // The flag is set right after scheduling, before any config has arrived, so dispatch still
        // depends on each destination reporting itself initialized.
        DeviceModeWorker.schedulePeriodicWork(this.appContext);
        this.deviceModeInitialized = true;
    }

    @WorkerThread
    boolean fetchDestinationConfig(){
        // fetch config
        String writeKey = ConfigManager.getInstance(this.appContext).getWriteKey();
        // Returning false makes the worker ask WorkManager for a retry.
        if (TextUtils.isEmpty(writeKey)) {
            LemLog.error("Write Key cannot be null/empty.");
            return false;
        }

        // The path ends with the write key, and two query parameters carry "android" and
        // SDK_API_VER.
        Uri.Builder builder = Uri.parse("https://api.analytics.example/v3/datasources").buildUpon();
        builder.appendPath(writeKey);
        builder.appendQueryParameter("a1", "android");
        builder.appendQueryParameter("a2", LemConstants.SDK_API_VER);
        Uri uri = builder.build();

        String response = ConnectionManager.getInstance().getDataFromServer(uri.toString());

        LemLog.debug("Destination Config: "+response);

        try {
            // The response is a JSON object keyed by destination name; destinations without a
            // section keep their previous configuration, and a response that fails to parse
            // returns false.
            JSONObject destConfig = new JSONObject(response);
            for (Destination each :this.destinations.values()) {
                if (destConfig.has(each.getDestinationName())) {
                    JSONObject config = destConfig.getJSONObject(each.getDestinationName());
                    each.setConfiguration(this.appContext, config);
                }
            }
            // Success only means the response parsed; it is returned even when no destination
            // section matched.
            return true;
        } catch (Exception e) {
            LemLog.error("Error in loading destination dictionary. e:"+e.getMessage());
        }

        return false;
    }

    public boolean isDeviceModeActive(){
        // Both an initializeDeviceMode call and at least one registered destination are required.
        return this.deviceModeInitialized && !this.destinations.isEmpty();
    }

    public void track(String event, Map<String, String> eventMap, Map<String, String> identityMap) {
        if(!this.isDeviceModeActive()){
            LemLog.debug("Device Mode is inactive");
            return;
        }
        // Each destination gets its own task, and its exceptions are caught inside that task, so
        // one failing destination does not stop the others. The same map objects are handed to
        // every task.
        for (Destination eachDestination:destinations.values()) {
            if(eachDestination.isInitialized()) {
                Destination current = eachDestination;
                AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
                    @Override
                    protected String doInBackground(Object... params) {
                        try {
                            current.track(event, eventMap, identityMap);
                        } catch(Exception e) {
                            LemLog.error("Error in track event to destination:"+current.getDestinationName());
                        }
                        return null;
                    }
                };

                parallelExecute(task);
            }
        }
    }
    public void screen(String name, Map<String, String> eventMap, Map<String, String> identityMap) {
        if(!this.isDeviceModeActive()){
            LemLog.debug("Device Mode is inactive");
            return;
        }
        // Same per-destination dispatch as track, with the screen name forwarded unchanged.
        for (Destination eachDestination:destinations.values()) {
            if(eachDestination.isInitialized()) {
                Destination current = eachDestination;
                AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
                    @Override
                    protected String doInBackground(Object... params) {
                        try {
                            current.screen(name, eventMap, identityMap);
                        } catch(Exception e) {
                            LemLog.error("Error in screen event to destination:"+current.getDestinationName());
                        }
                        return null;
                    }
                };

                parallelExecute(task);
            }
        }
    }
    public void identify(String userId, Map<String, String> eventMap, Map<String, String> identityMap) {
        if(!this.isDeviceModeActive()){
            LemLog.debug("Device Mode is inactive");
            return;
        }
        // Same per-destination dispatch as track, forwarding userId as given.
        for (Destination eachDestination:destinations.values()) {
            if(eachDestination.isInitialized()) {
                Destination current = eachDestination;
                AsyncTask<Object, Void, String> task = new AsyncTask<Object, Void, String>() {
                    @Override
                    protected String doInBackground(Object... params) {
                        try {
                            current.identify(userId, eventMap, identityMap);
                        } catch(Exception e) {
                            LemLog.error("Error in identify event to destination:"+current.getDestinationName());
                        }
                        return null;
                    }
                };

                parallelExecute(task);
            }
        }
    }
}
