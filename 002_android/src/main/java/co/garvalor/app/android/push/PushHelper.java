/*
 * Static helpers for the push classes: normalising a logging URL so that parameters can be
 * appended with '&', turning the nid extra into a notification id, and reading the push type.
 */
package co.garvalor.app.android.push;

import android.os.Bundle;
import android.text.TextUtils;

import co.garvalor.app.android.LemLog;

public class PushHelper {
    private static boolean isValidHttpUrl(String urlHTTP) {
        boolean valid = false;
        if(urlHTTP != null && !urlHTTP.isEmpty() && (urlHTTP.startsWith("http://") || urlHTTP.startsWith("https://"))) {
            valid = true;
        }
        return valid;
    }

    /**
     * A null or non-http value yields the built-in default endpoint plus '?'. An http or https
     * value without '?' gets '?' appended, and a value that already contains '?' is returned as
     * is.
     */
    public static String getValidLoggingUrl(String responseLoggingURL) {
        String url = responseLoggingURL;
        if(!isValidHttpUrl(responseLoggingURL)) {
            responseLoggingURL = "https://logging.example/analyze/ael";
        }

        if(!responseLoggingURL.contains("?")) {
            url = responseLoggingURL+"?";
        }
        return url;
    }

    /**
     * A missing, empty or non-numeric nid gives 1. Values of ten or more characters are cut to
     * their first eight, which always fit in an int, so "1234567890" becomes 12345678; nine-digit
     * values are parsed whole.
     */
    protected static int getNotificationId(Bundle extras) {
        String nid = extras.getString("nid");
        int notificationID = 1;
        if (!TextUtils.isEmpty(nid)) {
            try {
                if (nid.length() >= 10)
                    nid = nid.substring(0, 8);
                notificationID = Integer.parseInt(nid);
            }
            catch (NumberFormatException e) {
                LemLog.error("PushHandler getPendingIntent. NumberFormatException " + e.getMessage());
            }
        }
        return notificationID;
    }

    /**
     * Returns an empty string when lem_push_type is absent.
     */
    public static String getPushType(Bundle extras){
        String notiType = "";
        if(extras.containsKey("lem_push_type")) {
            notiType = extras.getString("lem_push_type");
        }

        return notiType;
    }
}
