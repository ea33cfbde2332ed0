/*
 * Base for loaders that send GET, POST, PUT and DELETE requests through a RestClient, convert JSON
 * with its Gson, and mirror results into an optional Table cache. Each request key has a status in
 * a map; getData and fetch only send a GET when the key was never fetched or last failed. Callers
 * that arrive while that GET is running are queued as pending listeners. On success the status
 * becomes done, the App is marked online, the caller's own listener runs, and then every UI and
 * pending listener for the key runs once and is dropped. On failure the status becomes failed and
 * a toast is shown.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.widget.Toast;

import com.google.gson.Gson;
import com.talsavo.talsavo.App;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.database.Table;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.JsonStatus;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractDataLoader<T> implements DataLoader<T> {
    /**
     * Status codes stored per key; a key with no entry reads as STATUS_NEVER_FETCHED through
     * getStatus.
     */
    public static final int STATUS_NEVER_FETCHED = 0;
    public static final int STATUS_FETCH = 1;
    public static final int STATUS_DONE = 2;
    public static final int STATUS_FAILED = 3;

    /**
     * Keyed by the same string passed to the RestClient calls, so the status follows each request
     * key.
     */
    private final Map<String, Integer> mStatus = new HashMap<>();
    /**
     * Filled by subclasses before a load starts; invokeListener and invokeListListener drain it,
     * and invalidateListener empties its lists.
     */
    private final Map<String, ArrayList<Listener<T>>> mNewUiListener = new HashMap<>();
    /**
     * Holds listeners from getData or fetch calls made while the key is STATUS_FETCH, so they get
     * the result of the request already running.
     */
    private final Map<String, ArrayList<Listener<T>>> mPendingListener = new HashMap<>();

    protected Context mContext;
    protected RestClient mRest;
    protected Table<T> mTable;

    public AbstractDataLoader(Context context, RestClient rest, Table<T> table) {
        mContext = context;
        mRest = rest;
        mTable = table;
    }

    public void setStatus(String key, int status) {
        mStatus.put(key, status);
    }

    /**
     * An unknown key reads as never fetched, so after resetStatus the next getData or fetch sends
     * a new request.
     */
    public int getStatus(String key) {
        if (mStatus.containsKey(key)) {
            return mStatus.get(key);
        }
        return STATUS_NEVER_FETCHED;
    }

    public void resetStatus(String key) {
        mStatus.remove(key);
    }

    public Gson getGson() {
        return mRest.getGson();
    }

    /**
     * Null listeners are ignored and the list for a key is created on first use; duplicates are
     * not filtered, so a listener added twice is called twice.
     */
    protected void addUiListener(String key, Listener<T> listener) {
        if (listener != null) {
            if (!mNewUiListener.containsKey(key)) {
                mNewUiListener.put(key, new ArrayList<Listener<T>>());
            }
            mNewUiListener.get(key).add(listener);
        }
    }

    /**
     * Same rules as addUiListener, but stored in the pending map.
     */
    protected void addPendingListener(String key, Listener<T> listener) {
        if (listener != null) {
            if (!mPendingListener.containsKey(key)) {
                mPendingListener.put(key, new ArrayList<Listener<T>>());
            }
            mPendingListener.get(key).add(listener);
        }
    }

    /**
     * UI listeners run before pending ones; each list is cleared and its key removed afterwards,
     * so every registration fires at most once.
     */
    protected void invokeListener(String key, T data) {
        if (mNewUiListener.containsKey(key)) {
            final ArrayList<Listener<T>> listener = mNewUiListener.get(key);
            for (Listener<T> l : listener) {
                l.onDataLoaded(data);
            }
            listener.clear();
            mNewUiListener.remove(key);
        }
        if (mPendingListener.containsKey(key)) {
            final ArrayList<Listener<T>> listener = mPendingListener.get(key);
            for (Listener<T> l : listener) {
                l.onDataLoaded(data);
            }
            listener.clear();
            mPendingListener.remove(key);
        }
    }

    /**
     * Same draining order as invokeListener, but calls onListDataLoaded with the whole list.
     */
    protected void invokeListListener(String key, List<T> data) {
        if (mNewUiListener.containsKey(key)) {
            final ArrayList<Listener<T>> listener = mNewUiListener.get(key);
            for (Listener<T> l : listener) {
                l.onListDataLoaded(data);
            }
            listener.clear();
            mNewUiListener.remove(key);
        }
        if (mPendingListener.containsKey(key)) {
            final ArrayList<Listener<T>> listener = mPendingListener.get(key);
            for (Listener<T> l : listener) {
                l.onListDataLoaded(data);
            }
            listener.clear();
            mPendingListener.remove(key);
        }
    }

    /**
     * Empties each UI list but keeps the key; a later invokeListener then finds an empty list and
     * removes the key. Pending listeners are kept.
     */
    public void invalidateListener() {
        for (String key : mNewUiListener.keySet()) {
            mNewUiListener.get(key).clear();
        }
    }

    /**
     * Timeout, Volley, network and no-connection codes count as offline: the offline warning is
     * shown and the App is flagged offline. Any other code is shown with the response body.
     */
    private void onError(JsonStatus status) {
        String str;
        if (status.status == JsonStatus.ERROR_NETWORK_TIME_OUT
                || status.status == JsonStatus.ERROR_VOLLEY
                || status.status == JsonStatus.ERROR_NETWORK_ERROR
                || status.status == JsonStatus.ERROR_NO_CONNECTION) {
            str = mContext.getResources().getString(R.string.offline_warning);
            ((App) mContext.getApplicationContext()).setOnline(false);
        } else {
            str = Util.format("[%d] : [%s]", status.status, status.jsonString);
        }
        if (str != null) {
            Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same rules as the private overload, for callers that hold a raw code and message instead of
     * a JsonStatus.
     */
    protected void onError(int code, String errorMessage) {
        String str;
        if (code == JsonStatus.ERROR_NETWORK_TIME_OUT
                || code == JsonStatus.ERROR_VOLLEY
                || code == JsonStatus.ERROR_NETWORK_ERROR
                || code == JsonStatus.ERROR_NO_CONNECTION) {
            str = mContext.getResources().getString(R.string.offline_warning);
            ((App) mContext.getApplicationContext()).setOnline(false);
        } else {
            str = Util.format("[%d] : [%s]", code, errorMessage);
        }
        if (str != null) {
            Toast.makeText(mContext, str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called on every successful response, undoing the offline flag that onError sets for network
     * failures.
     */
    void onErrorRestore() {
        ((App) mContext.getApplicationContext()).setOnline(true);
    }

    /**
     * Returns what the table holds right away, or null with no table; the network result arrives
     * later only through listeners.
     */
    @Override
    public T getData(final String key, Map<String, String> query, final Type type, final Listener<T> listener) {
        final int status = getStatus(key);
        // A failed key is retried on the next call. A done key sends nothing and calls no
        // listener, so the caller must use the returned table data.
        if (status == STATUS_NEVER_FETCHED || status == STATUS_FAILED) {
            setStatus(key, STATUS_FETCH);
            mRest.get(key, query, new RestClient.Listener() {
                @Override
                public void onResponse(JsonStatus result) {
                    T data = null;
                    // 304 and 204 responses carry no body to parse, so data stays null, the table
                    // is left alone and the listeners receive null.
                    if (result.status != HttpURLConnection.HTTP_NOT_MODIFIED &&
                            result.status != HttpURLConnection.HTTP_NO_CONTENT) {
                        data = mRest.getGson().fromJson(result.jsonString, type);
                        if (mTable != null) {
                            mTable.putData(data, null);
                        }
                    }
                    // Status is set before the listeners run, so a listener that calls getData
                    // again for this key gets the table data instead of a new request.
                    setStatus(key, STATUS_DONE);
                    onErrorRestore();
                    // The direct listener is passed in, not stored, so it runs here once, apart
                    // from the queued UI and pending listeners.
                    if (listener != null) {
                        listener.onDataLoaded(data);
                    }
                    invokeListener(key, data);
                }
            }, new RestClient.ErrorListener() {
                @Override
                public void onErrorResponse(JsonStatus error) {
                    // No listener is called on failure, and queued pending listeners stay in place
                    // until a later request for this key succeeds.
                    setStatus(key, STATUS_FAILED);
                    onError(error);
                }
            });
        } else if (getStatus(key) == STATUS_FETCH) {
            // Reached only while a request is running; in the done state the listener is neither
            // called nor queued.
            addPendingListener(key, listener);
        }
        return mTable != null ? mTable.getData() : null;
    }

    /**
     * List form of getData; the given type must describe a list of T, because the parsed result is
     * stored as List<T>.
     */
    protected void fetch(final String key, Map<String, String> query, final Type type,
                         final Listener<T> listener) {
        final int status = getStatus(key);
        if (status == STATUS_NEVER_FETCHED || status == STATUS_FAILED) {
            setStatus(key, STATUS_FETCH);
            mRest.get(key, query, new RestClient.Listener() {
                @Override
                public void onResponse(JsonStatus result) {
                    List<T> data = null;
                    if (result.status != HttpURLConnection.HTTP_NOT_MODIFIED &&
                            result.status != HttpURLConnection.HTTP_NO_CONTENT) {
                        // For example a TypeToken of ArrayList<Account> yields the list that
                        // putAllData stores.
                        data = mRest.getGson().fromJson(result.jsonString, type);
                        if (mTable != null) {
                            mTable.putAllData(data, null);
                        }
                    }
                    setStatus(key, STATUS_DONE);
                    onErrorRestore();
                    if (listener != null) {
                        listener.onListDataLoaded(data);
                    }
                    invokeListListener(key, data);
                }
            }, new RestClient.ErrorListener() {
                @Override
                public void onErrorResponse(JsonStatus error) {
                    setStatus(key, STATUS_FAILED);
                    onError(error);
                }
            });
        } else if (getStatus(key) == STATUS_FETCH) {
            addPendingListener(key, listener);
        }
    }

    /**
     * The table is read straight after fetch starts, so the first call returns rows stored
     * earlier, not the rows of this request.
     */
    @Override
    public List<T> getListData(String key, Map<String, String> query, Type type,
                               String selection, String[] selectionArgs,
                               Listener<T> uiListener) {
        fetch(key, query, type, uiListener);
        return mTable != null ? mTable.getAllData(selection, selectionArgs) : null;
    }

    /**
     * No status check or status change here, so each call sends a POST; the response body is
     * parsed as a single T and stored in the table.
     */
    @Override
    public void postData(final String key, T data, final Class<T> type,
                         final Listener<T> listener, final ErrorListener errorListener) {
        String obj = mRest.getGson().toJson(data);
        mRest.post(key, obj, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus result) {
                T rdata = mRest.getGson().fromJson(result.jsonString, type);
                if (mTable != null) {
                    mTable.putData(rdata, null);
                }
                onErrorRestore();
                if (listener != null) {
                    listener.onDataLoaded(rdata);
                }
                invokeListener(key, rdata);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                // A supplied error listener replaces the toast and the offline flag handling of
                // onError.
                if (errorListener != null) {
                    errorListener.onDataFailed(new LoaderError(error.jsonString));
                } else {
                    onError(error);
                }
            }
        });
    }

    /**
     * The status is set to fetching without a check, so a getData or fetch for the same key during
     * the POST queues its listener as pending.
     */
    @Override
    public void postListData(final String key, List<T> data, final Type type,
                             final Listener<T> listener, final ErrorListener errorListener) {
        String obj = mRest.getGson().toJson(data);
        setStatus(key, STATUS_FETCH);
        mRest.post(key, obj, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus result) {
                List<T> rdata = null;
                if (result.status != HttpURLConnection.HTTP_NOT_MODIFIED &&
                        result.status != HttpURLConnection.HTTP_NO_CONTENT) {
                    rdata = mRest.getGson().fromJson(result.jsonString, type);
                    if (mTable != null) {
                        mTable.putAllData(rdata, null);
                    }
                }
                setStatus(key, STATUS_DONE);
                onErrorRestore();
                if (listener != null) {
                    listener.onListDataLoaded(rdata);
                }
                invokeListListener(key, rdata);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                // The failed status lets the next getData or fetch for this key send a new
                // request.
                setStatus(key, STATUS_FAILED);
                if (errorListener != null) {
                    errorListener.onDataFailed(new LoaderError(error.jsonString));
                } else {
                    onError(error);
                }
            }
        });
    }

    /**
     * Errors always go to onError here; the filter is handed to the table along with the parsed
     * object.
     */
    @Override
    public void putData(final String key, Map<String, String> query, final EnumSet<?> filter, T data,
                        final Class<T> type, final Listener<T> listener) {
        String obj = mRest.getGson().toJson(data);
        mRest.put(key, query, obj, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus result) {
                T rdata = mRest.getGson().fromJson(result.jsonString, type);
                if (mTable != null) {
                    mTable.putData(rdata, filter);
                }
                onErrorRestore();
                if (listener != null) {
                    listener.onDataLoaded(rdata);
                }
                invokeListener(key, rdata);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                onError(error);
            }
        });
    }

    /**
     * Unlike postData, a supplied error listener does not replace the toast; onError runs after
     * it.
     */
    public void putData(final String key, Map<String, String> query, final EnumSet<?> filter, T data,
                        final Class<T> type, final Listener<T> listener, final ErrorListener errorListener) {
        String obj = mRest.getGson().toJson(data);
        mRest.put(key, query, obj, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus result) {
                T rdata = mRest.getGson().fromJson(result.jsonString, type);
                if (mTable != null) {
                    mTable.putData(rdata, filter);
                }
                onErrorRestore();
                if (listener != null) {
                    listener.onDataLoaded(rdata);
                }
                invokeListener(key, rdata);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                if (errorListener != null) {
                    errorListener.onDataFailed(new LoaderError(error.jsonString));
                }
                onError(error);
            }
        });
    }

    /**
     * Same flow as postListData, sent as PUT with a query; the filter is forwarded to putAllData.
     */
    @Override
    public void putListData(final String key, List<T> data, final Type type,
                            Map<String, String> query, final EnumSet<?> filter, final Listener<T> listener) {
        String obj = mRest.getGson().toJson(data);
        setStatus(key, STATUS_FETCH);
        mRest.put(key, query, obj, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus result) {
                List<T> rdata = null;
                if (result.status != HttpURLConnection.HTTP_NOT_MODIFIED &&
                        result.status != HttpURLConnection.HTTP_NO_CONTENT) {
                    rdata = mRest.getGson().fromJson(result.jsonString, type);
                    if (mTable != null) {
                        mTable.putAllData(rdata, filter);
                    }
                }
                setStatus(key, STATUS_DONE);
                onErrorRestore();
                if (listener != null) {
                    listener.onListDataLoaded(rdata);
                }
                invokeListListener(key, rdata);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                setStatus(key, STATUS_FAILED);
                onError(error);
            }
        });
    }

    /**
     * Sends the DELETE without a query and, on success, removes the given object from the table;
     * listeners receive null.
     */
    @Override
    public void deleteData(final String key, final T data, final Listener<T> listener,
                           final ErrorListener errorListener) {
        mRest.delete(key, null, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus result) {
                if (mTable != null) {
                    mTable.deleteData(data);
                }
                setStatus(key, STATUS_DONE);
                onErrorRestore();
                if (listener != null) {
                    listener.onDataLoaded(null);
                }
                invokeListener(key, null);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                setStatus(key, STATUS_FAILED);
                if (errorListener != null) {
                    errorListener.onDataFailed(new LoaderError(error.jsonString));
                } else {
                    onError(error);
                }
            }
        });
    }

    @Override
    public void deleteListData(final String key, List<Long> data, final Listener<T> listener) {
        // The ids are sent as one JSON array in the "ids" query parameter, for example ids 3 and 7
        // become "[3,7]". The table is not changed on success.
        String obj = mRest.getGson().toJson(data);
        Map<String, String> query = new HashMap<>();
        query.put("ids", obj);
        setStatus(key, STATUS_FETCH);
        mRest.delete(key, query, new RestClient.Listener() {
            @Override
            public void onResponse(JsonStatus result) {
                setStatus(key, STATUS_DONE);
                onErrorRestore();
                if (listener != null) {
                    listener.onListDataLoaded(null);
                }
                invokeListListener(key, null);
            }
        }, new RestClient.ErrorListener() {
            @Override
            public void onErrorResponse(JsonStatus error) {
                // Same failure handling as getData: the status becomes failed and no listener is
                // called.
                setStatus(key, STATUS_FAILED);
                onError(error);
            }
        });
    }

}
