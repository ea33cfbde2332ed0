// Host setting for Robolectric: the device's classic DRM framework, the default for every test
// (named in robolectric.properties). A file has no rights until a licence server grants them, and
// acquireRights sends the request to its WVDRMServerKey URL. The licence stand-in always refuses,
// and a refusal reaches the client's OnErrorListener as TYPE_RIGHTS_NOT_INSTALLED.
package standin;

import android.drm.DrmErrorEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

@Implements(DrmManagerClient.class)
public class DrmFramework {
    @RealObject
    private DrmManagerClient client;

    @Implementation
    protected int checkRightsStatus(String path, int action) {
        return DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
    }

    @Implementation
    protected int acquireRights(DrmInfoRequest request) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            int answer = askLicenceServer(request);
            if (answer == HttpURLConnection.HTTP_OK)
                return;
            main.post(() -> {
                DrmManagerClient.OnErrorListener listener = ReflectionHelpers.getField(client, "mOnErrorListener");
                int uniqueId = ReflectionHelpers.getField(client, "mUniqueId");
                if (listener != null)
                    listener.onError(client, new DrmErrorEvent(uniqueId, DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED,
                            "Licence refused: " + answer));
            });
        }).start();
        return DrmManagerClient.ERROR_NONE;
    }

    /** Posts the request's keys as a form and returns the server's status, or -1 when unreachable. */
    private static int askLicenceServer(DrmInfoRequest request) {
        StringBuilder form = new StringBuilder();
        for (Iterator<String> keys = request.keyIterator(); keys.hasNext(); ) {
            String key = keys.next();
            form.append(form.length() > 0 ? "&" : "").append(key).append('=')
                    .append(URLEncoder.encode(String.valueOf(request.get(key)), StandardCharsets.UTF_8));
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL((String) request.get("WVDRMServerKey")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }
}
