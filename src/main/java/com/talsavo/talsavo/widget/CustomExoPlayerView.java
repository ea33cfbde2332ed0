package com.talsavo.talsavo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talsavo.talsavo.R;

/**
 * The player's surface with a full-screen button; the button asks the PlayHelperAdapter to enter
 * or leave full screen, and setFullScreen shows which of the two it will do next.
 */
public class CustomExoPlayerView extends FrameLayout {
    private final ImageButton mFullScreenButton;
    private PlayHelperAdapter mRootView;
    private boolean mFullScreen = false;

    public CustomExoPlayerView(Context context) {
        this(context, null);
    }

    public CustomExoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFullScreenButton = new ImageButton(context);
        mFullScreenButton.setImageResource(R.drawable.ic_action_full_screen);
        mFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRootView != null) {
                    mRootView.setFullScreen(!mFullScreen);
                }
            }
        });
        addView(mFullScreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.END));
    }

    /** The view keeps no reference: nothing here reads the player. */
    public void setPlayer(SimpleExoPlayer player) {
    }


    public void setRootView(PlayHelperAdapter rootView) {
        mRootView = rootView;
    }

    public void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
        mFullScreenButton.setImageResource(fullScreen
                ? R.drawable.ic_action_return_from_full_screen : R.drawable.ic_action_full_screen);
    }
}
