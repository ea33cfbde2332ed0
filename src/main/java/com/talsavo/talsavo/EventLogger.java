package com.talsavo.talsavo;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;

/**
 * Logs the player's DRM and loading events.
 */
public class EventLogger implements DefaultDrmSessionManager.EventListener,
        AdaptiveMediaSourceEventListener, ExtractorMediaSource.EventListener {
    private static final String TAG = "EventLogger";

    public EventLogger(Context context, DefaultTrackSelector trackSelector) {
    }

    @Override
    public void onDrmKeysLoaded() {
        Log.d(TAG, "drmKeysLoaded");
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        Log.e(TAG, "drmSessionManagerError", e);
    }

    @Override
    public void onLoadError(IOException error, boolean wasCanceled) {
        Log.e(TAG, "loadError", error);
    }

    @Override
    public void onLoadError(IOException error) {
        Log.e(TAG, "loadError", error);
    }
}
