/*
 * Shows the videos picked so far as a row of thumbnail tiles. On first creation it also places
 * into R.id.video_fragment a child list fragment chosen by the bucket mode. mVideoBucket maps each
 * video id to its tile, and mVideoList keeps the videos in the order they were added; every add
 * and remove updates both of them and the tile row together. Tapping a tile removes it and then
 * reports the removal to the host activity through OnVideoRemovedListener. The bucket fields are
 * created in onCreateView, so the public accessors work only once the view exists.
 */
package com.talsavo.talsavo.fragments.videos;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoListOption;

import java.util.ArrayList;

public class VideoBucketFragment extends BaseFragment {

    public static final String TAG = "videos_bucket";

    /**
     * The mode is stored under "bucket_mode". onCreateView handles any value other than 0 and 1
     * the same way as MODE_WITHOUT_TAB_NORMAL.
     */
    public static final int MODE_WITH_TAB         = 0; // Contains the tab
    public static final int MODE_WITHOUT_TAB_EXPANDABLE   = 1; // Expandable list without tab
    public static final int MODE_WITHOUT_TAB_NORMAL   = 2; // Plain list without tab

    private int mBucketMode = MODE_WITH_TAB;

    private LinearLayout mBucketLayout;
    /**
     * Keyed by video id, so an id maps to at most one tile. A lookup here decides whether a video
     * is in the bucket.
     */
    private LongSparseArray<LinearLayout> mVideoBucket;
    // List that contain all the added images
    private ArrayList<Video> mVideoList;
    /**
     * Videos from the arguments, read once in onCreateView to fill the bucket.
     */
    private ArrayList<Video> mInitialBucketVideos;

    /**
     * Implemented by the host activity, which onAttach requires. It is called after a tap has
     * already removed the video from the bucket.
     */
    public interface OnVideoRemovedListener {
        public void videoRemovedByBucket(Video selectedVideo);
    }

    private int mBucketLayoutWidth = 0;
    private int mBucketLayoutHeight = 0;
    private int mBucketImageWidth = 0;
    private int mBucketImageHeight = 0;

    OnVideoRemovedListener mCallback;

    VideoListOption mVideoListOption;

    /**
     * The keys "bucket_mode", "videos" and "option" must match updateDataFromBundle. The option is
     * passed unchanged to the child list fragment.
     */
    public static Bundle createBundle(int mode, ArrayList<Video> initialBucketVideos,
                                      VideoListOption option) {
        Bundle bundle = new Bundle();
        bundle.putInt("bucket_mode", mode);
        bundle.putParcelableArrayList("videos", initialBucketVideos);
        bundle.putParcelable("option", option);
        return bundle;
    }

    private void updateDataFromBundle(Bundle bundle) {
        // A missing mode falls back to MODE_WITH_TAB. Missing videos leave mInitialBucketVideos
        // null, which updateBucket treats as an empty bucket.
        mBucketMode = bundle.getInt("bucket_mode", VideoBucketFragment.MODE_WITH_TAB);
        mInitialBucketVideos = bundle.getParcelableArrayList("videos");
        mVideoListOption = bundle.getParcelable("option");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnVideoRemovedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnVideoRemovedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the bucket layout
        View rootView = inflater.inflate(R.layout.fragment_video_bucket, container, false);

        mBucketLayout = (LinearLayout) rootView.findViewById(R.id.bucket);
        mVideoBucket = new LongSparseArray<LinearLayout>();
        mVideoList = new ArrayList<Video>();

        // Read the bucket sizes from the dimension resources
        mBucketLayoutWidth = (int) getResources().getDimension(R.dimen.bucket_layout_size_width);
        // getDimension returns pixels as a float and the cast truncates them, e.g. 120.75 becomes
        // 120. These sizes set every tile and thumbnail built later in addToBucket.
        mBucketLayoutHeight = (int) getResources().getDimension(R.dimen.bucket_layout_size_height);
        mBucketImageWidth = (int) getResources().getDimension(R.dimen.bucket_image_size_width);
        mBucketImageHeight = (int) getResources().getDimension(R.dimen.bucket_image_size_height);

        Bundle args = getArguments();
        if (args != null) {
            updateDataFromBundle(args);
            updateBucket(mInitialBucketVideos);
            // The arguments then hold the live bucket, so a new view or a restored fragment
            // shows the videos as the user left them.
            args.putParcelableArrayList("videos", mVideoList);
        }

        // This runs only on first creation. After a restore, the fragment manager brings back the
        // child it already holds, and adding one again would stack a second child. If there were
        // no arguments, mVideoListOption is null and the child receives a null option.
        if (savedInstanceState == null) {
            Fragment fragment;
            String tag;
            Bundle videoListBundle = VideoBaseListFragment.createBundle(mVideoListOption);

            // Tab mode uses the tab fragment's own tag. Both plain modes share
            // VideoBaseListFragment.TAG, so a lookup by that tag finds the list in either mode.
            if (mBucketMode == MODE_WITH_TAB) {
                fragment = new VideoTabFragment();
                tag = VideoTabFragment.TAG;
            } else if (mBucketMode == MODE_WITHOUT_TAB_EXPANDABLE) {
                fragment = new VideoExpandableListFragment();
                tag = VideoBaseListFragment.TAG;
            } else {
                fragment = new VideoListFragment();
                tag = VideoBaseListFragment.TAG;
            }
            fragment.setArguments(videoListBundle);

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.video_fragment, fragment, tag);
            transaction.commit();
        }

        return rootView;
    }

    /**
     * mVideoList is created in onCreateView, so these accessors throw a NullPointerException if
     * called before the view exists.
     */
    public int getVideoCount() {
        return mVideoList.size();
    }

    public long[] getVideoIdList() {
        return Video.listToArray(mVideoList);
    }

    /**
     * Returns the live list itself. A caller that changes it puts the list out of step with the
     * tiles and the id map.
     */
    public ArrayList<Video> getVideos() {
        return mVideoList;
    }

    /**
     * Rebuilds the bucket from scratch: every tile is removed from the layout and both collections
     * are emptied, then the given videos are added one by one. Duplicate ids are dropped by
     * addImageToBucket, e.g. ids 7, 9, 7 give two tiles, 7 then 9.
     */
    public void updateBucket(ArrayList<Video> preselectedVideos) {
        for (int i = 0; i < mVideoBucket.size(); ++i) {
            LinearLayout tile = mVideoBucket.valueAt(i);
            // Remove the layout from the bucket view first
            mBucketLayout.removeView(tile);
        }
        mVideoBucket.clear();
        mVideoList.clear();

        if (preselectedVideos != null) {
            // Init current bucket image list
            for (Video video : preselectedVideos) {
                addImageToBucket(video);
            }
        }
    }

    /**
     * Adding a video whose id is already present does nothing, which keeps one tile per id.
     */
    public void addImageToBucket(Video image) {
        LinearLayout tile = mVideoBucket.get(image.id);
        if (tile == null) {
            addToBucket(image);
        }
    }

    /**
     * Does nothing when the id is absent, so a second removal of the same video has no effect.
     */
    public void removeImageFromBucket(Video image) {
        LinearLayout tile = mVideoBucket.get(image.id);
        if (tile != null) {
            removeFromBucket(tile, image);
        }
    }

    /**
     * Builds one tile: an outer LinearLayout of the bucket layout size holding a FrameLayout. The
     * FrameLayout stacks the thumbnail, a cancel icon in the top end corner and a one-line title
     * at the bottom.
     */
    private void addToBucket(Video image) {
        Context context = getActivity().getApplicationContext();

        float dpRatio = context.getResources().getDisplayMetrics().density;

        // Create LinearLayout to contain a single image with text and button
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(mBucketLayoutWidth, mBucketLayoutHeight));
        linearLayout.setGravity(Gravity.CENTER);

        // 5 dp in pixels, e.g. density 2.0 gives 10 px. The bottom padding is set to 0.
        int padding = (int) (5*dpRatio);
        linearLayout.setPadding(padding, padding, padding, 0);

        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Create the image view based on the thumbnail resource url
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(mBucketImageWidth, mBucketImageHeight));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frameLayout.addView(imageView);
        Glide.with(context).load(image.thumbnail).into(imageView);

        // Create the cancel icon in the top end corner
        ImageView imageViewIcon = new ImageView(context);
        // The icon is an eighth of the thumbnail width and a quarter of its height, using integer
        // division. For example, a 160 x 90 px thumbnail gives a 20 x 22 px icon.
        FrameLayout.LayoutParams imageViewIconParams = new FrameLayout.LayoutParams(new ViewGroup.LayoutParams(mBucketImageWidth/8, mBucketImageHeight/4));
        imageViewIconParams.gravity = Gravity.TOP | Gravity.END;
        imageViewIcon.setLayoutParams(imageViewIconParams);
        frameLayout.addView(imageViewIcon);
        imageViewIcon.setImageResource(R.drawable.ic_action_cancel);
        imageViewIcon.setBackgroundColor(Color.parseColor("#fff3f3f3"));

        // Create Text view with image title
        TextView textView = new TextView(context);
        FrameLayout.LayoutParams textViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        textView.setLayoutParams(textViewParams);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        textView.setTextColor(Color.parseColor("#ff565757"));
        frameLayout.addView(textView);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(image.title);

        // The Video is stored on the view tag so the click code knows which video the tile shows.
        // The listener is on the whole frame, so a tap anywhere on the tile removes it, not only a
        // tap on the cancel icon.
        frameLayout.setTag(image);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bucket is updated before the callback runs, so the listener already gets
                // false from isVideoInTheBucket for this video.
                Video selectedVideo = (Video)v.getTag();
                // Remove image from the bucket hold by current fragment
                removeImageFromBucket(selectedVideo);
                // Notify the listener about the removed video
                mCallback.videoRemovedByBucket(selectedVideo);
            }
        });

        linearLayout.addView(frameLayout);

        // The id map, the list and the layout are updated together, so the list order matches the
        // tile order in the row.
        mVideoBucket.put(image.id, linearLayout);
        mVideoList.add(image);
        mBucketLayout.addView(linearLayout);
    }

    /**
     * tile is the outer LinearLayout stored in mVideoBucket.
     */
    private void removeFromBucket(LinearLayout tile, Video image) {
        // The tile is removed by reference and the map entry by id. mVideoList.remove finds its
        // entry through Video.equals.
        mBucketLayout.removeView(tile);
        mVideoBucket.remove(image.id);
        mVideoList.remove(image);
    }

    /**
     * True exactly when a tile exists for the id.
     */
    public boolean isVideoInTheBucket(long id) {
        return (mVideoBucket.get(id) != null);
    }

}
