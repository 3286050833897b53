/*
 * A Volley JSON request that adds configured headers, a 20-second timeout with no retries, and its
 * own response handling. parseNetworkResponse publishes every parsed response on the default
 * EventBus as an HttpResponse. It then turns status 200, 201, 204 or 401 into a success carrying
 * the body as a JSONObject. Any other status becomes a VolleyError naming the code, which Volley
 * hands to the error listener.
 */
package com.dorbefen.locationmanager.http;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.TSLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonObjectRequest {
    private static final String TAG = e.a(d.onResponse(""));

    private JSONObject headerParams;

    public HttpRequest(int method, String url, JSONObject params, JSONObject headerParams, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {
        super(method, url, params, responseListener, errorListener);
        // DefaultRetryPolicy takes timeout in ms, retry count and backoff multiplier: 20000 ms per
        // attempt and zero retries, so a single timeout goes straight to the error listener.
        setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));
        setTag(url);
        this.headerParams = headerParams;
    }

    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.i(e.a(d.onResponse("")) + response.statusCode);

        HttpResponse httpResponse = new HttpResponse(response.statusCode, response.data);
        EventBus.getDefault().post(httpResponse);

        // A 401 is accepted alongside the success codes, so it reaches the success listener rather
        // than the error listener.
        if (httpResponse.isSuccess() || response.statusCode == 401) {
            JSONObject result = new JSONObject();
            // An empty body, or one that is not a JSON object, yields an empty JSONObject instead
            // of failing the request.
            if (httpResponse.responseText != null && httpResponse.responseText.length() > 0) {
                try {
                    result = new JSONObject(httpResponse.responseText);
                } catch (JSONException ex) {
                    TSLog.w(e.a(d.onResponse("")));
                }
            }

            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        }

        if (httpResponse.responseText != null) {
            TSLog.e(e.a(d.onResponse("")));
            Log.i(e.a(d.onResponse("")), httpResponse.responseText);

            return Response.error(new VolleyError(e.a(d.onResponse("")) + response.statusCode));
        }

        return Response.error(new VolleyError(e.a(d.onResponse(""))));
    }

    @Override
    public Map getHeaders() {
        Map<String, String> headers = new HashMap<>();

        // Each value is read with getString; a JSONException stops the loop, and the headers
        // copied so far are still returned.
        Iterator<?> keys = headerParams.keys();
        try {
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (key != null) {
                    headers.put(key, headerParams.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }
}
