/*
 * Volley StringRequest that adds a fixed Referer header to every request and leaves everything
 * else to StringRequest.
 */
package com.pritario.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A string request that sends the SDK's Referer header.
 */
public class HeaderStringRequest extends StringRequest {

    public HeaderStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Copied into a new HashMap because the map from super may not accept puts; the copy keeps
        // any headers super supplied.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put("Referer", "https://api.example/");
        return headers;
    }
}
