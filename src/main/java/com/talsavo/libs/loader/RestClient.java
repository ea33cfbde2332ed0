/*
 * Declares the HTTP client contract: callers pass a URL, optional query parameters and a JSON
 * body, and get the outcome through one of two callbacks, both carrying a JsonStatus. Basic-auth
 * credentials are set once and then reused by later requests.
 */
package com.talsavo.libs.loader;

import com.google.gson.Gson;

import java.util.Map;

public interface RestClient {
    void post(String url, String json, Listener listener, ErrorListener errorListener);
    void get(String url, Map<String, String> params, Listener listener, ErrorListener errorListener);
    void put(String url, Map<String, String> params, String json, Listener listener, ErrorListener errorListener);
    void delete(String url, Map<String, String> params, Listener listener, ErrorListener errorListener);
    Gson getGson();
    void setBasicAuth(long userId, long deviceId, String deviceSecureKey);
    boolean isSetBasicAuth();

    interface Listener {
        void onResponse(JsonStatus json);
    }

    interface ErrorListener {
        void onErrorResponse(JsonStatus json);
    }
}
