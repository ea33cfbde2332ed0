package com.talsavo.talsavo;

import android.content.Context;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * The listener that the player's DRM session and media sources are handed.
 */
public class EventLogger implements DefaultDrmSessionManager.EventListener,
        AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener {

    public EventLogger(Context context, DefaultTrackSelector trackSelector) {
    }
}
