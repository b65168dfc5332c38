package org.fenvavia.imsdroid.Utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley request queue for the whole process, bound to the application context.
 */
public class VolleySingleton {

    private static VolleySingleton mInstance;
    private final Context mCtx;
    private RequestQueue mRequestQueue;

    private VolleySingleton(Context p_context) {
        mCtx = p_context.getApplicationContext();
    }

    public static synchronized VolleySingleton getInstance(Context p_context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(p_context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mCtx);
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> p_request) {
        getRequestQueue().add(p_request);
    }

    /**
     * Cancels every request of the queue, pending or running.
     */
    public void cancelAll() {
        getRequestQueue().cancelAll(request -> true);
    }
}
