// Stand-in for ExoPlayer 2 (not served by any registry here): only the members the app calls.
package com.google.android.exoplayer2.drm;

import java.util.UUID;

/** The device's DRM: only Widevine is known; its licences come from the licence server. */
public final class FrameworkMediaDrm implements ExoMediaDrm<FrameworkMediaCrypto> {
    private FrameworkMediaDrm() {
    }

    public static FrameworkMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        if (!com.google.android.exoplayer2.C.WIDEVINE_UUID.equals(uuid)) {
            throw new UnsupportedDrmException("Unsupported DRM scheme: " + uuid);
        }
        return new FrameworkMediaDrm();
    }
}
