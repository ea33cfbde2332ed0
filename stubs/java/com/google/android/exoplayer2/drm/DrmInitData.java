// Stand-in for ExoPlayer 2 (not served by any registry here): only the members the app calls.
package com.google.android.exoplayer2.drm;

public final class DrmInitData {
    public final byte[] data;

    public DrmInitData(byte[] data) {
        this.data = data;
    }
}
