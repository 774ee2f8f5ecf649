package co.garvalor.app.android.push;

/**
 * Listener notified of Huawei push registration.
 */
public interface HuaweiRegistrationListener {
    /**
     * Receives the HMS push token as a plain string.
     */
    void onHuaweiRegistration(String hmsToken);
}
