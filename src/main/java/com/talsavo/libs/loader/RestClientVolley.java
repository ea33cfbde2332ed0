/*
 * Sends REST calls through one Volley request queue created from the given context, turning every
 * reply or failure into a JsonStatus for the caller's callbacks. The verb methods build the URL,
 * adding query parameters when given, and hand off to request. That method attaches the current
 * Basic credential, a retry policy and the error mapping. setBasicAuth stores the credential that
 * each request reads when it is built, so requests queued earlier keep the value they started
 * with.
 */
package com.talsavo.libs.loader;

import android.content.Context;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talsavo.libs.Util;

import java.util.Map;

public class RestClientVolley implements RestClient {
    private final RequestQueue mRequestQueue;
    private final Gson mGson;
    private final Context mContext;
    /**
     * Empty means no credential; isSetBasicAuth compares against this value.
     */
    private String mAuth = "";

    public RestClientVolley(Context context) {
        mContext = context;
        mRequestQueue = Volley.newRequestQueue(context);
        // Gson reads and writes dates as year-month-day, a T, then hour:minute:second, with no
        // time zone or milliseconds.
        mGson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    }

    @Override
    public void post(String url, String json, Listener listener, ErrorListener errorListener) {
        request(Request.Method.POST, url, json, listener, errorListener);
    }

    @Override
    public void get(String url, Map<String, String> params, Listener listener, ErrorListener errorListener) {
        // A null map leaves the URL unchanged; otherwise the output of Util.urlFormat is appended
        // after a question mark.
        request(Request.Method.GET, url + (params != null ? "?" + Util.urlFormat(params, "utf-8") : ""), null, listener, errorListener);
    }

    @Override
    public void put(String url, Map<String, String> params, String json, Listener listener, ErrorListener errorListener) {
        // PUT is the only verb here that takes both query parameters and a JSON body.
        request(Request.Method.PUT, url + (params != null ? "?" + Util.urlFormat(params, "utf-8") : ""), json, listener, errorListener);
    }

    @Override
    public void delete(String url, Map<String, String> params, Listener listener, ErrorListener errorListener) {
        request(Request.Method.DELETE, url + (params != null ? "?" + Util.urlFormat(params, "utf-8") : ""), null, listener, errorListener);
    }

    @Override
    public Gson getGson() {
        return mGson;
    }

    @Override
    public void setBasicAuth(long userId, long deviceId, String deviceSecureKey) {
        // Joins the user and device ids with a hyphen and adds the key after a colon, so user 7,
        // device 3 and key k give 7-3:k. That text is Base64 encoded without line breaks, so it
        // fits in one header value.
        String credentials = Util.format("%d-%d:%s", userId, deviceId, deviceSecureKey);
        mAuth = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public boolean isSetBasicAuth() {
        // True once setBasicAuth has run, since the encoded text always contains at least the
        // hyphen and colon and is never empty.
        return !mAuth.equals("");
    }

    /**
     * Public, so callers can use any Request.Method constant; a null json sends no body.
     */
    public void request(int method, String url, String json, final Listener listener, final ErrorListener errorListener) {
        JsonStatusRequest jsonStatusRequest = new JsonStatusRequest(
                mAuth,
                method,
                url,
                json,
                new Response.Listener<JsonStatus>() {
                    @Override
                    public void onResponse(JsonStatus status) {
                        listener.onResponse(status);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        JsonStatus status = new JsonStatus();
                        // Checks run in order: timeout, then either network kind, then server or
                        // auth failures with a real reply, then anything else.
                        if (volleyError instanceof TimeoutError) {
                            status.status = JsonStatus.ERROR_NETWORK_TIME_OUT;
                            // The generated body looks like {'code': 9000, 'message':'Server
                            // timeout'}, giving callers a code and message as a server error
                            // would.
                            status.jsonString = Util.format("{'code': %d, 'message':'%s'}", status.status, "Server timeout");
                        } else if (volleyError instanceof NetworkError || volleyError instanceof NoConnectionError) {
                            status.status = JsonStatus.ERROR_NETWORK_ERROR;
                            status.jsonString = Util.format("{'code': %d, 'message':'%s'}", status.status, "Network problem");
                        } else if (volleyError instanceof ServerError || volleyError instanceof AuthFailureError) {
                            // Server and auth failures carry the real HTTP reply, so its status
                            // and body are passed on. This body is decoded with the platform
                            // default charset, unlike successes, which use the response charset.
                            status.status = volleyError.networkResponse.statusCode;
                            status.jsonString = new String(volleyError.networkResponse.data, 0, volleyError.networkResponse.data.length);
                        } else {
                            status.status = JsonStatus.ERROR_VOLLEY;
                            status.jsonString = Util.format("{'code': %d, 'message':'%s'}", status.status, "Volley Error");
                        }
                        errorListener.onErrorResponse(status);
                    }
                }
        );
        // Each attempt starts at a 5000 ms timeout with up to 2 retries; a multiplier of 1 makes
        // Volley add the current timeout on each retry, giving 5000, then 10000, then 20000 ms.
        jsonStatusRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 2, 1));
        // Queuing returns at once; with the default queue the callbacks run later on the main
        // thread.
        mRequestQueue.add(jsonStatusRequest);
    }
}
