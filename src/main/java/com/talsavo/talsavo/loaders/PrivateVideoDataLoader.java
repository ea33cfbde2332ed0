/*
 * Requests a fixed video list only while its status is never-fetched or failed, then keeps every
 * row of PrivateVideoTable in memory and hands them to Video.setPrivateLookup. fetch reports
 * completion through its optional DataListener, and initialized() becomes true only after a fetch
 * callback has run. getmAllVideos can fill the same cache from the table before any fetch
 * finishes.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.PrivateVideoTable;
import com.talsavo.talsavo.models.Video;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrivateVideoDataLoader  extends AbstractDataLoader<Video> {
    private List<Video> mAllVideos;
    private boolean mInitialized;

    public PrivateVideoDataLoader(Context context, RestClient rest, DBOpenHelper dbOpenHelper) {
        super(context, rest, new PrivateVideoTable(dbOpenHelper));
    }

    public boolean initialized() {
        return mInitialized;
    }

    public void fetch(final DataListener dataListener) {
        Type listType = new TypeToken<ArrayList<Video>>() {}.getType();
        String listName = "https://api.service.example/api/v1/videos4me";
        // A request starts only when the list was never fetched or its fetch failed. Any other
        // status reports done at once, without a request.
        int status = getStatus(listName);
        if (status != STATUS_NEVER_FETCHED && status != STATUS_FAILED) {
            if (null != dataListener)
                dataListener.onDataLoaded();
            return;
        }
        this.fetch(listName, null, listType, new DataLoader.Listener<Video>() {
            @Override
            public void onDataLoaded(Video data) {

            }

            @Override
            public void onListDataLoaded(List<Video> data) {
                // The delivered list is not used; the cache and the lookup are rebuilt from all
                // table rows, read with null selection arguments.
                List<Video> videos = mTable.getAllData(null, null);
                Video.setPrivateLookup(videos);
                mInitialized = true;
                mAllVideos = videos;
                if ( null != dataListener ) {
                    dataListener.onDataLoaded();
                }
            }
        });
    }

    public List<Video> getmAllVideos() {
        // A cache miss reads the table without setting mInitialized, so callers can get rows while
        // initialized() is still false; a later fetch callback replaces this list.
        if (null == mAllVideos) {
            mAllVideos = mTable.getAllData(null, null);
            Video.setPrivateLookup(mAllVideos);
        }
        return mAllVideos;
    }
}
