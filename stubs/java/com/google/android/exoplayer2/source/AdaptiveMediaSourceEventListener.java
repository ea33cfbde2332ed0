// Stand-in for ExoPlayer 2 (not served by any registry here): only the members the app calls.
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
