/*
 * Robolectric tests of the modular download path on a device whose media framework reports
 * Widevine: a download whose licence request is refused, playback of a set of files already on
 * disk, and the start-up removal of an incomplete set. Every check works on the files that part()
 * derives from a video code. Each test compares those files against the backend request log,
 * toasts or the player's media source, so the order is always: act in the UI, wait for the log or
 * the file system, then assert.
 */
package com.talsavo.talsavo;

import android.Manifest;
import android.content.pm.PackageManager;

import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.provision.ProvisionActivity;
import com.talsavo.talsavo.activities.videos.VideoDetailActivity;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.talsavo.talsavo.fragments.videos.VideoDetailForExoPlayerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import standin.WidevineDevice;

import static com.talsavo.talsavo.AppTestSupport.*;
import static com.talsavo.talsavo.TeamTestSupport.ok;
import static com.talsavo.talsavo.VideosTest.openDetail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The modular (DASH) DRM path, on a device whose media framework has Widevine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidevineDevice.class)
public class ModularDownloadTest {
    /**
     * Replaces each ".mpd" in the manifest path the app builds for the code with the given
     * extension, so ".m4v" or ".m4a" names a media part with the same base name and ".mpd" gives
     * the manifest path itself.
     */
    static File part(String code, String extension) {
        return new File(CustomUtil.getModularVideoFilePath(code).replace(".mpd", extension));
    }

    @Test
    public void theFilesAreFetchedAndRemovedAgainWhenTheLicenceIsRefused() throws Exception {
        MainActivity main = signedInMain("Dr Dash");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        VideoDetailActivity detail = openDetail(main, "Back pain exercises");
        shadowOf(detail).clickMenuItem(R.id.action_download);
        ok();
        ok();
        // The download is asynchronous, so the test first waits until the licence request has come
        // back with status 400 and only then waits for the clean-up.
        waitFor("the licence refusal", () -> backendLog().contains("POST /api/v1/mdrm/videos -> 400"));
        waitFor("the files removed", () -> !part("d0000009en", ".mpd").exists());
        assertEquals(detail.getString(R.string.pop_download_canceled), ShadowToast.getTextOfLatestToast());
        // The audio part was fetched with status 200 before the refusal, so the missing files
        // below show they were removed, not that they were never downloaded.
        assertTrue(backendLog().contains("GET /api/v1/media/d0000009en.m4a -> 200"));
        assertFalse(part("d0000009en", ".m4v").exists());
    }

    @Test
    public void aDownloadedVideoPlaysInTheExoPlayerWithItsLocalManifest() throws Exception {
        MainActivity main = signedInMain("Dr Play");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CustomUtil.makeSaveDirectory();
        for (String extension : new String[]{".mpd", ".m4v", ".m4a"})
            assertTrue(part("f0000011en", extension).createNewFile() || part("f0000011en", extension).exists());
        VideoDetailActivity detail = openDetail(main, "Healthy sleep");
        // The detail screen picks its fragment by what is on disk; with all three parts present it
        // has to be the ExoPlayer fragment.
        Object fragment = detail.getSupportFragmentManager().findFragmentById(R.id.container_base_fragment);
        assertEquals(VideoDetailForExoPlayerFragment.class, fragment.getClass());
        SimpleExoPlayer player = field(fragment, "player");
        // The player's private media source is read by reflection; its uri equal to the local
        // manifest path shows playback reads the downloaded files.
        assertEquals(CustomUtil.getModularVideoFilePath("f0000011en"), field(field(player, "mediaSource"), "uri").toString());
    }

    @Test
    public void theStartRemovesIncompleteSetsOfFiles() throws Exception {
        signUp(startProvision(), "Dr Clean", null, null);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        CustomUtil.makeSaveDirectory();
        // Only the manifest and video parts are created, with no ".m4a", so this set counts as
        // incomplete.
        assertTrue(part("a0000002en", ".mpd").createNewFile());
        assertTrue(part("a0000002en", ".m4v").createNewFile());
        restartApp();
        // Building the provision screen after restartApp() runs the start-up, which has to delete
        // both files of the incomplete set.
        Robolectric.buildActivity(ProvisionActivity.class).setup();
        assertFalse(part("a0000002en", ".mpd").exists());
        assertFalse(part("a0000002en", ".m4v").exists());
    }
}
