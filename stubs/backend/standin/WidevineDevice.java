// Host setting for Robolectric: a device whose media framework supports the Widevine scheme, for
// the tests that take the app's modular DRM path (a test names it in its @Config).
package standin;

import android.media.MediaCrypto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.google.android.exoplayer2.C;

import java.util.UUID;

@Implements(MediaCrypto.class)
public class WidevineDevice {
    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        return C.WIDEVINE_UUID.equals(uuid);
    }
}
