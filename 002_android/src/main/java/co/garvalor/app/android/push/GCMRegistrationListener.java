package co.garvalor.app.android.push;

/**
 * Callback the app registers through GarvalorHelper.setGCMRegistrationListener. It receives each
 * push token that ConfigManager.setGCMToken stores.
 */
public interface GCMRegistrationListener {
    void onGCMRegistration(String gcmToken);
}
