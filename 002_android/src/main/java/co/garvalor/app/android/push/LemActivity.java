package co.garvalor.app.android.push;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import co.garvalor.app.android.LemLog;

public class LemActivity extends Activity {

    /**
     * Opens the view of the tapped notification after a short delay.
     *
     * @param intent
     */
    private void openView(final Intent intent) {
        try {
            // The Handler posts to the main thread, because onCreate runs there.
            // OpenViewTask always finishes this activity when it runs, so the activity lives about
            // half a second.
            new Handler().postDelayed(new OpenViewTask(this, intent), 500);

        } catch (Exception ex) {
            LemLog.error("Exception in openView: ", ex.getMessage());
        }
    }

    /**
     * To show notification on lockscreen. On API 27 and above a secure lock is dismissed first.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        final Intent intent;
        try {
            LemLog.info("LemActivity.onCreate");
            super.onCreate(savedInstanceState);
            intent = getIntent();
            LemLog.info("SDK Version: " + Build.VERSION.SDK_INT);

            // Below API 27 these window flags wake the screen and dismiss the lock. From API 27 on
            // they are deprecated, so the else branch asks KeyguardManager to dismiss the lock.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                );
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                );
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                );
                openView(intent);
            } else {
                KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Activity.KEYGUARD_SERVICE);
                //check if device is using password/lock pattern or any other thing...more of a safety check here
                if (keyguardManager.isKeyguardSecure()) {
                    //KeyguardManager.KeyguardDismissCallback is available from API level 26 and onwards only,
                    // this is safe to use as the minimum requirements is Oreo MR1, this section of code will not
                    // be reached before that.
                    keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                        @Override
                        public void onDismissSucceeded() {
                            openView(intent);
                        }

                        @Override
                        public void onDismissError() {
                            LemLog.debug("KeyGuard onDismissError");
                            // On error or cancel the activity closes without opening the target.
                            LemActivity.this.finish();
                        }

                        @Override
                        public void onDismissCancelled() {
                            LemLog.debug("KeyGuard DismissCancelled");
                            LemActivity.this.finish();
                        }
                    });
                } else {
                    // A lock without a PIN, pattern or password needs no dismissal.
                    openView(intent);
                }
            }
        } catch (Throwable exception) {
            LemLog.error("LemActivity.onCreate" + exception);
        }
    }
}
