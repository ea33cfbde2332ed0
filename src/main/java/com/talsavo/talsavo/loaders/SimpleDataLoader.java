/*
 * Sends POST, GET, PUT and DELETE requests through RestClient and passes each JSON reply,
 * unparsed, to the caller's listener. All four methods follow one pattern: record the status under
 * the uri, then either call the success listener with the JsonStatus or wrap the error's
 * jsonString in a LoaderError for the error listener. Either listener may be null, in which case
 * only the status changes.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.libs.loader.JsonStatus;
import com.talsavo.libs.loader.RestClient;

import java.util.Map;

/**
 * Plain REST calls with no local table. Each call records a status under its uri: STATUS_DONE
 * after a response, STATUS_FAILED after an error response.
 */
public class SimpleDataLoader extends AbstractDataLoader<JsonStatus> {
    /**
     * The dbOpenHelper argument is unused; the base class gets a null table, so this loader works
     * only through mRest.
     */
    public SimpleDataLoader(Context context, RestClient rest, DBOpenHelper dbOpenHelper) {
        super(context, rest, null);
    }

    /**
     * The body string goes to RestClient unchanged, and the status key is the uri alone.
     */
    public void post(final String uri, final String body,
                     final DataLoader.Listener<JsonStatus> listener, final DataLoader.ErrorListener errorListener) {
        mRest.post(uri, body, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus json) {
                // The status is set before the listener runs, so a listener that reads
                // getStatus(uri) sees STATUS_DONE.
                setStatus(uri, STATUS_DONE);
                if (listener != null)
                    listener.onDataLoaded(json);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                // The failure is stored before errorListener is checked, so it is recorded even
                // when no error listener was given.
                setStatus(uri, STATUS_FAILED);
                if (errorListener != null) {
                    LoaderError e = new LoaderError(error.jsonString);
                    errorListener.onDataFailed(e);
                }
            }
        });
    }

    /**
     * Status is keyed by uri, not params: two calls with the same uri and different params share
     * one entry, and whichever reply arrives last sets it.
     */
    public void get(final String uri, Map<String, String> params,
                    final DataLoader.Listener<JsonStatus> listener, final DataLoader.ErrorListener errorListener) {
        mRest.get(uri, params, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus json) {
                setStatus(uri, STATUS_DONE);
                if (listener != null)
                    listener.onDataLoaded(json);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                setStatus(uri, STATUS_FAILED);
                if (errorListener != null) {
                    LoaderError e = new LoaderError(error.jsonString);
                    errorListener.onDataFailed(e);
                }
            }
        });
    }

    /**
     * Both params and data are passed to RestClient.put; as with get, the recorded status ignores
     * params.
     */
    public void put(final String uri, Map<String, String> params, String data,
                    final DataLoader.Listener<JsonStatus> listener, final DataLoader.ErrorListener errorListener) {
        mRest.put(uri, params, data, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus json) {
                setStatus(uri, STATUS_DONE);
                if (listener != null)
                    listener.onDataLoaded(json);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                setStatus(uri, STATUS_FAILED);
                if (errorListener != null) {
                    LoaderError e = new LoaderError(error.jsonString);
                    errorListener.onDataFailed(e);
                }
            }
        });
    }

    /**
     * Same flow as put but without a body; a failed call leaves STATUS_FAILED under the uri until
     * another call to it succeeds.
     */
    public void delete(final String uri, Map<String, String> params,
                    final DataLoader.Listener<JsonStatus> listener, final DataLoader.ErrorListener errorListener) {
        mRest.delete(uri, params, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus json) {
                setStatus(uri, STATUS_DONE);
                if (listener != null)
                    listener.onDataLoaded(json);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                setStatus(uri, STATUS_FAILED);
                if (errorListener != null) {
                    LoaderError e = new LoaderError(error.jsonString);
                    errorListener.onDataFailed(e);
                }
            }
        });
    }
}
