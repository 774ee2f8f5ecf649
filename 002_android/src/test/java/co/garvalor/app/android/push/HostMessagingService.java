package co.garvalor.app.android.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's own FCM service, named by Garvalor.APP_GCM_SERVICE: gets messages not from Garvalor. */
public class HostMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
