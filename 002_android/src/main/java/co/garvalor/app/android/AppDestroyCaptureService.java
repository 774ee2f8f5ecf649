/*
 * Clears every notification this app has posted when the user removes its task from the
 * recent-apps list, then stops the service; binding is not supported.
 */
package co.garvalor.app.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

public class AppDestroyCaptureService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            NotificationManagerCompat.from(getApplicationContext()).cancelAll();
        } catch (Throwable e) {
            LemLog.error("Exception in Popup.onConfigurationChanged: " + e);
        }
        stopSelf();
    }
}
