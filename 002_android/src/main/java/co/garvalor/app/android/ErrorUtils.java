/*
 * Builds a Bundle describing an error and hands it to the helper's error tracker under the event
 * name errorEvent. The Bundle holds the error code and, when an exception is given, its full stack
 * trace as text. The shorter overloads forward to the three-argument form with a null exception.
 */
package co.garvalor.app.android;

import android.os.Bundle;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class ErrorUtils {

    public static void recordError(String errorCode) {
        ErrorUtils.recordError(errorCode,null,new JSONObject());
    }

    public static void recordError(String errorCode, JSONObject eventObj) {
        ErrorUtils.recordError(errorCode,null,eventObj);
    }

    public static void recordError(String errorCode, Exception exception) {
        Bundle msg = new Bundle();
        msg.putString("errorCode", errorCode);
        if (exception != null) {
            // printStackTrace writes into the StringWriter, so the trace, including any causes,
            // becomes one string.
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            exception.printStackTrace(printWriter);
            msg.putString("exception", writer.toString());
        }

        GarvalorHelper.getInstance(null).logErrorTrackerEvent(msg,"errorEvent");
    }

    public static void recordError(String errorCode, Exception exception, JSONObject eventObj) {
        Bundle msg = new Bundle();
        msg.putString("errorCode", errorCode);
        if (exception != null) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter( writer );
            exception.printStackTrace( printWriter );
            msg.putString("exception", writer.toString());

            // The event id is copied only when an exception is present, and eventObj must be
            // non-null at this point or the has call throws.
            if (eventObj.has("eid")) {
                msg.putString("eid", eventObj.optString("eid"));
            }
        }

        GarvalorHelper.getInstance(null).logErrorTrackerEvent(msg,"errorEvent");
    }
}
