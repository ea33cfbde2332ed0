/*
 * Wraps a Volley request so every successful reply, whatever its content, becomes a JsonStatus
 * with the decoded body text and the HTTP status code. The body is not parsed as JSON here; that
 * is left to the listener. Each request sends a Basic Authorization header built from the
 * credential string passed to the constructor.
 */
package com.talsavo.libs.loader;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class JsonStatusRequest extends JsonRequest<JsonStatus> {
    private final String mAuth;

    public JsonStatusRequest(String auth, int method, String url, String requestBody, Response.Listener<JsonStatus> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener, errorListener);
        mAuth = auth;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is built on each call, so Authorization is the only header this request
        // adds; when the credential is empty the value is just the word Basic and a space.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Basic " + mAuth);
        return headers;
    }

    @Override
    protected Response<JsonStatus> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes the bytes with the charset named in the response headers; an unsupported
            // charset name throws and is returned as a ParseError instead of a success.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JsonStatus status = new JsonStatus();
            status.jsonString = jsonString;
            status.status = response.statusCode;
            // Parsed cache headers let Volley cache this reply according to its HTTP caching
            // rules.
            return Response.success(status, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }
}
