package com.talsavo.talsavo.activities.videos;

import android.app.SearchManager;
import android.os.Bundle;

import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoListOption;

import java.util.ArrayList;

/**
 * The videos whose title or description match the search query, with the caller's bucket.
 */
public class SearchableActivity extends VideoBookmarkActivity {
    private boolean mSearched = false;

    public static Bundle createBundle(String query, ArrayList<Video> bucketVideos, VideoListOption option) {
        return VideoBookmarkActivity.createBundle(query, bucketVideos, option);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!mSearched) {
            mSearched = true;
            getSupportFragmentManager().executePendingTransactions();
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            refreshVideoList(getDataManager().getVideoDataLoader().search(query != null ? query : mTitle));
        }
    }
}
