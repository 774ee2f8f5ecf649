// Stand-in for Huawei HMS Push's RemoteMessage, which no registry here serves: a message built
// from a Bundle, exposing its data entries as a JSON string and an optional notification body.
package com.huawei.hms.push;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A received push message. Every entry of the source bundle is a data entry (stored as its string
 * form), except a nested bundle under {@link #KEY_NOTIFICATION}, which supplies the notification
 * (its "body" string). Parcelable so it can travel as an Intent extra.
 */
public class RemoteMessage implements Parcelable {

    public static final String KEY_NOTIFICATION = "notification";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : new Bundle(bundle);
    }

    /**
     * The data entries as a JSON object string, or "" when there are none (never null).
     */
    @SuppressWarnings("deprecation")
    public String getData() {
        JSONObject json = new JSONObject();
        try {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (key == null || value == null || KEY_NOTIFICATION.equals(key)) {
                    continue;
                }
                json.put(key, String.valueOf(value));
            }
        } catch (JSONException e) {
            // put fails only for a null key, and those are skipped above
        }
        return json.length() == 0 ? "" : json.toString();
    }

    /**
     * The notification part, or null when the message has none.
     */
    public Notification getNotification() {
        Bundle notification = bundle.getBundle(KEY_NOTIFICATION);
        return notification == null ? null : new Notification(notification);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(bundle);
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            return new RemoteMessage(in.readBundle(RemoteMessage.class.getClassLoader()));
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };

    /**
     * The display part of a message.
     */
    public static class Notification {

        private final String body;

        Notification(Bundle source) {
            this.body = source.getString("body");
        }

        public String getBody() {
            return body;
        }
    }
}
