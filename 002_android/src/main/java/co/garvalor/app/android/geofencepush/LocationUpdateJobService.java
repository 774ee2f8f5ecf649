package co.garvalor.app.android.geofencepush;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.LemConstants;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

/**
 * Registers for passive location updates delivered by broadcast to BReceiver, so fixes keep
 * arriving after this job has returned.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LocationUpdateJobService extends JobService {

    /**
     * Returns the pending intent passed to requestLocationUpdates
     *
     * @return the pending intent to request location updates
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(this, BReceiver.class);
        intent.putExtra("id",1);
        return PendingIntent
            .getBroadcast(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * The contract is that the return value should be true if the onStopJob
     * method will be called when this job should be abandoned, and false if
     * not. As this job just registers for location updates, onStopJob can
     * never be called, so we return false.
     *
     * @param params
     *
     * @return false
     */
    public boolean onStartJob(JobParameters params) {
        LemLog.debug("LemJobService.onStartJob");
        try {
            String geoFenceEnabled = Utils.getInstance(this).getStringFromSharedPrefs("Garvalor.ENABLE_GEOFENCE");
            boolean isEnabled = Boolean.parseBoolean(geoFenceEnabled);
            // Either the config flag or a stored "true" enables geofencing. parseBoolean gives
            // false for null or any text other than "true", ignoring case.
            if(ConfigManager.getInstance(this).getIsGeoFenceEnabled() || isEnabled) {
                if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    LocationManager manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                    // The pending intent built here matches the one registered earlier, so each
                    // run replaces the old registration instead of adding another.
                    manager.removeUpdates(createPendingIntent());
                    // The passive provider only passes on fixes that other requests produce.
                    // Updates come at most every 300000 ms (5 minutes) and after at least 1000 m
                    // of movement.
                    manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                            LemConstants.LOCATION_UPDATE_INTERVAL_TIME_IN_MS,
                            LemConstants.LOCATION_UPDATE_INTERVAL_DISTANCE_IN_METERS, createPendingIntent());
                }else{
                    LemLog.error("Location permissions have not been enabled yet by the user");
                }
            }else{
                LemLog.error("GeoFence feature has been disabled");
            }
        }catch (Exception e){
            LemLog.error("Error while registering for location updates from JobService: " + e);
        }

        // Registration is complete at this point, so the job is finished. Updates go on through
        // the pending intent.
        return false;
    }

    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
