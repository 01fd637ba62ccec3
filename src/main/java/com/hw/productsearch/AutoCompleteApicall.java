package com.hw.productsearch;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;

/**
 * Asks the server for the zip codes that start with the typed text; the listeners get the raw
 * response body or the error.
 */
public class AutoCompleteApicall {

    public static void make(Context ctx, String query, Response.Listener<String> listener,
                            Response.ErrorListener errorListener) {
        // The typed text is URL-encoded so spaces or '&' stay inside the startsWith value; for
        // example, "900 1" is sent as startsWith=900+1.
        String url = ctx.getString(R.string.server) + "/zipcodes?startsWith=" + URLEncoder.encode(query);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        Volley.newRequestQueue(ctx).add(stringRequest);
    }
}
