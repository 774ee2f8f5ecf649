/*
 * Receives a refreshed Firebase messaging token, logs it and passes it to
 * GarvalorHelper.setGCMToken, as LemFirebaseMessagingService.onNewToken also does. Any Throwable
 * is caught and only logged, so a token failure never reaches Firebase.
 */
package co.garvalor.app.android.push;

import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.GarvalorHelper;

import com.google.firebase.messaging.FirebaseMessagingService;

@Deprecated
public class LemFirebaseInstanceIdService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String gcmToken) {
        try {
            super.onNewToken(gcmToken);
            LemLog.info("LemFirebaseInstanceIdService.onNewToken");
            LemLog.info("LemFirebaseInstanceIdService. onNewToken. Token is " + gcmToken);
            GarvalorHelper.getInstance(getApplicationContext()).setGCMToken(gcmToken);
        } catch (Throwable exception) {
            LemLog.error("LemFirebaseInstanceIdService.onNewToken" + exception);
        }
    }
}
