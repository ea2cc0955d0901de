package com.velvoro.camera.opposelfie.oppo.camera.oppocam.helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole app, made on the first request with the application
 * context. Requests are cancelled by their tag, or all at once when the home screen goes away.
 */
public class RequestQueueManager {
    private static RequestQueueManager instance;

    private RequestQueue requestQueue;

    private RequestQueueManager() {
    }

    public static synchronized RequestQueueManager getInstance() {
        if (instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    private synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context keeps this long-lived queue from holding an Activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Context context, Request<T> request) {
        getRequestQueue(context).add(request);
    }

    /** Cancels the queued and running requests that carry this tag. */
    public void cancelByTag(String tag) {
        // Before the first request the queue does not exist, so there is nothing to cancel. Volley
        // rejects a null tag.
        if (requestQueue != null && tag != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /** Cancels every request in the queue; the queue itself stays usable. */
    public void cancelAllRequests() {
        if (requestQueue != null) {
            // The filter matches every request, untagged ones included.
            requestQueue.cancelAll(request -> true);
        }
    }
}
