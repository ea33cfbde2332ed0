package com.talsavo.talsavo.activities.videos;

/**
 * The videos whose title or description match the search query, with the caller's bucket.
 */
public class SearchableActivity extends VideoBookmarkActivity {
    private boolean mSearched = false;

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (!mSearched) {
            mSearched = true;
            getSupportFragmentManager().executePendingTransactions();
            refreshVideoList(getDataManager().getVideoDataLoader().search(mTitle));
        }
    }
}
