/*
 * Wraps Android's Log calls in static helpers that swallow anything thrown while logging, with
 * tag-less overloads that use LemConstants.TAG.
 */
package co.garvalor.app.android;

import android.util.Log;

public class LemLog {

    public static void error(String tag, String msg) {
        // Any Throwable from the logging call, Errors included, is caught and dropped, so logging
        // never fails the caller.
        try {
            Log.e(tag, msg);
        } catch (Throwable ignore) {
        }
    }

    public static void warn(String tag, String msg) {
        try {
            Log.w(tag, msg);
        } catch (Throwable ignore) {
        }
    }

    public static void info(String tag, String msg) {
        try {
            Log.i(tag, msg);
        } catch (Throwable ignore) {
        }
    }

    public static void debug(String tag, String msg) {
        try {
            // Debug messages are written at info priority, and only while LemConstants.DEBUG is
            // true; otherwise nothing is logged.
            if (LemConstants.DEBUG) Log.i(tag, msg);
        } catch (Throwable ignore) {
        }
    }

    public static void error(String msg) {
        error(LemConstants.TAG, msg);
    }

    public static void warn(String msg) {
        warn(LemConstants.TAG, msg);
    }

    public static void info(String msg) {
        info(LemConstants.TAG, msg);
    }

    public static void debug(String msg) {
        debug(LemConstants.TAG, msg);
    }
}
