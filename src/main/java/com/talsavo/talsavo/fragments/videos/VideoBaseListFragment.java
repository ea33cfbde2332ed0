/*
 * Base for the video list fragments: it holds the list options passed in its arguments, asks the
 * host activity through OnVideoSelectedListener which videos are in the bucket, and opens the
 * detail screen for playback. The host activity must implement that interface, because onAttach
 * casts it and getRowBackgroundColor depends on it.
 */
package com.talsavo.talsavo.fragments.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talsavo.talsavo.CustomUtil;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.videos.VideoDetailActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.models.Advertisement;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoListOption;

import java.util.List;

public class VideoBaseListFragment extends BaseFragment {

    public static final String TAG = "video_list";
    public static final String TAG_TOPIC = TAG + "_topic";
    public static final String TAG_FEATURED = TAG + "_featured";

    /**
     * Implemented by the host activity; the list asks it whether a video id is in the bucket and
     * tells it to add or remove a video.
     */
    public interface OnVideoSelectedListener {
        public boolean addImageToBucket(Video selectedVideo);
        public void removeImageFromBucket(Video selectedVideo);
        public boolean isVideoInTheBucket(long id);
    }

    OnVideoSelectedListener mCallback;

    protected VideoListOption mVideoListOption;

    /**
     * The "option" key must match the one read back in updateDataFromBundle.
     */
    public static Bundle createBundle(VideoListOption option) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("option", option);
        return bundle;
    }

    protected void updateDataFromBundle(Bundle bundle) {
        mVideoListOption = bundle.getParcelable("option");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnVideoSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnVideoSelectedListener");
        }
    }

    /**
     * Uses mCallback, so this works only after onAttach. A video in the bucket gets the selected
     * row color; any other gets the color from settings.
     */
    protected int getRowBackgroundColor(long id) {
        boolean imageInBucket = mCallback.isVideoInTheBucket(id);
        if (imageInBucket) {
            return getResources().getColor(R.color.row_selected);
        } else {
            // Change the color based on setting
            return CustomUtil.getBackgroundColor(getActivity());
        }
    }

    protected void onPlayClicked(Video video) {
        // Start the detail activity for video playback, passing the download ad
        Bundle bundle = VideoDetailActivity.createBundle(video,
                getDataManager().getAdvertisementLoader().getAdvertisementByLocation(Advertisement.DNLD_VIDEO));
        Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
        intent.putExtras(bundle);
        // The activity, not this fragment, starts the detail screen, so the result for request
        // code 1100 arrives in the activity's onActivityResult.
        getActivity().startActivityForResult(intent, 1100);
    }

    /**
     * The body is empty here, so calling it on this class changes nothing.
     */
    public void refreshList(List<Video> videoList) {

    }

    public void videoSelectionChanged(Video video) {

    }

}
