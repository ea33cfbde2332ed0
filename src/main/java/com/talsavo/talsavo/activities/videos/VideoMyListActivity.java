/*
 * Lists the videos of one user list and adds an edit action mode in which videos can be selected,
 * moved up or down as a group, or deleted. While the mode is active, the bucket methods inherited
 * from VideoBookmarkActivity are redirected to a local selection list. Reordering works on a list
 * built from the stored video ids when the mode starts. When the mode ends, the new order is sent
 * to the server only if something was shifted and the back key did not close the mode; otherwise
 * the list is reloaded unchanged.
 */
package com.talsavo.talsavo.activities.videos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.MyList;
import com.talsavo.talsavo.models.Video;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.List;

public class VideoMyListActivity extends VideoBookmarkActivity {

    /**
     * Selection used only inside the action mode; it is cleared when the mode ends and after a
     * successful delete.
     */
    private ArrayList<Video> mActionModeSelected;
    private ActionMode mActionMode;
    /**
     * Set by dispatchKeyEvent and read by onDestroyActionMode to discard pending reordering.
     */
    boolean mBackWasPressedInActionMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(mTitle);

        mActionModeSelected = new ArrayList<>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.my_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The edit item is hidden while the inherited bucket option is usable.
        menu.findItem(R.id.action_edit_my_list).setVisible(!mOptionBucketUsable);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.action_edit_my_list){
            // A second tap while the mode is already active is ignored.
            if(mActionMode!=null){
                return false;
            }
            mActionMode = startActionMode(mActionModeCallback);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean addImageToBucket(Video video) {
        // Outside the action mode the selection goes to the superclass bucket; inside it, to
        // mActionModeSelected.
        if (mActionMode == null) {
            return super.addImageToBucket(video);
        }
        return mActionModeSelected.add(video);
    }

    @Override
    public void removeImageFromBucket(Video video) {
        if (mActionMode == null) {
            super.removeImageFromBucket(video);
        }else {
            mActionModeSelected.remove(video);
        }
    }

    @Override
    public boolean isVideoInTheBucket(long videoId) {
        if (mActionMode == null) {
            return super.isVideoInTheBucket(videoId);
        }
        // A probe Video holding only the id is checked with contains, so the result depends on
        // Video.equals.
        Video video = new Video();
        video.id = videoId;
        return mActionModeSelected.contains(video);
    }

    /**
     * The ids are read from mActionModeSelected at call time, which is why
     * confirmDeleteVideosAlert calls this before mode.finish() clears the selection.
     */
    public void deleteVideos(){
        getDataManager().getMyListLoader().removeVideosFromMyList(
                mVideoListOption.myListId,
                Video.listToArray(mActionModeSelected),
                new DataLoader.Listener<MyList>() {
            @Override
            public void onDataLoaded(MyList myList) {
                refreshVideoList(null);
                mActionModeSelected.clear();
            }

            @Override
            public void onListDataLoaded(List<MyList> data) {

            }
        });
    }

    private void swap (ArrayList<Video> videoList, int a , int b){
        Video temp = videoList.get(a);
        videoList.set(a, videoList.get(b));
        videoList.set(b, temp);
    }

    /**
     * Each selected video moves one step unless its neighbour in that direction is also selected,
     * and scanning from the far end lets a block move together. For example, downward with
     * [A,B,C,D] and {B,C}: i=2 gives [A,B,D,C], i=1 gives [A,D,B,C], and i=0 leaves A. A selected
     * video already at the edge stays put, and lists of 0 or 1 items are unchanged.
     */
    public void shiftVideos(boolean isDownward, ArrayList<Video> videoList, ArrayList<Video> selected){
        int amount = videoList.size();
        if(isDownward){
            for (int i = amount-2; i >= 0; i--){
                if(selected.contains(videoList.get(i))&&!selected.contains(videoList.get(i+1)))
                    swap(videoList,i,i+1);
            }
        }else{
            for (int i = 1; i<amount; i++){
                if(selected.contains(videoList.get(i))&&!selected.contains(videoList.get(i-1)))
                    swap(videoList,i,i-1);
            }
        }
        refreshVideoList(videoList);
    }

    private void onActionModeDoneClick(ArrayList<Video> videoList){
        // The new order is written into the MyList's video ids and sent to the server as a whole.
        // Videos deleted in the same mode are already gone from the list and stay out of the order.
        MyList newMyList = getDataManager().getMyListLoader().getMyList(mVideoListOption.myListId);
        long[] order = Video.listToArray(videoList);
        newMyList.videos = Util.excludeArray(order, Util.excludeArray(order, newMyList.videos));
        getDataManager().getMyListLoader().updateMyList(newMyList, new DataLoader.Listener<MyList>() {
            @Override
            public void onDataLoaded(MyList myList) {
                refreshVideoList(null);
            }

            @Override
            public void onListDataLoaded(List<MyList> data) {

            }
        });
    }

    /**
     * _shiftVideoList is rebuilt from the stored list each time the mode starts, so moves from an
     * earlier discarded mode do not carry over.
     */
    private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

        private boolean _shifted = false;
        private ArrayList<Video> _shiftVideoList;
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.my_list_action_mode, menu);
            MyList myList = getDataManager().getMyListLoader().getMyList(mVideoListOption.myListId);
            _shiftVideoList = Video.videoIdsToVideoList(myList.videos);
            _shifted = false;
            // A back press that ended an earlier mode does not count for this one.
            mBackWasPressedInActionMode = false;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the action menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()){
                case R.id.action_downward_video:
                    shiftVideos(true,_shiftVideoList,mActionModeSelected);
                    _shifted = true;
                    return true;
                case R.id.action_upward_video:
                    shiftVideos(false,_shiftVideoList,mActionModeSelected);
                    _shifted = true;
                    return true;
                case R.id.action_delete_video:
                    // Delete with nothing selected does nothing.
                    if(mActionModeSelected.size()>0)
                        confirmDeleteVideosAlert(mode);
                    return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The mode reference is cleared first, so the bucket methods fall back to the
            // superclass during the refresh that follows.
            mActionMode = null;
            mActionModeSelected.clear();
            if(mBackWasPressedInActionMode||!_shifted){
                refreshVideoList(null);
            }else {
                onActionModeDoneClick(_shiftVideoList);
                _shiftVideoList = null;
            }
        }
    };

    @Override
    public void teamInfoChanged() {

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Recomputed on every key event: it is true only for the back key while a mode is active,
        // and any other key resets it.
        mBackWasPressedInActionMode = mActionMode!=null && event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        return super.dispatchKeyEvent(event);
    }

    /**
     * OK deletes the selection and then finishes the mode, which triggers onDestroyActionMode.
     */
    void confirmDeleteVideosAlert(final ActionMode mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.confirm_delete_the_my_list));
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteVideos();
                mode.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create();
        builder.show();
    }
}
