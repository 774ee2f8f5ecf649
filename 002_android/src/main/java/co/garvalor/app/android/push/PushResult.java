package co.garvalor.app.android.push;

/**
 * Outcome of PushHandler.handleNotificationReceived(JSONObject), on which PushWorker decides
 * between success, another attempt and giving up.
 */
public enum PushResult {
    // The notification was shown, or needed no display (silent push)
    SUCCESS,
    // Handling failed in a way that another attempt may get past
    RETRY,
    // The payload cannot be shown; another attempt would fail the same way
    FAILURE
}
