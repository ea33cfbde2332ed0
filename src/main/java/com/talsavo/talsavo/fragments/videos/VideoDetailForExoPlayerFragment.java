/*
 * Shows one video's category, title with play time, and description, and plays the video. When a
 * modular file for the video's code exists on the device, it builds an ExoPlayer with a DRM
 * session manager from ModularDrmLoader and prepares the file without starting it. Otherwise it
 * hides the player view and embeds a YouTube player fragment that cues the video's YouTube id. The
 * fragment implements PlayHelperAdapter and hands itself to the player view. setFullScreen locks
 * the orientation, the resulting configuration change toggles the action bar, the system bars and
 * the view's full-screen state, and onDestroy releases the player and any DRM session.
 */
package com.talsavo.talsavo.fragments.videos;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.talsavo.talsavo.CustomUtil;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.loaders.ModularDrmLoader;
import com.talsavo.talsavo.models.Category;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.widget.CustomExoPlayerView;
import com.talsavo.talsavo.widget.PlayHelperAdapter;
import com.talsavo.libs.Util;

public class VideoDetailForExoPlayerFragment extends BaseFragment implements
        YouTubePlayer.OnInitializedListener, PlayHelperAdapter {

    private Video mVideo;
    private SimpleExoPlayer player;
    private CustomExoPlayerView simpleExoPlayerView;
    private DefaultTrackSelector trackSelector;
    private TrackSelection.Factory videoTrackSelectionFactory ;
    public String TAG = "ExoPlayerFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing the player
        View rootView = inflater.inflate(R.layout.fragment_video_detail_exo_player, container, false);

        BaseActivity activity = (BaseActivity)getActivity();

        // The video comes from the host activity's intent extras, not from fragment arguments.
        // When the screen is opened from VideoBaseListFragment.onPlayClicked, those extras are the
        // bundle from VideoDetailActivity.createBundle. The activity must be a BaseActivity, and
        // the extras must hold a Video under "video".
        Bundle bundle = activity.getIntent().getExtras();
        mVideo = bundle.getParcelable("video");

        TextView category = (TextView)rootView.findViewById(R.id.video_title);
        category.setText(Category.toString(activity, mVideo.getCategory()));

        // Set the video title
        TextView title = (TextView)rootView.findViewById(R.id.video_detail_title);
        String formattedTime = Util.formatSeconds(mVideo.playtime);
        // The formatted play time is appended directly after the title; no separator is added
        // here.
        title.setText(mVideo.title + formattedTime);

        TextView description = (TextView)rootView.findViewById(R.id.video_detail_description);
        description.setText(mVideo.description);

        boolean videoFileExist = CustomUtil.isModularVideoFileExist(mVideo.code);

        simpleExoPlayerView = (CustomExoPlayerView) rootView.findViewById(R.id.player_view);

        // One track selector is built before the branch, and that same instance goes to both the
        // DRM loader and the player.
        videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(new DefaultBandwidthMeter());
        trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        ModularDrmLoader modularDrmLoader = getDataManager().getModularDrmLoader();

        if (videoFileExist) {

            Uri mp4VideoUri = Uri.parse(CustomUtil.getModularVideoFilePath(mVideo.code));
            // The online flag passed to setInit is true when either the network check or the Wi-Fi
            // check reports a connection.
            DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager = modularDrmLoader.setInit(mVideo, trackSelector, Util.isNetworkOnline(getContext()) || Util.isWifiOnline(getContext()));
            @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode =
                    useExtensionRenderers()
                            ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                            : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF;


            player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(getContext()
                    , drmSessionManager
                    , extensionRendererMode)
                    , trackSelector);

            // The player gets the loader's media source for the local file but stays paused, so
            // playback waits for the user to press play.
            player.prepare(modularDrmLoader.getMediaSource(mp4VideoUri));
            player.setPlayWhenReady(false);
            simpleExoPlayerView.setPlayer(player);
            // Hands the view this fragment, which implements PlayHelperAdapter and so provides
            // setFullScreen.
            simpleExoPlayerView.setRootView(this);

        }
        else{
            simpleExoPlayerView.setVisibility(View.GONE);
            // Play the video from YouTube when there is no local file
            FragmentManager manager =  getFragmentManager();
            // The YouTube fragment is committed and then initialized, and the result comes back to
            // onInitializationSuccess or onInitializationFailure on this fragment. In this branch
            // player stays null, which onDestroy checks.
            YouTubePlayerSupportFragment fragment = YouTubePlayerSupportFragment.newInstance();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.youtube_fragment, fragment);
            transaction.commit();
            fragment.initialize("YOUR_YOUTUBE_API_KEY", this);
        }

        // Update the listener for the creator_info layout
        View viewCreatorInfo = rootView.findViewById(R.id.video_creator_info);

        // With no author URL the creator block is hidden. Otherwise, a tap opens the URL in
        // whichever app handles ACTION_VIEW for it.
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
        // When the player has restored its own state it already holds the video, so cueing is
        // skipped. cueVideo loads the video without starting playback.
        if (!wasRestored) {
            player.cueVideo(mVideo.youtube);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult errorReason) {
        // Only errors the user cannot recover from show a toast; recoverable errors produce no
        // message here.
        if (!errorReason.isUserRecoverableError()) {
            String errorMessage = Util.format(getString(R.string.error_youtube_player), errorReason.toString());
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /* Listen for the screen configuration change and hide the action bar if it's landscape mode */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onConfigurationChanged(Configuration newConfig) {
        // This runs only when the activity handles orientation changes itself instead of being
        // recreated. flags stays 0 for portrait and any other orientation, which clears the
        // full-screen and hide-navigation flags set for landscape.
        int flags = 0;
        View rootView = getActivity().getWindow().getDecorView();
        if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            ((BaseActivity)getActivity()).getSupportActionBar().hide();

            flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            simpleExoPlayerView.setFullScreen(true);
        }
        else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
            ((BaseActivity)getActivity()).getSupportActionBar().show();

            simpleExoPlayerView.setFullScreen(false);
        }
        rootView.setSystemUiVisibility(flags);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void setFullScreen(boolean isEnter) {

        // Locks the activity to landscape or portrait. The configuration change that follows runs
        // onConfigurationChanged, which sets the player view's full-screen state. The lock remains
        // after leaving full screen, so the screen stays in portrait rather than following the
        // device.
        if (isEnter) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()...");

        // player is null when the YouTube branch ran, hence this check.
        if (player != null) {
            player.release();
        }

        // The DRM session is released only when the loader reports that it was initialized.
        if (getDataManager().getModularDrmLoader().isInit()){
            getDataManager().getModularDrmLoader().releaseDrmSesson();
        }
    }

    private boolean useExtensionRenderers() {
        // The build has no flavor, so extension renderers stay off
        return "".equals("withExtensions");
    }


}
