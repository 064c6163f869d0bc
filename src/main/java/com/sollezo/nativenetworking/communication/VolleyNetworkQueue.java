package com.sollezo.nativenetworking.communication;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app. It is built on the application context, so it
 * outlives the screens that send requests through it.
 */
public class VolleyNetworkQueue {

    private static volatile VolleyNetworkQueue instance;

    private final RequestQueue requestQueue;

    private VolleyNetworkQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * A null context gives null while the queue does not exist yet.
     */
    public static VolleyNetworkQueue getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                return null;
            }
            synchronized (VolleyNetworkQueue.class) {
                if (instance == null) {
                    instance = new VolleyNetworkQueue(context);
                }
            }
        }

        return instance;
    }

    /**
     * Queues the request. A null request, as the request factories return without a current
     * event, is dropped.
     */
    public void sendJSONRequest(Request<?> request) {
        if (request == null) {
            return;
        }

        requestQueue.add(request);
    }
}
