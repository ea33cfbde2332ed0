/*
 * Loads feature definitions from the server into mFeatures, with a FeatureTable backing the base
 * loader. fetch replaces the cached list when a non-null list arrives and then notifies its
 * listener. getValidFeature answers from the cached list. Failing that, it loads the table, and it
 * also registers the listener if a fetch is running. findValid returns the last feature that
 * passes the filter, or a placeholder named "New" with no videos.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.FeatureTable;
import com.talsavo.talsavo.models.Feature;
import com.talsavo.talsavo.models.VideoFilter;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FeatureDataLoader extends AbstractDataLoader<Feature> {
    private List<Feature> mFeatures;

    public FeatureDataLoader(Context context, RestClient rest, DBOpenHelper helper) {
        super(context, rest, new FeatureTable(helper));
    }

    public void fetch(final DataListener listener) {
        final String uri = "https://api.wellness-service.example/api/v1/features";
        Type listType = new TypeToken<ArrayList<Feature>>() {
        }.getType();
        fetch(uri, null, listType, new DataLoader.Listener<Feature>() {
            @Override
            public void onListDataLoaded(List<Feature> features) {
                // A null response keeps the previous list, but the listener is still told the load
                // finished.
                if (features != null) {
                    mFeatures = features;
                }
                if (listener != null) listener.onDataLoaded();
            }

            @Override
            public void onDataLoaded(Feature data) {
            }
        });
    }

    /**
     * The cached list is used first. Otherwise the stored table answers now, and during a fetch
     * (STATUS_FETCH) the listener also hears the fresh result.
     */
    public Feature getValidFeature(VideoFilter vFilter, DataLoader.Listener<Feature> listener) {
        final String uri = "https://api.wellness-service.example/api/v1/features";
        if (mFeatures != null) {
            return findValid(mFeatures, vFilter);
        }

        final int status = getStatus(uri);
        if (status == STATUS_FETCH) {
            addUiListener(uri, listener);
        }
        // The table result is cached, so later calls skip the table and the status check until
        // something replaces mFeatures.
        mFeatures = mTable.getAllData(null, null);

        return findValid(mFeatures, vFilter);
    }

    /**
     * The last match wins: with A valid, B invalid and C valid, C is returned. An empty list or no
     * match returns the placeholder.
     */
    public Feature findValid(List<Feature> features, VideoFilter vFilter) {
        Feature selected = new Feature();
        selected.name = "New";
        selected.videos = new long[0];
        for (Feature ft : features) {
            if (ft.isValid(vFilter)) {
                selected = ft;
            }
        }
        return selected;
    }
}
