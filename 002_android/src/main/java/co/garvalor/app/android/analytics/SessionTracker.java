package co.garvalor.app.android.analytics;

import android.content.Context;
import android.text.TextUtils;

import co.garvalor.app.android.LemLog;
import co.garvalor.app.android.Utils;

/**
 * handles app session tracking
 */
class SessionTracker {
    /**
     * One tracker per process; the stored timestamps are read from shared prefs only in the
     * constructor.
     */
    private static SessionTracker instance;
    private final Context context;

    /**
     * Start time in seconds; 0 means no active session. It is not read back from prefs, so a new
     * process starts with no active session.
     */
    public int sessionId = 0;

    /**
     * These two are in milliseconds, unlike the second-based session fields.
     */
    public long lastAppSeen = 0;
    public long lastEventSent = 0;

    public int lastSessionId = 0;

    public int sessionLength = 0;

    public static synchronized SessionTracker getInstance(Context context) {
        if (null == instance) {
            instance = new SessionTracker(context);
        }
        return instance;
    }

    private SessionTracker(Context context) {
        if (null == context) {
            LemLog.error("Context passed is null");
        }
        this.context = context;

        String timeStr = Utils.getInstance(context).getStringFromSharedPrefs("lastSessionAppSeen");

        if (TextUtils.isEmpty(timeStr)) {
            timeStr = "0";
        }

        // A missing pref counts as 0, meaning never; a stored non-numeric string makes
        // Long.parseLong throw from the constructor.
        lastAppSeen = Long.parseLong(timeStr);

        timeStr = Utils.getInstance(context).getStringFromSharedPrefs("lastEventSent");

        if (TextUtils.isEmpty(timeStr)) {
            timeStr = "0";
        }

        lastEventSent = Long.parseLong(timeStr);

        loadSessionState();
    }


    /**
     * Seconds since the epoch, cast down to int.
     */
    public static int nowSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }


    /**
     * The epoch is written only while a session is active.
     */
    private void saveSessionEpoch() {
        //write the timestamp of the last app seen
        //if there is a session active
        if (true == isSessionActive()) {
            //write the last app seen epoch
            Utils.getInstance(context).setIntInSharedPrefs("lastSessionEpoch", nowSeconds());
            //call load session state to update
            loadSessionState();
        }
    }


    private void loadSessionState() {

        //try to load up the session start time
        lastSessionId = Utils.getInstance(context).getIntFromSharedPrefs("lastSessionId");

        if (lastSessionId > 0) {
            //try to load up the last epoch started
            int lastEpoch = Utils.getInstance(context).getIntFromSharedPrefs("lastSessionEpoch");
            if (lastEpoch > 0) {
                // Length in seconds, e.g. start 1000 and last epoch 1600 give 600; unchanged when
                // either stored value is 0.
                sessionLength = lastEpoch - lastSessionId;
            }
        }
    }

    /**
     * Loading state before writing the new start means sessionLength still reflects the previous
     * session.
     */
    public void startSession() {
        //create a new session id
        sessionId = nowSeconds();

        //reload session state
        loadSessionState();

        //update the session start
        Utils.getInstance(context).setIntInSharedPrefs("lastSessionId", sessionId);


    }

    public boolean isSessionActive() {
        //check if there is a session active
        return sessionId > 0;
    }


    public void markAppSeen() {
        //mark the app as seen
        lastAppSeen = System.currentTimeMillis();
        //write out to disk
        Utils.getInstance(context).setStringInSharedPrefs("lastSessionAppSeen", String.valueOf(lastAppSeen));
        //Save latest session epoch after each app seen.
        saveSessionEpoch();
    }

    /**
     * End comes first so the stored start is cleared before startSession writes the new one.
     */
    public void restartSessionIfExpired() {
        //if the session is expired, quickly end it, and start a new session
        if (true==isSessionExpired()) {
            endSession();
            startSession();
        }
    }

    /**
     * 1200000 ms is 20 minutes; either timestamp being older than that is enough.
     */
    public boolean isSessionExpired() {
        //without any recorded app seen or event sent time there is nothing to compare against
        if (lastAppSeen <= 0 && lastEventSent <= 0) {
            //this means that we dont have any proof that the app
            //has actually 'been around' for a while, so we can not conclude
            //a session, just return false
            return false;
        }

        //create a now timestamp for compare purposes
        long now = System.currentTimeMillis();

        //return true if the time since app seen is more than 20 minutes
        if (lastAppSeen > 0 && (now - lastAppSeen) > 1200000L) {
            return true;
        }

        //return true if the time since event sent is more than 20 minutes
        if (lastEventSent > 0 && (now - lastEventSent) > 1200000L) {
            return true;
        }

        //otherwise return false, the session is not considered expired
        return false;
    }

    public void markEventSent() {
        //mark the last event sent
        lastEventSent = System.currentTimeMillis();
        //write out to disk
        Utils.getInstance(context).setStringInSharedPrefs("lastEventSent", String.valueOf(lastEventSent));
        //Save latest session epoch after each event sent
        saveSessionEpoch();
    }

    /**
     * The stored lastSessionEpoch and the in-memory sessionLength are left as they are.
     */
    public void endSession() {
        //reset the session id
        sessionId = 0;

        //reset session started
        Utils.getInstance(context).setIntInSharedPrefs("lastSessionId", 0);
    }
}
