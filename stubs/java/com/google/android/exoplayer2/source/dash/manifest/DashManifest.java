// Stand-in for ExoPlayer 2 (not served by any registry here): only the members the app calls.
package com.google.android.exoplayer2.source.dash.manifest;

import java.util.List;

public class DashManifest {
    private final List<Period> periods;

    public DashManifest(List<Period> periods) {
        this.periods = periods;
    }

    public Period getPeriod(int index) {
        return periods.get(index);
    }
}
