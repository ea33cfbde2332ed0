/*
 * Hosts a VideoBucketFragment in the base container with the caller's title, bucket videos and
 * list option. The keys written by createBundle are read in onCreate and written again in finish,
 * so the caller gets the current bucket back under "videos". A missing option falls back to the
 * bookmark option, and a missing title to the bookmark title.
 */
package com.talsavo.talsavo.activities.videos;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BucketableActivity;
import com.talsavo.talsavo.fragments.videos.VideoBucketFragment;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoListOption;

import java.util.ArrayList;

/**
 * A plain list of videos (the bookmarks by default) with the bucket that the caller passed in;
 * the bucket goes back to the caller with RESULT_OK.
 */
public class VideoBookmarkActivity extends BucketableActivity {
    protected String mTitle;
    protected VideoListOption mVideoListOption;

    public static Bundle createBundle(String title, ArrayList<Video> bucketVideos, VideoListOption option) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putParcelableArrayList("videos", bucketVideos);
        bundle.putParcelable("option", option);
        return bundle;
    }

    public static ArrayList<Video> getVideoListFromBundle(Bundle bundle) {
        return bundle.getParcelableArrayList("videos");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_base);
        Bundle extras = getIntent().getExtras();
        mTitle = extras.getString("title");
        mVideoListOption = extras.getParcelable("option");
        if (mVideoListOption == null) {
            mVideoListOption = VideoListOption.createBookmarkOption();
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(mTitle != null ? mTitle : getString(R.string.bookmark_videos));

        // Added only on first creation; after recreation the fragment manager restores it under
        // TAG, so it is not added twice.
        if (savedInstanceState == null) {
            VideoBucketFragment fragment = new VideoBucketFragment();
            fragment.setArguments(VideoBucketFragment.createBundle(VideoBucketFragment.MODE_WITHOUT_TAB_NORMAL,
                    getVideoListFromBundle(extras), mVideoListOption));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_base_fragment, fragment, VideoBucketFragment.TAG).commit();
        }
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        // getBucketVideos supplies the bucket as it stands when closing; the result is RESULT_OK
        // even when the screen is left with Back.
        data.putExtras(createBundle(mTitle, getBucketVideos(), mVideoListOption));
        setResult(RESULT_OK, data);
        super.finish();
    }
}
