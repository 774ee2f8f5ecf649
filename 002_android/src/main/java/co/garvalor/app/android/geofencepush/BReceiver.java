/*
 * Turns each location broadcast into one GET report to the geo-fencing endpoint. onReceive reads
 * the fix from the intent and drops intents that carry none. It then hands the URL that
 * buildGeoQueryUrl assembles to ConnectionManager on a new thread, so the blocking request does
 * not hold up the receiver's main-thread callback. A failed report is only logged; the fix is not
 * kept or retried.
 */
package co.garvalor.app.android.geofencepush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.LemConstants;
import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

/**
 * Receives the passive location fixes that LocationUpdateJobService registers for and reports
 * each one to the geo-fencing endpoint:
 * GET <GEO_FENCING_ENDPOINT>/geo?advid=...&writeKey=...&lat=...&long=...&type=1
 */
public class BReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // KEY_LOCATION_CHANGED is the extra under which LocationManager puts a fix when it fires a
        // PendingIntent registered for updates, so other broadcasts arrive here without one.
        final Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        if (location == null) {
            LemLog.debug("BReceiver. Intent carries no location fix");
            return;
        }
        // The application context outlives this onReceive call, so the background thread can still
        // use it after onReceive has returned.
        final Context appContext = context.getApplicationContext();
        // The request blocks, so it runs off the main thread like the SDK's other reports.
        new Thread() {
            @Override
            public void run() {
                // The URL is built inside the try as well, so a failure while reading the ids or
                // the write key is logged like a failed request.
                try {
                    ConnectionManager.getInstance().sendDataToServer(buildGeoQueryUrl(appContext, location));
                } catch (Exception e) {
                    LemLog.error("BReceiver. Exception while reporting location " + e);
                }
            }
        }.start();
    }

    /**
     * Uri.Builder encodes each value and keeps the parameters in the order they are appended, so a
     * fix at 12.5, 77.25 gives lat=12.5&long=77.25 after advid and writeKey.
     */
    private String buildGeoQueryUrl(Context context, Location location) {
        return Uri.parse(LemConstants.GEO_FENCING_ENDPOINT).buildUpon()
                .appendPath(LemConstants.GEO_QUERY_REQUEST_KEY_PATH)
                .appendQueryParameter(LemConstants.GEO_QUERY_REQUEST_KEY_ANDROID_ADV_ID,
                        Utils.getInstance(context).getAdvertisingId())
                .appendQueryParameter(LemConstants.GEO_QUERY_REQUEST_KEY_WRITE_KEY,
                        ConfigManager.getInstance(context).getWriteKey())
                .appendQueryParameter(LemConstants.GEO_QUERY_REQUEST_KEY_LAT, String.valueOf(location.getLatitude()))
                .appendQueryParameter(LemConstants.GEO_QUERY_REQUEST_KEY_LONG, String.valueOf(location.getLongitude()))
                .appendQueryParameter(LemConstants.GEO_QUERY_REQUEST_KEY_TYPE, LemConstants.GEO_TYPE)
                .build().toString();
    }
}
