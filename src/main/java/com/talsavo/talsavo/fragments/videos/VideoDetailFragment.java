/*
 * Shows one video's category, title with play time, and description, and plays the video. If a
 * local file exists for the video's code, it plays through VideoViewEx with a MediaControllerEx.
 * Otherwise it plays through an embedded YouTube player fragment that cues the video's YouTube id.
 * For a local file, the DRM loader is updated with the path and video id before the view receives
 * the path, and the controller is anchored and shown only once the media is prepared. Landscape
 * orientation hides the action bar and system bars, and portrait brings the action bar back.
 */
package com.talsavo.talsavo.fragments.videos;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.talsavo.talsavo.CustomUtil;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.models.Category;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.widget.MediaControllerEx;
import com.talsavo.talsavo.widget.VideoViewEx;
import com.talsavo.libs.Util;

public class VideoDetailFragment extends BaseFragment implements YouTubePlayer.OnInitializedListener {

    private Video mVideo;
    VideoViewEx mVideoView;
    MediaControllerEx mController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing the player
        View rootView = inflater.inflate(R.layout.fragment_video_detail, container, false);

        BaseActivity activity = (BaseActivity)getActivity();

        // Reads the Video from the host activity's intent extras under "video"; the activity must
        // be a BaseActivity.
        Bundle bundle = activity.getIntent().getExtras();
        mVideo = bundle.getParcelable("video");

        TextView category = (TextView)rootView.findViewById(R.id.video_title);
        category.setText(Category.toString(activity, mVideo.getCategory()));

        // Set the video title
        TextView title = (TextView)rootView.findViewById(R.id.video_detail_title);
        String formattedTime = Util.formatSeconds(mVideo.playtime);
        // No separator is added between the title and the formatted time.
        title.setText(mVideo.title + formattedTime);

        TextView description = (TextView)rootView.findViewById(R.id.video_detail_description);
        description.setText(mVideo.description);

        boolean videoFileExist = CustomUtil.isVideoFileExist(mVideo.code);

        mVideoView = (VideoViewEx) rootView.findViewById(R.id.internal_video);

        if (videoFileExist) {
            String path = CustomUtil.getVideoFilePath(mVideo.code);

            // This runs before setVideoPath, so the DRM loader has this path and video id before
            // the view receives the file.
            getDataManager().getDrmLoader().updateDrm(path, mVideo.id);

            mVideoView.setVideoPath(path);
            // The controller is created here, but it is anchored and shown only in onPrepared,
            // once the media is ready.
            mController = new MediaControllerEx(activity);
            mVideoView.setMediaController(mController);
            mVideoView.requestFocus();
            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // This runs on every prepare, so the controller is anchored again each time
                    // the media is prepared.
                    mController.setAnchorView(mVideoView);
                    // The thumbnail loads asynchronously and becomes the view's background once
                    // ready, unless playback has started by then.
                    Glide.with(getContext()).load(mVideo.thumbnail).asBitmap().into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            BitmapDrawable bdrawable = new BitmapDrawable(getResources(),resource);
                            if (!mVideoView.isPlaying())
                                mVideoView.setBackgroundDrawable(bdrawable);
                        }
                    });
                    // Show the controller once the video is prepared
                    mController.show();
                }
            });
        }
        else{
            mVideoView.setVisibility(View.GONE);
            // Play the video from YouTube when there is no local file
            FragmentManager manager =  getFragmentManager();
            // The YouTube fragment is committed and then initialized; the outcome comes back to
            // onInitializationSuccess or onInitializationFailure below.
            YouTubePlayerSupportFragment fragment = YouTubePlayerSupportFragment.newInstance();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.youtube_fragment, fragment);
            transaction.commit();
            fragment.initialize("YOUR_YOUTUBE_API_KEY", this);
        }

        // Update the listener for the creator_info layout
        View viewCreatorInfo = rootView.findViewById(R.id.video_creator_info);

        // With no author URL the creator block is hidden; otherwise a tap opens the URL through
        // ACTION_VIEW.
        if (TextUtils.isEmpty(mVideo.author_url)) {
            viewCreatorInfo.setVisibility(View.GONE);
        } else {
            viewCreatorInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mVideo.author_url));
                    startActivity(browserIntent);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                         YouTubePlayer player, boolean wasRestored) {
        // Cueing is skipped when the player has restored its own state. cueVideo loads the video
        // without starting it.
        if (!wasRestored) {
            player.cueVideo(mVideo.youtube);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        // Recoverable errors show nothing here. Any other error shows its text filled into
        // R.string.error_youtube_player.
        if (!errorReason.isUserRecoverableError()) {
            String errorMessage = Util.format(getString(R.string.error_youtube_player), errorReason.toString());
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /* Listen for the screen configuration change and hide the action bar if it's landscape mode */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onConfigurationChanged(Configuration newConfig) {

        // This runs only when the activity handles orientation changes itself. flags stays 0 for
        // portrait and any other orientation, which clears the full-screen and hide-navigation
        // flags set for landscape. Unlike the ExoPlayer screen, the player view is not switched to
        // full screen here.
        int flags = 0;
        View rootView = getActivity().getWindow().getDecorView();
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            ((BaseActivity)getActivity()).getSupportActionBar().hide();

            flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            ((BaseActivity)getActivity()).getSupportActionBar().show();

        }
        rootView.setSystemUiVisibility(flags);
        super.onConfigurationChanged(newConfig);
    }

}
