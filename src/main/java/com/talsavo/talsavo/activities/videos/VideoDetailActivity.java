/*
 * Shows one video's detail screen: it adds an ExoPlayer-based or a standard detail fragment
 * depending on the DRM mode, and handles bookmark, send, add-to-list and offline-download actions
 * from the action bar. The video and advertisement arrive through the Bundle built by
 * createBundle, and finish() uploads the bookmark only if it differs from its value at creation. A
 * download runs as a chain: network check, storage permission, an advertisement dialog, a Wi-Fi
 * check, then a server POST that returns a drm_path. startDownload then either hands three files
 * to ModularDrmDownloadTask, which reports back through mModularHandler, or enqueues one file in
 * DownloadManager, which reports back through completeReceiver. These steps share mDownloaded,
 * mDownloadingId and mDownloadManager, which also decide which download menu item is shown.
 */
package com.talsavo.talsavo.activities.videos;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.talsavo.talsavo.Config;
import com.talsavo.talsavo.CustomUtil;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseRxableActivity;
import com.talsavo.talsavo.fragments.videos.VideoDetailForExoPlayerFragment;
import com.talsavo.talsavo.fragments.videos.VideoDetailFragment;
import com.talsavo.talsavo.loaders.CreditDataLoader;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.LoaderError;
import com.talsavo.talsavo.models.Advertisement;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.network.ModularDrmDownloadTask;
import com.talsavo.talsavo.widget.GifWebView;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.JsonStatus;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoDetailActivity extends BaseRxableActivity {

    /**
     * Filled from the launching Intent in updateDataFromBundle and then dereferenced without null
     * checks, so the "video" extra must be present.
     */
    Video mVideo;
    Advertisement mAdvertisement;
    /**
     * Bookmark state captured right after the bundle is read; finish() compares it with
     * mVideo.bookmark to decide whether a server update is needed.
     */
    private boolean mOriginBookmarked;
    /**
     * Cached DRM mode, read only in onCreate to pick the file-existence check; the other methods
     * call Util.isDrmModular() again.
     */
    private boolean isModular;
    /**
     * Shared by onCreate, which fills the credit, and the download POST success handler, which
     * calls addMyCredit.
     */
    private CreditDataLoader mCreditDataLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_base);
        isModular = Util.isDrmModular();
        mCreditDataLoader = getDataManager().getCreditLoader();
        // A negative stored credit triggers setMyCredit with the account id; zero or positive
        // values are left as they are.
        if (mCreditDataLoader.getMyCredit() < 0){
           mCreditDataLoader.setMyCredit(getDataManager().getAccountUserLoader().getAccountId());
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Must run before any mVideo access below, and the menu is invalidated afterwards so
        // onPrepareOptionsMenu sees the loaded bookmark state.
        updateDataFromBundle(getIntent().getExtras());

        invalidateOptionsMenu();
        mOriginBookmarked = mVideo.bookmark;

        // Whether the file is already on disk decides both the visible download menu item and
        // whether storage permission is needed to open it.
        if(isModular){
            mDownloaded = CustomUtil.isModularVideoFileExist(mVideo.code);
        }
        else{
            mDownloaded = CustomUtil.isVideoFileExist(mVideo.code);
        }

        sendEventToTracker("Videos", "Watch", mVideo.code, 1);

        // Permission is requested only when a downloaded file exists and READ_EXTERNAL_STORAGE is
        // missing; the fragment is then added in onRequestPermissionsResult under request code
        // 1123, and a denial closes the screen. In every other case the fragment is added right
        // away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED&&mDownloaded) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    1123 );
        }else {changeVideoDetailFragment();}
    }

    /**
     * Adds rather than replaces the fragment in the container, choosing the ExoPlayer variant when
     * Util.isDrmModular() is true.
     */
    private void changeVideoDetailFragment() {
        if(Util.isDrmModular()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_base_fragment, new VideoDetailForExoPlayerFragment())
                    .commit();
        }
        else {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container_base_fragment, new VideoDetailFragment())
                    .commit();
        }
    }


    /**
     * The keys "video" and "ad" must match the ones read in updateDataFromBundle.
     */
    public static Bundle createBundle(Video video, Advertisement advertisement) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("video", video);
        bundle.putParcelable("ad", advertisement);
        return bundle;
    }

    /**
     * The launching Intent must carry extras, because onCreate passes getExtras() straight in.
     */
    protected void updateDataFromBundle(Bundle bundle) {
        mVideo = bundle.getParcelable("video");
        mAdvertisement = bundle.getParcelable("ad");
    }



    /**
     * Download state shared by startDownload, completeReceiver, checkCancel and cancelAlertDialog;
     * an id of 0 means no classic download is tracked, and a non-null manager with a non-zero id
     * marks one in progress.
     */
    private DownloadManager mDownloadManager;
    private boolean mDownloaded = false;
    private long mDownloadingId = 0;

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, so completion broadcasts that arrive
        // while paused are not seen by this screen.
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(completeReceiver, filter);
    }

    @Override
    public void onPause() {
        unregisterReceiver(completeReceiver);
        super.onPause();
    }

    private final BroadcastReceiver completeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the broadcast for the download this screen enqueued is handled, and its status
            // is then read from DownloadManager because a completion broadcast alone does not mean
            // success.
            if(DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
                long dloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if(dloadId == mDownloadingId){
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mDownloadingId);
                    Cursor c = mDownloadManager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // On success the tracking fields are reset, so checkCancel no longer
                        // offers cancellation; any other status leaves them set.
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            mDownloadingId = 0;
                            mDownloadManager = null;
                            mDownloaded = true;
                            Toast.makeText(context, Util.format(getResources().getString(R.string.toast_download_complete), mVideo.title), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    c.close();
                }
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.video_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each pair is mutually exclusive: exactly one of set/unset bookmark and exactly one of
        // download/downloaded is visible.
        menu.findItem(R.id.action_set_bookmark).setVisible(!mVideo.bookmark);
        menu.findItem(R.id.action_unset_bookmark).setVisible(mVideo.bookmark);
        menu.findItem(R.id.action_download).setVisible(!mDownloaded);
        menu.findItem(R.id.action_downloaded).setVisible(mDownloaded);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1122 comes from the download menu action and resumes the download flow; 1123 comes
        // from onCreate and gates adding the detail fragment.
        switch (requestCode) {
            case 1122: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getResources().getString(R.string.toast_download_permission), Toast.LENGTH_SHORT).show();
                } else {
                    downloadVideo();
                }
                break;
            }
            case 1123:{
                if(grantResults.length == 0 || grantResults[0]!=PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, getResources().getString(R.string.toast_download_permission), Toast.LENGTH_SHORT).show();
                    // This goes through the overridden finish(), so a changed bookmark is still
                    // uploaded before closing.
                    finish();
                }else {changeVideoDetailFragment();}
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_set_bookmark:
                setBookmark(mVideo, true);
                return super.onOptionsItemSelected(item);
            case R.id.action_unset_bookmark:
                setBookmark(mVideo, false);
                return super.onOptionsItemSelected(item);
            // Send falls through into the SMS/email cases with id rewritten: getSendOption() 0
            // leaves the click to the superclass, 1 becomes action_send_via_sms and any other
            // value becomes action_send_via_email.
            case R.id.action_send:
                int sendInt = getSendOption();
                if (sendInt == 0) {
                    return super.onOptionsItemSelected(item);
                }
                id = sendInt == 1 ? R.id.action_send_via_sms : R.id.action_send_via_email;
            case R.id.action_send_via_sms:
            case R.id.action_send_via_email:
                // With at least one team the send flow starts for this single video id; with none,
                // noTeamAlertDialog is shown instead.
                List<Team> teams = getTeams();
                long[] videoIds = new long[]{mVideo.id};
                if (teams.size() > 0)
                    startVideoRxActivity(id, videoIds);
                else
                    noTeamAlertDialog(videoIds);
                break;
            case R.id.action_add_my_list:
                addToMyListDialog("VideoDetail", new long[]{mVideo.id}, null);
                break;
            // Start of the download chain: online check, then READ_EXTERNAL_STORAGE (request code
            // 1122 if missing), then downloadVideo.
            case R.id.action_download:
                // underConstruction() returns false in this class, so this early return is not
                // taken here.
                if(underConstruction()){
                    return super.onOptionsItemSelected(item);
                }
                if (Util.isNetworkOnline(this)) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                1122 );
                    }
                    else {
                        downloadVideo();
                    }
                }
                else {
                    Util.showOfflineAlert(this);
                }
                break;
            // Opens either a cancel dialog or an already-downloaded notice, as chosen in
            // checkCancel.
            case R.id.action_downloaded:
                checkCancel();
                break;
            // Up navigation calls finish(), which may wait for a bookmark upload before closing.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns false here; a subclass returning true makes the download action do nothing beyond
     * the default handling.
     */
    boolean underConstruction(){
        return false;
    }

    /**
     * Changes only the local flag and the menu; the server is updated once, in finish(), if the
     * final state differs from mOriginBookmarked.
     */
    private void setBookmark(Video video, boolean bookmark) {
        video.bookmark = bookmark;
        invalidateOptionsMenu();
    }

    @Override
    public void finish() {
        // Toggling twice restores mOriginBookmarked, so no request is sent. Otherwise a wait
        // dialog stays up until the update succeeds or fails, and both outcomes close through
        // super.finish(), so this override is not re-entered.
        if (mOriginBookmarked != mVideo.bookmark) {
            final Dialog dlg = Util.showWaitDialog(this);
            getDataManager().getVideoDataLoader().updateBookmark(mVideo,
                    new DataLoader.Listener<JsonStatus>() {
                        @Override
                        public void onDataLoaded(JsonStatus data) {
                            dlg.dismiss();
                            VideoDetailActivity.super.finish();
                        }

                        @Override
                        public void onListDataLoaded(List<JsonStatus> data) {
                        }
                    },
                            new DataLoader.ErrorListener() {
                        @Override
                        public void onDataFailed(LoaderError error) {
                            dlg.dismiss();
                            VideoDetailActivity.super.finish();
                        }
                    }
                    );
        } else {
            super.finish();
        }
    }

    /**
     * Shows a confirmation dialog containing the advertisement GIF, so mAdvertisement must be
     * non-null; only OK continues to checkNoWifi, and Cancel ends the flow.
     */
    private void downloadVideo() {
        LayoutInflater layoutInflater = getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.dialog_video_dnld, (ViewGroup) findViewById(R.id.dialog_video_dnld_root));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_download_title);
        GifWebView webView = (GifWebView) popupView.findViewById(R.id.rx_full_advertisement);
        webView.loadGif(mAdvertisement.image_url, mAdvertisement.action_link);
        builder.setView(popupView);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkNoWifi();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * On Wi-Fi the request proceeds directly; otherwise the user must first confirm in
     * noWifiAlert.
     */
    private void checkNoWifi(){
        if(Util.isWifiOnline(getApplicationContext())){
            checkPermission();
        }
        else {
            noWifiAlert();
        }
    }

    /**
     * Posts the download request for this video with types set to mdrm or cdrm; on success the
     * response's drm_path is the base for startDownload, and the same JSON is then passed to
     * addMyCredit.
     */
    private void checkPermission(){
        JSONObject json = new JSONObject();
        try {
            // This local shadows the field and is copied into a final variable so the anonymous
            // listener can capture it.
            boolean isModular = false;
            if(Util.isDrmModular()) {
                json.put("types", "mdrm");
                isModular = true;
            }
            else{
                json.put("types", "cdrm");
                isModular = false;
            }

            final String url = "https://videos.example/api/v1/videos/download/" + mVideo.id;
            final boolean finalIsModular = isModular;
            getDataManager().getSimpleDataLoader().post(url, json.toString(),
                    new DataLoader.Listener<JsonStatus>() {
                        @Override
                        public void onDataLoaded(JsonStatus data) {
                            try {
                                JSONObject jsonObject = new JSONObject(data.jsonString);
                                // A missing drm_path or an unparsable response throws
                                // JSONException, caught below, so neither the download nor the
                                // credit update happens.
                                String path = (String) jsonObject.get("drm_path");
                                startDownload(path, finalIsModular);
                                mCreditDataLoader.addMyCredit(data.jsonString);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onListDataLoaded(List<JsonStatus> data) {
                        }
                    },
                    new DataLoader.ErrorListener() {
                        @Override
                        public void onDataFailed(LoaderError error) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(VideoDetailActivity.this);
                            // Local errors show the offline alert, code 2303 shows the
                            // insufficient-credit dialog, and every other code shows a generic
                            // failure alert.
                            if (error.isLocalError()) {
                                Util.showOfflineAlert(builder);
                            } else if (error.getCode() != 2303) {
                                Util.showAlert(builder, R.string.dialog_download_video_fail);
                            } else {
                                Util.insufficientAlertDialog(VideoDetailActivity.this, R.string.dialog_insufficient_credit_message2);
                            }
                        }
                    }
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The save directory is created first in both modes.
     */
    private void startDownload(String path, boolean modular){
        CustomUtil.makeSaveDirectory();
        /**
         * Encrypted Modular DRM
         */
        if (modular){
                new ModularDrmDownloadTask(this, mVideo, mModularHandler).execute(
                        new String[]{path + ".mpd", path + ".m4v", path + ".m4a"});
        }
        else {
            /**
             * Classic DRM
             */
            mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(path));

            request.setTitle(getResources().getString(R.string.download_message_title));
            request.setDescription(mVideo.description);
            // Saved under the public directory, named by the video code with a .wvm extension.
            request.setDestinationInExternalPublicDir(Config.PUBLIC_DIR, "/HBreeze" + File.separator + mVideo.code + ".wvm");

            mDownloadingId = mDownloadManager.enqueue(request);
            // mDownloaded becomes true at enqueue time, so while the transfer runs the menu shows
            // the downloaded item and checkCancel offers cancellation.
            mDownloaded = true;

            // DRM acquisition is queued with the DownloadManager id together with the video id.
            getDataManager().getDrmLoader().queueDrmAcquire(mDownloadingId, mVideo.id);

            invalidateOptionsMenu();
        }
    }

    /**
     * Handles messages with what 0, whose map carries whatType, video and path: whatType 0 deletes
     * the modular files for that video code, and 1 fetches the DRM key, shows a toast and marks
     * the video downloaded. Other values are ignored.
     */
    private Handler mModularHandler = new Handler(){
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            HashMap<String, Object> data = null;
            Video video = null;
            int what;
            switch (msg.what){
                case 0:
                    data = (HashMap<String, Object>) msg.obj;
                    what = (int) data.get("whatType");
                    video = (Video) data.get("video");
                    String path = (String) data.get("path");
                    switch (what){
                        case 0:
                            VideoDetailActivity.this.getDataManager().getModularDrmLoader().deleteModularVideoFile(video.code);
                            break;
                        case 1:
                            VideoDetailActivity.this.getDataManager().getModularDrmLoader().downloadDrmKey(video, path);
                            Toast.makeText(VideoDetailActivity.this, VideoDetailActivity.this.getResources().getString(R.string.pop_download_complete), Toast.LENGTH_SHORT).show();
                            mDownloaded = true;
                            VideoDetailActivity.this.invalidateOptionsMenu();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Only a classic download still tracked by id can be cancelled; modular downloads never set
     * these fields, so they always get the already-downloaded notice.
     */
    private void checkCancel(){
        if (mDownloadManager!=null&&mDownloadingId!=0){
            cancelAlertDialog();
        }
        else
            alreadyDownloadedDialog();
    }

    /**
     * Shows the advertisement full-screen with a close button and records a Download tracker event
     * each time it is shown.
     */
    void showAdvertisement() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_advertisement);
        GifWebView webView = (GifWebView) dialog.findViewById(R.id.rx_full_advertisement);
        webView.loadGif(mAdvertisement.image_url, mAdvertisement.action_link);
        ImageView buttonClose = (ImageView) dialog.findViewById(R.id.iv_hide_ad);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        sendEventToTracker("Videos", "Download", mVideo.code, 1);
    }

    /**
     * OK continues with checkPermission over a non-Wi-Fi connection, and Cancel stops the flow.
     */
    private void noWifiAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_not_wifi_title);
        builder.setMessage(R.string.dialog_not_wifi_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPermission();
            }
        });
        builder.setNegativeButton(android.R.string.cancel,null);
        builder.create();
        builder.show();
    }

    /**
     * OK removes the entry from DownloadManager and resets all three tracking fields, so the menu
     * switches back to the download item.
     */
    private void cancelAlertDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_cacnel_download_title);
        builder.setMessage(R.string.dialog_cacnel_download_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDownloadManager.remove(mDownloadingId);
                mDownloadingId = 0;
                mDownloadManager = null;
                mDownloaded = false;
                invalidateOptionsMenu();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create();
        builder.show();
    }

    private void alreadyDownloadedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_already_downloaded_title);
        builder.setMessage(R.string.dialog_already_downloaded_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create();
        builder.show();
    }
}
