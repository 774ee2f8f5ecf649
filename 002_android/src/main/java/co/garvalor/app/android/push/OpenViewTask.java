/*
 * Runs on the main thread after LemActivity's delay. It opens what a tapped notification points
 * to, then records the click and removes the notification. The deeplink extra is tried first. When
 * it is absent or no installed activity handles it, the app named by the packageName extra is
 * launched instead. The finally block finishes LemActivity on every path, failures included.
 */
package co.garvalor.app.android.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import co.garvalor.app.android.ConnectionManager;
import co.garvalor.app.android.LemLog;

class OpenViewTask implements Runnable {
    final LemActivity activity;
    final Intent intent;

    OpenViewTask(LemActivity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        try {
            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW);
            if (intent.hasExtra("deeplink") && !TextUtils.isEmpty(intent.getStringExtra("deeplink"))) {
                deeplinkIntent.setData(Uri.parse(intent.getStringExtra("deeplink")));
            }

            LemLog.debug("LemActivity Deeplink is " + deeplinkIntent.getData());

            if (deeplinkIntent.getData() == null || deeplinkIntent.resolveActivity(activity.getPackageManager()) == null) {
                LemLog.error("Activity not present for intent " + deeplinkIntent);
                deeplinkIntent = activity.getApplicationContext().getPackageManager().
                        getLaunchIntentForPackage(intent.getStringExtra("packageName"));
            }

            deeplinkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(deeplinkIntent);
            // Reporting the click and cancelling the notification come after startActivity, so an
            // exception there skips both.
            ConnectionManager.getInstance().
                    sendDataToServerPost(intent.getStringExtra("click_url"),
                            activity.getApplicationContext());
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(PushHelper.getNotificationId(intent.getExtras()));
        } catch (Throwable exception) {
            LemLog.debug("Exception in handler of LemActivity " + exception);
        } finally {
            LemLog.debug("Calling finish from openView");
            activity.finish();
        }
    }
}
