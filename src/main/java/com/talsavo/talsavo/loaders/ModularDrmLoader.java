/*
 * Manages Widevine offline licenses for downloaded videos and builds ExoPlayer media sources for
 * playback. Key set ids are kept in a DRM key table and mirrored into an in-memory map keyed by
 * video code, which getAllData rebuilds after every write. setInit must run before getMediaSource:
 * it creates the event logger that the media sources reuse and the session manager, which it
 * switches to playback with the stored key when the table holds one for the video. License
 * download, refresh and release each run on their own thread, and a failed download is posted to a
 * handler that shows a cancel toast and removes the files.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.talsavo.talsavo.Config;
import com.talsavo.talsavo.EventLogger;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.DrmKeyTable;
import com.talsavo.talsavo.models.Drm;
import com.talsavo.talsavo.models.Video;
import com.talsavo.libs.loader.RestClient;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class ModularDrmLoader extends AbstractDataLoader<Drm> {
    private static final String TAG = "ModularDrmLoader";
    /**
     * Process-wide cookie manager that the constructor installs as the default;
     * ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that set them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;
    private String SERVICE_TYPE;
    private final int DRMKEY_REDOWNLOAD_TIME = 1296000;

    /**
     * Video code to stored key row, rebuilt wholesale by setLookup; if two rows share a code, the
     * later one in the list wins, and unknown codes give null.
     */
    private HashMap<String, Drm> lookup;
    private Context mContext;
    private DefaultBandwidthMeter bandwidthMeter;

    private String userAgent;
    private UUID uuid;

    private EventLogger eventLogger;
    private DefaultDrmSessionManager<FrameworkMediaCrypto> drmSessionManager;

    private OfflineLicenseHelper<FrameworkMediaCrypto> offlineLicenseHelper;
    /**
     * Set by setUserId as "userId-profileId"; while it is null, no uid entry is added to the key
     * request parameters.
     */
    private String userInfo = null;
    private boolean isInit = false;
    /**
     * A no-argument Handler binds to the looper of the thread that builds the loader, so DRM and
     * media source events are delivered there.
     */
    private Handler mainHandler;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }


    public ModularDrmLoader(Context context, RestClient restClient, DBOpenHelper dbOpenHelper) {
        super(context, restClient, new DrmKeyTable(dbOpenHelper));
        mContext = context;
        bandwidthMeter = new DefaultBandwidthMeter();

        userAgent = Util.getUserAgent(mContext, "Talsavo");

        uuid = C.WIDEVINE_UUID;

        mainHandler = new Handler();

        // The default is replaced only when it differs, so every loader in the process shares the
        // same manager.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // Filling the map here lets getDrmByCode answer right after construction.
        getAllData();
    }

    public List<Drm> getAllData() {
        List<Drm> list = mTable.getAllData(null, null);
        // Because every insert, update and delete calls this afterwards, the map stays in step
        // with the table.
        setLookup(list);

        return list;
    }

    private void setLookup(List<Drm> list) {
        lookup = new HashMap<>();
        for (Drm drm : list) {
            lookup.put(drm.getMHI_code(), drm);
        }
    }

    public Drm getDrmByCode(String code) {
        return lookup.get(code);
    }


    /**
     * Returns null when the device cannot create a Widevine MediaDrm, so the player then gets no
     * DRM manager. License requests carry the parameters from getOptionalKeyRequest for this
     * video.
     */
    public DefaultDrmSessionManager<FrameworkMediaCrypto> setInit(Video video, DefaultTrackSelector trackSelector, boolean isNetStatus) {
        eventLogger = new EventLogger(mContext, trackSelector);

        try {
            drmSessionManager = new DefaultDrmSessionManager<>(uuid, FrameworkMediaDrm.newInstance(uuid), getDrmCallBack(),
                    getOptionalKeyRequest(video), mainHandler, eventLogger);
        } catch (UnsupportedDrmException e) {
            // Without Widevine there is no manager, and the player gets none.
            drmSessionManager = null;
            e.printStackTrace();
        }

        // A stored row means the video was downloaded with an offline license, so playback uses
        // the saved key set id rather than requesting a streaming license.
        Drm entity = getDrmByCode(video.code);

        if (entity != null && drmSessionManager != null) {
            drmSessionManager.setMode(DefaultDrmSessionManager.MODE_PLAYBACK, entity.getKey_id().getBytes());
            Log.d(TAG, "Db load key :" + entity.getKey_id());

            // When the network is available, the stored license is checked on a background thread
            // and renewed if it is near expiry; the manager already holds the old key id for this
            // session.
            if (isNetStatus) {
                updateDrmKey(video);
            }
        }

        isInit = true;

        return drmSessionManager;
    }

    public MediaSource getMediaSource(Uri uri) {
        // The type comes from the extension of the last path segment, for example a name ending in
        // .mpd gives DASH and one ending in .m3u8 gives HLS.
        int type = Util.inferContentType(uri.getLastPathSegment());
        DataSource.Factory mediaDataSourceFactory = getDataSourceFactory();

        switch (type) {
            case C.TYPE_SS:
                return new SsMediaSource(uri, mediaDataSourceFactory,
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), mainHandler,
                        eventLogger);
            case C.TYPE_DASH:
                return new DashMediaSource(uri, mediaDataSourceFactory,
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), mainHandler,
                        eventLogger);
            case C.TYPE_HLS:
                // The HLS source gets no event listener, so its events are not logged.
                return new HlsMediaSource(uri, mediaDataSourceFactory,
                        mainHandler, null);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource(uri, mediaDataSourceFactory,
                        new DefaultExtractorsFactory(), mainHandler, eventLogger);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }


    /**
     * Local and asset URIs are read by DefaultDataSourceFactory and http(s) URIs by the wrapped
     * HTTP factory; both report transfers to the shared bandwidth meter.
     */
    private DataSource.Factory getDataSourceFactory() {
        return new DefaultDataSourceFactory(mContext, bandwidthMeter, getHttpDataSourceFactory());
    }

    private DataSource.Factory getHttpDataSourceFactory() {
        return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
    }

    /*
    *  download offlineKey on a background thread
    *  @param Video video, String fileName
    **/
    public void downloadDrmKey(Video video, String fileName) {
        DrmInitTread t = new DrmInitTread(video, fileName);
        t.start();
    }

    public void updateDrmKey(Video video) {
        UpdateDrmKeyLicense t = new UpdateDrmKeyLicense(video);
        t.start();
    }

    /**
     * Removes the manifest, video and audio files of one download and skips any that are missing.
     * It always returns true and leaves the key row and the license in place.
     */
    public boolean deleteModularVideoFile(String videoCode) {
        String path = getModularVideoFilePath(videoCode);
        String[] deletefileList = new String[3];

        deletefileList[0] = ".mpd";
        deletefileList[1] = ".m4v";
        deletefileList[2] = ".m4a";

        for (int i = 0; i < deletefileList.length; i++) {
            File file = new File(path + deletefileList[i]);
            if (file.exists()) {
                file.delete();
                Log.i(TAG, file.toString() + " is deleted");
            }
        }

        return true;
    }

    /**
     * Removes the same three files as the String overload, then releases the license and deletes
     * its row on a background thread, so the key may still exist when this returns.
     */
    public boolean deleteModularVideoFile(Video video) {
        String path = getModularVideoFilePath(video.code);

        String[] deletefileList = new String[3];
        deletefileList[0] = ".mpd";
        deletefileList[1] = ".m4v";
        deletefileList[2] = ".m4a";

        for (int i = 0; i < deletefileList.length; i++) {
            File file = new File(path + deletefileList[i]);
            if (file.exists()) {
                file.delete();
                Log.i(TAG, file.toString() + " is deleted");
            }
        }

        KeyDelete t = new KeyDelete(video);
        t.start();

        return true;
    }

    /**
     * A download of video code "abc" lives at the public directory plus a fixed subfolder and
     * "abc", with .mpd, .m4v and .m4a suffixes. The refresh thread reads its local manifest from
     * the same base path.
     */
    private String getModularVideoFilePath(String videoCode) {
        return Environment.getExternalStoragePublicDirectory(Config.PUBLIC_DIR) +
                "/HBreeze" + File.separator + videoCode;
    }

    public void releaseDrmSesson() {
        drmSessionManager.releaseSession(drmSessionManager);
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * Deletes every key row whose code is not in the given list, then reloads the map. For
     * example, the list ["a", "b"] gives the clause mhi_code NOT IN ('a', 'b').
     */
    public void deleteDrmKeyTableWithOutFile(List<String> fileCodeList) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        boolean isFirst = true;

        for (String code : fileCodeList) {
            // escape quotes so a code cannot break out of the SQL literal
            String escapedCode = code.replace("'", "''");
            if (isFirst) {
                isFirst = false;
                sb.append("'");
                sb.append(escapedCode);
                sb.append("'");
            } else {
                sb.append(", '");
                sb.append(escapedCode);
                sb.append("'");
            }
        }
        sb.append(")");

        int delete_value = mTable.delete("mhi_code NOT IN " + sb.toString());
        Log.d("delete_return", String.valueOf(delete_value));
        getAllData();
    }

    /**
     * Builds a separate Widevine helper for offline license work, using the same callback and
     * parameters as playback. It returns null when Widevine is unsupported, and each caller
     * releases the helper it receives.
     */
    private OfflineLicenseHelper<FrameworkMediaCrypto> getOfflineLicenseHelper(Video video) {
        OfflineLicenseHelper<FrameworkMediaCrypto> offlineLicenseHelper = null;
        try {
            offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(getDrmCallBack(), getOptionalKeyRequest(video));
        } catch (UnsupportedDrmException e) {
            e.printStackTrace();
        }
        return offlineLicenseHelper;
    }

    /**
     * The map holds Service-Type "offline", cid set to the video code and, once setUserId has run,
     * uid; after setUserId(12, 3) the uid is "12-3".
     */
    private HashMap<String, String> getOptionalKeyRequest(Video video) {
        HashMap<String, String> optionalKeyRequest = new HashMap<>();
        if (!optionalKeyRequest.isEmpty()) {
            optionalKeyRequest.clear();
        }

        optionalKeyRequest.put("Service-Type", "offline");
        optionalKeyRequest.put("cid", video.code);

        if (userInfo != null) {
            optionalKeyRequest.put("uid", userInfo);
        }
        return optionalKeyRequest;
    }

    private DrmInitData getDrmInitData(String downloadFileUrl) {
        DataSource dataSource;

        if (downloadFileUrl.startsWith("file://")) {
            dataSource = new DefaultDataSourceFactory(mContext, userAgent).createDataSource();
        } else {
            dataSource = new DefaultHttpDataSourceFactory(userAgent).createDataSource();
        }

        DrmInitData drmInitData = null;

        try {
            DashManifest dashManifest = DashUtil.loadManifest(dataSource, downloadFileUrl);
            drmInitData = DashUtil.loadDrmInitData(dataSource, dashManifest.getPeriod(0));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return drmInitData;
    }

    /**
     * Each call creates a new HTTP callback that posts license requests to the fixed license
     * endpoint.
     */
    private MediaDrmCallback getDrmCallBack() {
        String url = "https://service.example/api/v1/mdrm/videos";
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(url, new DefaultHttpDataSourceFactory(userAgent));
        return drmCallback;
    }

    // shows a cancel toast and removes the video files when a key download fails
    private Handler faultDownloadDrmKeyHandler = new Handler() {
        // Message what 0 carries the failed video under the key "deleteVideo"; showing the toast
        // and deleting the files happen on this handler's looper thread, not on the download
        // thread.
        public void handleMessage(Message m) {
            switch (m.what) {
                case 0:
                    HashMap<String, Video> m1 = (HashMap<String, Video>) m.obj;
                    Video deleteVideo = m1.get("deleteVideo");

                    Toast.makeText(mContext, mContext.getResources().getString(R.string.pop_download_canceled)
                            , Toast.LENGTH_SHORT).show();
                    deleteModularVideoFile(deleteVideo);
                    break;
            }
        }
    };


    /**
     * Downloads an offline license from the manifest at fileUrl and saves its key set id. The row
     * is inserted when the map has no entry for the code and updated otherwise.
     */
    private class DrmInitTread extends Thread {
        private Video drmInitVideo;
        private String fileUrl;

        public DrmInitTread(Video video, String fileName) {
            drmInitVideo = video;
            fileUrl = fileName;
        }

        public void run() {
            try {
                DrmInitData drminitdata = getDrmInitData(fileUrl);
                OfflineLicenseHelper helper = getOfflineLicenseHelper(drmInitVideo);

                // Null init data, from a manifest that did not load, saves nothing and posts the
                // failure message.
                if (drminitdata == null) {
                    sendMessage();
                } else {
                    byte[] keySetId = helper.downloadLicense(drminitdata);
                    Drm tableData = new Drm();
                    tableData.setMHI_code(drmInitVideo.code);
                    tableData.setMHI_file(fileUrl);
                    // The key set id bytes are stored as a String, and getBytes turns them back
                    // when the key is used or released.
                    tableData.setKey_id(new String(keySetId));

                    Drm checkDrm = getDrmByCode(drmInitVideo.code);

                    if (checkDrm == null) {
                        mTable.putData(tableData, null);
                    } else {
                        mTable.updateData(tableData);
                    }

                    Log.d(TAG, "Db save key :" + tableData.getKey_id());
                    // Reloading the map lets later setInit calls find the new key.
                    getAllData();
                    helper.release();
                }
            } catch (IOException e) {
                sendMessage();
                e.printStackTrace();
            } catch (InterruptedException e) {
                sendMessage();
                e.printStackTrace();
            } catch (DrmSession.DrmSessionException e) {
                sendMessage();
                e.printStackTrace();
            }
        }

        private void sendMessage() {
            Message m = faultDownloadDrmKeyHandler.obtainMessage();
            HashMap<String, Video> param = new HashMap<>();
            param.put("deleteVideo", drmInitVideo);
            m.obj = param;
            faultDownloadDrmKeyHandler.sendMessage(m);
        }
    }

    /**
     * Renews an offline license when getReaminingTime asks for it, fetching new keys from the
     * manifest saved with the download. A video with no stored row is skipped.
     */
    private class UpdateDrmKeyLicense extends Thread {
        private Video drmKeyLicenseVideo;

        public UpdateDrmKeyLicense(Video video) {
            drmKeyLicenseVideo = video;
        }

        public void run() {
            Drm entity = getDrmByCode(drmKeyLicenseVideo.code);

            if (entity != null) {
                OfflineLicenseHelper helper = getOfflineLicenseHelper(drmKeyLicenseVideo);

                boolean refresh = getReaminingTime(helper, entity);
                Log.d(TAG, "refresh :" + String.valueOf(refresh));

                if (refresh) {
                    try {
                        helper = getOfflineLicenseHelper(drmKeyLicenseVideo);
                        // The renewal reads the local manifest saved with the download, so it does
                        // not need the original stream URL.
                        String downloadFileUrl = "file://" + getModularVideoFilePath(drmKeyLicenseVideo.code) + ".mpd";
                        DrmInitData drminitdata = getDrmInitData(downloadFileUrl);
                        byte[] keySetId = helper.downloadLicense(drminitdata);
                        entity.setKey_id(new String(keySetId));
                        mTable.updateData(entity);
                        Log.d(TAG, "Db save key :" + entity.getKey_id());
                        getAllData();
                    } catch (DrmSession.DrmSessionException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                helper.release();
            }
        }
    }

    /**
     * Releases the stored offline license and then removes the key row and its map entry. A failed
     * release is only logged, because the delete sits outside the try.
     */
    private class KeyDelete extends Thread {
        private Video keyVideo;

        public KeyDelete(Video video) {
            keyVideo = video;
        }

        public void run() {
            Drm entity = getDrmByCode(keyVideo.code);

            if (entity != null) {
                try {
                    OfflineLicenseHelper helper = getOfflineLicenseHelper(keyVideo);
                    helper.releaseLicense(entity.getKey_id().getBytes());
                    Log.d(TAG, entity.getKey_id() + "release!!");
                    helper.release();
                } catch (DrmSession.DrmSessionException e) {
                    e.printStackTrace();
                }
                mTable.deleteData(entity);
                lookup.remove(entity.getMHI_code());
            }
        }
    }

    /**
     * For example, user 42 with profile 7 gives "42-7".
     */
    public void setUserId(long userId, long profileId) {
        userInfo = String.format("%d-%d", userId, profileId);
    }

    public List<String> checkDownloadFileList() {
        return mTable.getStringData();
    }

    // refresh the license when 15 days (1296000 sec) or less remain
    private boolean getReaminingTime(OfflineLicenseHelper<FrameworkMediaCrypto> offlineLicenseHelper, Drm entity) {
        boolean refresh = true;
        try {
            // The pair holds the remaining license seconds and the remaining playback seconds, and
            // the smaller one decides. For example, (2000000, 1000000) gives 1000000, and 1000000
            // ≤ 1296000 asks for a refresh.
            Pair<Long, Long> remainingSecondsPair = offlineLicenseHelper.getLicenseDurationRemainingSec(entity.getKey_id().getBytes());
            long remaining = Math.min(remainingSecondsPair.first, remainingSecondsPair.second);
            Log.d(TAG, "remaining : " + String.valueOf(remaining));
            refresh = remaining <= 1296000;
        } catch (DrmSession.DrmSessionException e) {
            e.printStackTrace();
            refresh = false;
        } catch (Exception e) {
            return true;
        }

        return refresh;
    }

}
