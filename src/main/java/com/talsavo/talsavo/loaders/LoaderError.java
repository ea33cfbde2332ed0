package com.talsavo.talsavo.loaders;

import com.talsavo.libs.loader.JsonStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error body {"code": int, "message": str}. Local errors (network, timeout, Volley) carry the
 * JsonStatus codes 9000 to 9003; a body that cannot be read keeps code 0 and the raw text.
 */
public class LoaderError {
    private int mCode;
    private String mMessage;

    public LoaderError(String body) {
        mMessage = body;
        if (body == null)
            return;
        try {
            // RestClientVolley writes its own errors with single quotes, which JSONObject accepts.
            JSONObject json = new JSONObject(body);
            mCode = json.optInt("code", 0);
            mMessage = json.optString("message", body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isLocalError() {
        return mCode >= JsonStatus.ERROR_NETWORK_TIME_OUT && mCode <= JsonStatus.ERROR_NO_CONNECTION;
    }
}
