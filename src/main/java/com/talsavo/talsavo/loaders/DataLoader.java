/*
 * Contract for loaders of one model type T: read, create, update and delete over REST URLs, with a
 * list variant for each single-item method. Results come back through Listener, whose two methods
 * separate single-item results from list results. Some operations also take an ErrorListener for
 * failures.
 */
package com.talsavo.talsavo.loaders;

import java.lang.reflect.Type;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public interface DataLoader<T> {
    /**
     * Callers in these loaders implement the method they don't need as an empty body.
     */
    public interface Listener<T> {
        void onDataLoaded(T data);
        void onListDataLoaded(List<T> dataList);
    }

    public interface ErrorListener {
        void onDataFailed(LoaderError error);
    }

    public T getData(String apiUrl, Map<String, String> params, Type type, Listener<T> listener);
    public List<T> getListData(String apiUrl, Map<String, String> params, Type type, String where, String[] selectionArgs, Listener<T> listener);
    public void postData(final String apiUrl, final T item, Class<T> type, final Listener<T> listener, final ErrorListener errorListener);
    public void postListData(final String apiUrl, final List<T> items, Type type, final Listener<T> listener, final ErrorListener errorListener);
    /**
     * masks choose which fields of item are sent. The EnumSet's element type is left open so that
     * each model can use its own mask enum.
     */
    public void putData(final String apiUrl, Map<String, String> params, final EnumSet<?> masks, final T item, Class<T> type, final Listener<T> listener);
    public void putListData(final String apiUrl, final List<T> items, Type type, Map<String, String> params, final EnumSet<?> masks, final Listener<T> listener);
    public void deleteData(final String apiUrl, final T item, final Listener<T> listener, final ErrorListener errorListener);
    public void deleteListData(final String apiUrl, final List<Long> ids, final Listener<T> listener);
}
