// Stand-in for ExoPlayer 2 (not served by any registry here): only the members the app calls.
package com.google.android.exoplayer2.util;

import android.content.Context;

public final class Util {
    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + android.os.Build.VERSION.RELEASE + ") ExoPlayerLib/2.4";
    }

    /** Content type from a file name's extension: .mpd DASH, .m3u8 HLS, .ism SS, else OTHER. */
    public static int inferContentType(String fileName) {
        String name = fileName == null ? "" : fileName.toLowerCase();
        if (name.endsWith(".mpd")) return com.google.android.exoplayer2.C.TYPE_DASH;
        if (name.endsWith(".m3u8")) return com.google.android.exoplayer2.C.TYPE_HLS;
        if (name.endsWith(".ism") || name.endsWith(".isml") || name.matches(".*\\.ism[l]?/manifest")) return com.google.android.exoplayer2.C.TYPE_SS;
        return com.google.android.exoplayer2.C.TYPE_OTHER;
    }
}
