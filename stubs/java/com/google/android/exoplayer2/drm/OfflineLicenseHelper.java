// Stand-in for ExoPlayer 2 (not served by any registry here): only the members the app calls.
package com.google.android.exoplayer2.drm;

import android.util.Pair;

import java.util.HashMap;

/** Fetches offline licences from the licence server through the callback. */
public final class OfflineLicenseHelper<T extends ExoMediaCrypto> {
    private final MediaDrmCallback callback;

    private OfflineLicenseHelper(MediaDrmCallback callback) {
        this.callback = callback;
    }

    public static OfflineLicenseHelper<FrameworkMediaCrypto> newWidevineInstance(MediaDrmCallback callback,
            HashMap<String, String> optionalKeyRequestParameters) throws UnsupportedDrmException {
        FrameworkMediaDrm.newInstance(com.google.android.exoplayer2.C.WIDEVINE_UUID);
        return new OfflineLicenseHelper<>(callback);
    }

    public byte[] downloadLicense(DrmInitData drmInitData) throws java.io.IOException, InterruptedException, DrmSession.DrmSessionException {
        try {
            return callback.executeKeyRequest(com.google.android.exoplayer2.C.WIDEVINE_UUID, drmInitData.data);
        } catch (Exception e) {
            throw new DrmSession.DrmSessionException(e);
        }
    }

    /**
     * Does nothing here; ExoPlayer asks the licence server to release it.
     */
    public void releaseLicense(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
    }

    /**
     * Always throws here; ExoPlayer returns the remaining licence and playback seconds.
     */
    public Pair<Long, Long> getLicenseDurationRemainingSec(byte[] offlineLicenseKeySetId) throws DrmSession.DrmSessionException {
        throw new DrmSession.DrmSessionException(new IllegalStateException("No DRM device"));
    }

    public void release() {
    }
}
