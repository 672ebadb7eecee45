/*
 * The process-wide Application: onCreate stores itself in a static field so getInstance works from
 * any class once the app has started. It builds one Volley RequestQueue on first use and an
 * ImageLoader over that queue with a small in-memory bitmap cache. It also holds a session flag
 * and rewrites server addresses through backend.
 */
package com.base.swapi;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

public class SwapiApp extends Application {

    /**
     * Null until onCreate has run.
     */
    private static SwapiApp instance;
    private boolean sessionActive;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static SwapiApp getInstance() {
        return instance;
    }

    /**
     * The one setting for the server address: returns the address as the code names it, unless the
     * system property "swapi.server" is set (e.g. "http://127.0.0.1:8080"), which then replaces its
     * scheme and host.
     */
    public static String backend(String address) {
        String server = System.getProperty("swapi.server");
        return server == null ? address : address.replaceFirst("^[a-z]+://[^/]+", server);
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built on the application context, so the queue does not hold on to any Activity.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps, the
                // least recently used dropped first.
                private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // With a tag set, the request can be cancelled later through the queue's cancelAll(tag).
        request.setTag(tag);
        getRequestQueue().add(request);
    }
}
