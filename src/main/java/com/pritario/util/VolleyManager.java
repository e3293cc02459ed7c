/*
 * Lazily created singleton holding one Volley RequestQueue and an ImageLoader backed by an
 * in-memory LRU cache. Callers add requests and load images through it instead of building queues
 * of their own.
 */
package com.pritario.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * One request queue and image loader for the whole app.
 */
public class VolleyManager {
    /**
     * Assigned only inside the synchronized getInstance.
     */
    private static VolleyManager instance;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleyManager(Context context) {
        requestQueue = Volley.newRequestQueue(context);
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // With the default sizeOf, each bitmap counts as one, so the cache keeps the 20 most
            // recently used images whatever their size.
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

    public static synchronized VolleyManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the queue from holding the first caller's activity;
            // contexts passed on later calls are ignored.
            instance = new VolleyManager(context.getApplicationContext());
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public void loadImage(ImageView view, String url) {
        // 0 for both the default and error images leaves the view unchanged while loading and on
        // failure.
        imageLoader.get(url, ImageLoader.getImageListener(view, 0, 0));
    }
}
