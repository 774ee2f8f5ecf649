/*
 * Holds one lazily created Volley request queue for the process and adds requests to it under a
 * tag, which can later be used to cancel them as a group.
 */
package co.garvalor.app.android;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the shared Volley request queue
 */
public class AppController  {
    public static final String TAG = AppController.class.getSimpleName();
    private static AppController instance;


    /**
     * Static, so each constructor call replaces the context the queue will be built from; once the
     * queue exists, later contexts have no effect on it.
     */
    private static Context context;
    private RequestQueue requestQueue;


    public AppController(Context context) {
        AppController.context = context;
    }
    public static synchronized AppController getInstance(Context context) {
        if (instance == null)
            instance = new AppController(context);
        return instance;
    }


    public void init()
    {
        LemLog.info("AppController.init");
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);

        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Requests added here share the class tag, so cancelPendingRequests(TAG) cancels them
        // together with any added with an empty tag.
        req.setTag(TAG);

        getRequestQueue().add(req);
    }


    public void cancelPendingRequests(Object tag) {
        // Before the first request the queue does not exist, and cancelling does nothing.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }
}
