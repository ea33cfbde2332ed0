// Stand-in for ExoPlayer 2 (not served by any registry here): only the members the app calls.
package com.google.android.exoplayer2.drm;

import android.os.Handler;

import java.util.HashMap;
import java.util.UUID;

public class DefaultDrmSessionManager<T extends ExoMediaCrypto> implements DrmSession<T> {
    public static final int MODE_PLAYBACK = 0;

    public interface EventListener {
    }

    public DefaultDrmSessionManager(UUID uuid, ExoMediaDrm<T> mediaDrm, MediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters, Handler eventHandler, EventListener eventListener) {
    }

    public void setMode(int mode, byte[] offlineLicenseKeySetId) {
    }

    public void releaseSession(DrmSession<T> session) {
    }
}
