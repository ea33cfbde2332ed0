/*
 * Wraps a DrmManagerClient to check, acquire and remove rights for downloaded media files. The
 * constructor attaches info, event and error listeners that only log. updateDrm builds a request
 * for a file and stream, checks the rights and acquires them when they are not valid.
 * queueDrmAcquire registers a download-complete receiver the first time it is called and maps
 * download ids to stream ids. When a queued download completes successfully, the receiver calls
 * updateDrm on the downloaded file. setDeviceId should run before any request is built, because
 * mDeviceId is placed in every request and stays null until it is set.
 */
package com.talsavo.talsavo.loaders;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Utility manager class that wraps operations around a DrmManagerClient to provide functionality to
 * obtain DRM info from a given file path and also use it for different
 * actions like obtaining and removing rights.
 */
public class DrmLoader {
    private static final String TAG = "DRM";
    private final DrmManagerClient mDrmManagerClient;
    private final Context mContext;
    /**
     * Formatted as userId-deviceId: user 12 and device 34 give "12-34".
     */
    private String mDeviceId;
    /**
     * Null until the first queueDrmAcquire. Being non-null also means completeReceiver is
     * registered, which cleanup relies on.
     */
    LongSparseArray<Long> mDownloadQueue;

	public DrmLoader(Context context) {
		super();

		this.mContext = context;
		this.mDrmManagerClient = new DrmManagerClient(context);

		mDrmManagerClient.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
            @Override
            public void onInfo(DrmManagerClient drmManagerClient,
                               DrmInfoEvent event) {
                Log.i(TAG, "Info event type  = " + event.getType());

                int type = event.getType();

                if (type == DrmInfoEvent.TYPE_RIGHTS_INSTALLED) {
                    Log.i(TAG, "Rights installed");
                }
            }
        });

        mDrmManagerClient.setOnEventListener(new DrmManagerClient.OnEventListener() {
            @Override
            public void onEvent(DrmManagerClient drmManagerClient,
                                DrmEvent event) {
                Log.i(TAG, "event type  = " + event.getType());

                switch (event.getType()) {
                    case DrmEvent.TYPE_ALL_RIGHTS_REMOVED:
                        Log.i(TAG, "All rights removed");
                        break;

                    case DrmEvent.TYPE_DRM_INFO_PROCESSED:
                        Log.i(TAG, "Info Processed");
                        break;
                    default:
                        break;
                }
            }
        });

        mDrmManagerClient.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
            @Override
            public void onError(DrmManagerClient drmManagerClient,
                                DrmErrorEvent event) {
                Log.i(TAG, "Error msg  = " + event.getMessage());
                Log.i(TAG, "Error ID     = " + event.getUniqueId());

                switch (event.getType()) {
                    case DrmErrorEvent.TYPE_NO_INTERNET_CONNECTION:
                        Log.i(TAG, "No Internet Connection");
                        break;
                    case DrmErrorEvent.TYPE_NOT_SUPPORTED:
                        Log.i(TAG, "Not Supported");
                        break;
                    case DrmErrorEvent.TYPE_OUT_OF_MEMORY:
                        Log.i(TAG, "Out of Memory");
                        break;
                    case DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED:
                        Log.i(TAG, "Process DRM Info failed");
                        break;
                    case DrmErrorEvent.TYPE_REMOVE_ALL_RIGHTS_FAILED:
                        Log.i(TAG, "Remove All Rights failed");
                        break;
                    case DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED:
                        Log.i(TAG, "Rights not installed");
                        break;
                    case DrmErrorEvent.TYPE_RIGHTS_RENEWAL_NOT_ALLOWED:
                        Log.i(TAG, "Rights renewal not allowed");
                        break;
                    default:
                        break;

                }
            }
        });
	}

    public void setDeviceId(long userId, long deviceId) {
        // String.format uses the default locale, which affects how the digits are written.
        this.mDeviceId = String.format("%d-%d", userId, deviceId);
    }

    /**
     * Skipping the call when nothing was registered matters, because unregistering a receiver that
     * was never registered throws IllegalArgumentException.
     */
    public void cleanup() {
        if (mDownloadQueue != null) {
            mContext.unregisterReceiver(completeReceiver);
        }
    }

    /**
     * Any status other than RIGHTS_VALID triggers acquisition, including expired and not-yet-valid
     * rights.
     */
    public void updateDrm(String fpath, long streamId) {
        DrmInfoRequest drmIr = makeDrmInfoRequest(fpath, streamId);
        if (checkRightsStatus(drmIr, fpath) != DrmStore.RightsStatus.RIGHTS_VALID) {
            acquireRights(drmIr, fpath, true);
        }
    }

    private DrmInfoRequest makeDrmInfoRequest(String assetUri, long streamId) {
        DrmInfoRequest request = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, "video/wvm");
        request.put("WVDRMServerKey", "https://api.wellness-service.example/api/v1/drm/videos");
        request.put("WVAssetURIKey", assetUri);
        request.put("WVPortalKey", "WV_PORTAL_PLACEHOLDER");
        request.put("WVDeviceIDKey", mDeviceId);
        request.put("WVStreamIDKey", Long.toString(streamId));
        return request;
    }

    /**
     * acquireDrmInfo is called before the status query, and its returned info is discarded.
     */
    private int checkRightsStatus(DrmInfoRequest drmInforequest, String path) {
        mDrmManagerClient.acquireDrmInfo(drmInforequest);
        return mDrmManagerClient.checkRightsStatus(path);
    }

    /**
     * With showErrors, the file is opened so its descriptor string can be added to the request. An
     * IOException is logged and no rights are acquired. An invalid descriptor is simply left out
     * of the request.
     */
    private void acquireRights(DrmInfoRequest drmInforequest, String path, boolean showErrors) {
        if (showErrors) {
            try {
                FileInputStream fis = new FileInputStream(path);
                FileDescriptor fd = fis.getFD();
                if (fd.valid()) {
                    drmInforequest.put("FileDescriptorKey", fd.toString());
                }
                mDrmManagerClient.acquireRights(drmInforequest);
                fis.close();
            }
            catch (IOException e) {
                Log.e(TAG, "Unable to acquire rights for '" + path + "': File I/O error");
            }
        } else {
            mDrmManagerClient.acquireRights(drmInforequest);
        }
    }

    /**
     * Builds and submits the same request as updateDrm before removing, and returns the manager's
     * result code.
     */
    public int removeRights(String path, long streamId) {
        DrmInfoRequest drmIr = makeDrmInfoRequest(path, streamId);
        mDrmManagerClient.acquireDrmInfo(drmIr);
        return mDrmManagerClient.removeRights(path);
    }

    /**
     * Ignores downloads that were never queued. Only a successful download leaves the queue, so a
     * failed one stays mapped.
     */
    private final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // Defaults to 0 when the extra is absent, so such broadcasts match only if
                // download id 0 was queued.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                Long streamId = mDownloadQueue.get(downloadId);

                if (streamId != null) {
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(downloadId);
                    Cursor c = ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).query(q);
                    // moveToFirst is false when the download manager has no row for the id.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            mDownloadQueue.remove(downloadId);
                            String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                            updateDrm(filePath, streamId);
                        }
                    }
                    c.close();
                }
            }
        }
    };

    /**
     * Registration happens once, on first use. Queuing an id that is already present replaces its
     * stream id.
     */
    public void queueDrmAcquire(long downloadId, long streamId) {
        if (mDownloadQueue == null) {
            IntentFilter iFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            mContext.registerReceiver(completeReceiver, iFilter);
            mDownloadQueue = new LongSparseArray<Long>();
        }

        mDownloadQueue.append(downloadId, streamId);
        mDownloadQueue.put(downloadId, streamId);
    }


}
