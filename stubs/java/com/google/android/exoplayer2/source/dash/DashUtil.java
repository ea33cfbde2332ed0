// Stand-in for ExoPlayer 2 (not served by any registry here): only the members the app calls.
package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a DASH manifest: one Period per period element, and its Widevine pssh as init data. */
public final class DashUtil {
    private static final Pattern PERIOD = Pattern.compile("<Period[^>]*?(?:id=\"([^\"]*)\")?[^>]*>([\\s\\S]*?)</Period>");
    private static final Pattern PSSH = Pattern.compile("<cenc:pssh>([^<]*)</cenc:pssh>");

    public static DashManifest loadManifest(DataSource dataSource, String manifestUriString) throws IOException {
        // Ignores dataSource and fetches the manifest URL directly, unlike ExoPlayer, which reads
        // through that source.
        String text = read(manifestUriString);
        List<Period> periods = new ArrayList<>();
        Matcher m = PERIOD.matcher(text);
        while (m.find()) {
            periods.add(new PsshPeriod(m.group(1), m.group(2)));
        }
        return new DashManifest(periods);
    }

    public static DrmInitData loadDrmInitData(DataSource dataSource, Period period) throws IOException, InterruptedException {
        if (!(period instanceof PsshPeriod)) return null;
        Matcher m = PSSH.matcher(((PsshPeriod) period).body);
        // Takes only the first cenc:pssh, Base64-decoded; ExoPlayer extracts init data from the
        // initialization segment.
        return m.find() ? new DrmInitData(android.util.Base64.decode(m.group(1).trim(), android.util.Base64.DEFAULT)) : null;
    }

    private static String read(String uri) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(uri).openStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static final class PsshPeriod extends Period {
        final String body;

        PsshPeriod(String id, String body) {
            super(id);
            this.body = body;
        }
    }
}
