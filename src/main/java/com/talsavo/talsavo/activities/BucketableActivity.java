/*
 * Base activity that keeps a bucket of chosen videos in a VideoBucketFragment, found by tag, and
 * keeps the video list (a VideoBaseListFragment or a VideoTabFragment) and the options menu in
 * step with it. Selection callbacks from the list add or remove videos, with adds capped at
 * MAX_VIDEO_COUNT, and removals made inside the bucket flow back to the list through
 * videoRemovedByBucket. After each change the bucket's count goes to updateOptionMenu, which sets
 * mOptionBucketUsable and invalidates the menu. Menu actions send the bucket's video ids or save
 * them to a list, and results from started activities refill or refresh the bucket.
 */
package com.talsavo.talsavo.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.videos.VideoBookmarkActivity;
import com.talsavo.talsavo.fragments.videos.VideoBaseListFragment;
import com.talsavo.talsavo.fragments.videos.VideoBucketFragment;
import com.talsavo.talsavo.fragments.videos.VideoTabFragment;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.MyList;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.Video;

import java.util.ArrayList;
import java.util.List;

public class BucketableActivity extends BaseRxableActivity implements VideoBaseListFragment.OnVideoSelectedListener, VideoBucketFragment.OnVideoRemovedListener {
    /**
     * Checked only in addImageToBucket: with 6 videos an add goes through and makes 7, and with 7
     * the next add shows a toast and returns false.
     */
    static final int MAX_VIDEO_COUNT = 7;
    /**
     * True when the bucket holds at least one video; it is set before invalidateOptionsMenu so
     * that menu building sees the current value.
     */
    protected boolean mOptionBucketUsable = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        // The send case falls through into the SMS and email cases on purpose, with id rewritten
        // to the chosen channel.
        switch(id) {
        case R.id.action_send:
            // A result of 0 hands the item to the superclass, 1 picks SMS and any other value
            // picks email. For example, 2 sets id to action_send_via_email and carries on to the
            // team check below.
            int officeLevel = getSendOption();
            if (officeLevel == 0)
                return super.onOptionsItemSelected(item);
            id = officeLevel == 1 ? R.id.action_send_via_sms : R.id.action_send_via_email;	// let's continue
        case R.id.action_send_via_sms:
        case R.id.action_send_via_email:
            //check teams
            List<Team> teams = getTeams();
            long[] idlist = getBucketFragment().getVideoIdList();
            // With no teams the ids go to noTeamAlertDialog instead of starting the send activity.
            if (teams.size() > 0) {
                startVideoRxActivity(id, idlist);
            } else {
                noTeamAlertDialog(idlist);
            }
            return true;
        case R.id.action_add_my_list:
            final VideoBucketFragment bucket = getBucketFragment();
            addToMyListDialog("VideoBucket", bucket.getVideoIdList(), new DataLoader.Listener<MyList>() {
                @Override
                public void onDataLoaded(MyList dat) {
                    // After the list is saved the bucket is updated with null, as after request
                    // 1500, and the menu is recomputed from its new count.
                    bucket.updateBucket(null);
                    updateOptionMenu(bucket.getVideoCount());
                }
                @Override
                public void onListDataLoaded(List<MyList> dat) {
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            // Request 1000 returns a video list in its extras, read by the VideoBookmarkActivity
            // helper, which becomes the bucket contents.
            case 1000:
                if (resultCode == RESULT_OK) {
                    ArrayList<Video> videos = VideoBookmarkActivity.getVideoListFromBundle(data.getExtras());
                    VideoBucketFragment fragment = getBucketFragment();
                    fragment.updateBucket(videos);
                    updateOptionMenu(fragment.getVideoCount());
                }
            break;
            case 1100:
                if (resultCode == RESULT_OK) {
                    // Request 1100 returns one edited video under the key "video", which is
                    // written back as a bookmark with no callbacks.
                    Video newVideo = data.getExtras().getParcelable("video");
                    getDataManager().getVideoDataLoader().updateBookmark(newVideo, null, null);
                }
                break;
            case 1500:
                if (resultCode == RESULT_OK) {
                    VideoBucketFragment fragment = getBucketFragment();
                    fragment.updateBucket(null);
                    updateOptionMenu(fragment.getVideoCount());
                }
                break;
        }
        // The superclass is called for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void updateOptionMenu(int count){
        mOptionBucketUsable = count > 0;
        invalidateOptionsMenu();
    }

    protected VideoBucketFragment getBucketFragment() {
        // Returns null when no fragment has this tag; getBucketVideos uses it without a null
        // check, so it needs it attached.
        return (VideoBucketFragment) getSupportFragmentManager().findFragmentByTag(VideoBucketFragment.TAG);
    }

    public ArrayList<Video> getBucketVideos() {
        VideoBucketFragment fragment = getBucketFragment();
        return fragment.getVideos();
    }

    /**
     * This only refreshes the menu state from the bucket's current count; it does not change the
     * bucket contents.
     */
    public void toggleImageToBucket(final Video video) {
        VideoBucketFragment fragment = getBucketFragment();
        if (fragment != null) {
            updateOptionMenu(fragment.getVideoCount());
        }
    }

    protected void refreshVideoList(List<Video> videos) {
        FragmentManager fm = getSupportFragmentManager();
        // The list fragment is preferred. The tab fragment fallback has no null check, so one of
        // the two must be attached.
        VideoBaseListFragment fragment = (VideoBaseListFragment) fm.findFragmentByTag(VideoBaseListFragment.TAG);
        if (fragment != null) {
            fragment.refreshList(videos);
        } else {
            VideoTabFragment tabfragment = (VideoTabFragment) fm.findFragmentByTag(VideoTabFragment.TAG);
            tabfragment.refreshVideoList(videos);
        }
    }

    @Override
    public boolean addImageToBucket(final Video video) {
        VideoBucketFragment fragment = getBucketFragment();
        // A missing bucket fragment still counts as success: the tab fragment is told of the
        // change and true is returned.
        if (fragment == null || fragment.getVideoCount() < MAX_VIDEO_COUNT) {
            if (fragment != null) {
                fragment.addImageToBucket(video);
                updateOptionMenu(fragment.getVideoCount());
            }
            VideoTabFragment tabfragment = (VideoTabFragment) getSupportFragmentManager().findFragmentByTag(VideoTabFragment.TAG);
            if (tabfragment != null)
                tabfragment.videoSelectionChangedByOther(video);
            return true;
        } else {
            Toast.makeText(this, R.string.toast_too_many_videos, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    @Override
    public void removeImageFromBucket(final Video video) {
        VideoBucketFragment fragment = getBucketFragment();
        if (fragment != null) {
            fragment.removeImageFromBucket(video);
            updateOptionMenu(fragment.getVideoCount());
        }
        VideoTabFragment tabfragment = (VideoTabFragment) getSupportFragmentManager().findFragmentByTag(VideoTabFragment.TAG);
        if (tabfragment != null)
            tabfragment.videoSelectionChangedByOther(video);
    }

    @Override
    public boolean isVideoInTheBucket(final long id) {
        VideoBucketFragment fragment = getBucketFragment();
        if (fragment != null) {
            return fragment.isVideoInTheBucket(id);
        }
        // With no bucket fragment, no video counts as being in the bucket.
        return false;
    }

    @Override
    public void videoRemovedByBucket(Video video) {
        FragmentManager fm = getSupportFragmentManager();
        VideoBaseListFragment fragment = (VideoBaseListFragment) fm.findFragmentByTag(VideoBaseListFragment.TAG);
        if (fragment != null) {
            fragment.videoSelectionChanged(video);
        } else {
            VideoTabFragment tabfragment = (VideoTabFragment) fm.findFragmentByTag(VideoTabFragment.TAG);
            tabfragment.videoSelectionChanged(video);
        }
        VideoBucketFragment bfragment = getBucketFragment();
        if (bfragment != null) {
            updateOptionMenu(bfragment.getVideoCount());
        }
    }
}
