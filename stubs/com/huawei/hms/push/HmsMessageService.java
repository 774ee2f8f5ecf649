// Stand-in for Huawei HMS Push's HmsMessageService, which no registry here serves: a plain
// android.app.Service base class whose push callbacks do nothing until a subclass overrides them.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Base service for receiving HMS push events. Every callback is a no-op here, so subclasses may
 * call super freely.
 */
public class HmsMessageService extends Service {

    /**
     * The service is started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    /**
     * Token callback carrying extra details; the bundle may be null.
     */
    public void onNewToken(String token, Bundle bundle) {
    }

    public void onTokenError(Exception e) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onMessageSent(String msgId) {
    }

    public void onSendError(String msgId, Exception exception) {
    }
}
