// Stand-in for ExoPlayer 2 (not served by any registry here): only the members the app calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;

/** Holds what it is given to play; no video is decoded here. */
public class SimpleExoPlayer {
    private MediaSource mediaSource;

    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
    }

    public void release() {
        mediaSource = null;
    }
}
