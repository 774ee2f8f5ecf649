/*
 * Reads the Google Play advertising ID and limit-ad-tracking flag on a background task and stores
 * both as strings in the given SharedPreferences under "advId" and "isLAT". If the lookup fails,
 * LemLog records the error and the preferences are left unchanged.
 */
package co.garvalor.app.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

public class FetchAdvidAsync {
    SharedPreferences prefs;
    Context context;
    protected FetchAdvidAsync(Context context, SharedPreferences prefs) {
        this.context = context;
        this.prefs = prefs;
    }
    protected void startAsync() {
        // executeOnExecutor exists only from API 11; it runs the task on the shared thread pool
        // instead of the default serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new AdvIdFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new AdvIdFetchTask().execute();
        }
    }

    private class AdvIdFetchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            return fetchAdvertisingId();
        }

        protected Void fetchAdvertisingId() {
            AdvertisingIdClient.Info adInfo = null;
            try {
                // This call blocks, so it runs inside doInBackground. If any of the caught
                // exceptions is thrown, adInfo stays null.
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (GooglePlayServicesNotAvailableException exception) {
                LemLog.error(exception.getMessage());
            } catch (GooglePlayServicesRepairableException exception) {
                LemLog.error(exception.getMessage());
            } catch (IOException exception) {
                LemLog.error(exception.getMessage());
            }

            String adId = null;
            Boolean isLAT = false;
            // A null adInfo makes getId throw a NullPointerException, which is caught below, so
            // neither key is written.
            try {
                adId = adInfo.getId();
                isLAT = adInfo.isLimitAdTrackingEnabled();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("advId", adId);
                // The flag is stored as the string "true" or "false", not as a boolean preference.
                editor.putString("isLAT", String.valueOf(isLAT));
                editor.apply();
            } catch (NullPointerException exception) {
                LemLog.error(exception.getMessage());
            }
            return null;
        }
    }
}
