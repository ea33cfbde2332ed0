/*
 * Keeps the topics (as Feature objects) from the topics URL and a filtered view for the last
 * VideoFilter used. fetch loads the list and then marks the loader initialized. getFilteredTopics
 * rereads every table row, keeps those that pass Feature.isValid and caches the result along with
 * its filter, so an equal filter next time returns the same list without rereading.
 * makeFilteredTopic walks mAllTopics, and both of its callers set that field first.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.TopicTable;
import com.talsavo.talsavo.models.Feature;
import com.talsavo.talsavo.models.VideoFilter;
import com.talsavo.libs.loader.RestClient;

import java.util.ArrayList;
import java.util.List;

public class TopicDataLoader extends AbstractDataLoader<Feature> {

    VideoFilter mVideoFilter = null;
    List<Feature> mAllTopics;
    ArrayList<Feature> mFilteredTopics;
    private boolean mInitialized = false;

    public TopicDataLoader(final Context context,
                           final RestClient rest,
                           final DBOpenHelper dbOpenHelper) {
        super(context, rest, new TopicTable(dbOpenHelper));
    }

    public boolean initialized() {
        return mInitialized;
    }

    public void fetch() {
        fetch("https://api.example/api/v1/topics", null, new TypeToken<ArrayList<Feature>>(){}.getType(),
                new DataLoader.Listener<Feature>() {
            @Override
            public void onListDataLoaded(List<Feature> allTopics) {
                if (allTopics != null) {
                    mAllTopics = allTopics;
                    if (mVideoFilter != null) mFilteredTopics = makeFilteredTopic(mVideoFilter);
                }
                // Set even when allTopics is null, so initialized() reports that fetch has
                // answered, not that data arrived.
                mInitialized = true;
            }
            @Override
            public void onDataLoaded(Feature data) {
            }
        });
    }

    public List<Feature> getmAllTopics() {
        return  mTable.getAllData(null, null);
    }

    /**
     * Writes each given topic through updateData one at a time; this loop deletes nothing, so
     * topics not in newTopics are not touched here.
     */
    public void replaceDb(List<Feature> newTopics) {
        for (Feature newTopic : newTopics) {
            mTable.updateData(newTopic);
        }
    }

    public List<Feature> getFilteredTopics(final VideoFilter videoFilter,
                                   final DataLoader.Listener<Feature> uiListener) {
        // videoFilter must be non-null because equals is called on it; while mVideoFilter is still
        // null the first call always misses and builds the list.
        if (videoFilter.equals(mVideoFilter)) {
            return mFilteredTopics;
        }
        if (getStatus("https://api.example/api/v1/topics") == STATUS_FETCH) {
            addUiListener("https://api.example/api/v1/topics", uiListener);
        }
        mAllTopics = mTable.getAllData(null, null);
        mFilteredTopics = makeFilteredTopic(videoFilter);
        mVideoFilter = videoFilter;
        return mFilteredTopics;
    }

    ArrayList<Feature> makeFilteredTopic(final VideoFilter videoFilter) {
        ArrayList<Feature> topics = new ArrayList<>();
        for (Feature feature : mAllTopics) {
            if (feature.isValid(videoFilter)) topics.add(feature);
        }
        // An empty result gets a single placeholder Feature named No Topics, so the returned list
        // is never empty.
        if(topics.size()==0) {
            Feature noResult = new Feature();
            noResult.name="No Topics";
            topics.add(noResult);
        }
        return topics;
    }
}
