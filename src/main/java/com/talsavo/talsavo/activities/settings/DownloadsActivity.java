/*
 * Lists downloaded videos in a multi-select list and deletes the checked ones after confirmation.
 * On create, the DRM mode flag is read first. makeDownloadedList then builds the adapter and keeps
 * only those videos from Video.toVideoList whose code matches a stored file name. The delete menu
 * action collects the checked rows. On confirmation, deleteDownload removes them through the
 * branch for the same DRM mode flag, and makeDownloadedList rebuilds the list from the files that
 * remain.
 */
package com.talsavo.talsavo.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talsavo.talsavo.CustomUtil;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.DrmLoader;
import com.talsavo.talsavo.models.Video;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.Iterator;

public class DownloadsActivity extends BaseActivity {
    /**
     * Set once in onCreate before the list is built. It picks both the file-name source in
     * makeDownloadedList and the removal path in deleteDownload, so listing and deleting follow
     * the same mode.
     */
    private boolean isModular;
    private ListView mListView;
    private SimpleVideoArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_downloads);
        // Must run before makeDownloadedList, which reads isModular.
        isModular = Util.isDrmModular();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        updateDataFromBundle(getIntent().getExtras());
        invalidateOptionsMenu();

        makeDownloadedList();
    }

    protected void updateDataFromBundle(final Bundle bundle) {
    }

    public static Bundle createBundle(Video video) {
        final Bundle bundle = new Bundle();
        return bundle;
    }

    /**
     * Each call creates and attaches a fresh adapter, so a rebuild after deletion starts again
     * from the full video list rather than pruning the old adapter's contents.
     */
    private void makeDownloadedList() {
        mAdapter = new SimpleVideoArrayAdapter(this, R.layout.list_video_simple);
        mListView = (ListView) findViewById(R.id.download_listview);
        mListView.setAdapter(mAdapter);
        // Multiple choice lets onOptionsItemSelected read every checked position at once.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        ArrayList<Video> videos = Video.toVideoList();
        ArrayList<String> fileNames;
        if (isModular) {
            fileNames = CustomUtil.getModularVideoFileNames();
        } else {
            fileNames = CustomUtil.getVideoFileNames();
        }

        // 다운되는 파일을 불러와서 현재 실폐 존재하는 파일만 보여준다.
        Iterator<Video> it = videos.iterator();
        // Matching is an exact compare of code against each file name, one scan of fileNames per
        // video. For example, codes A, B and C against files [B] leave only B. An empty fileNames
        // list removes every video.
        while (it.hasNext()) {
            Video video = it.next();
            boolean found = false;
            for (String fileName : fileNames) {
                if (video.code.equals(fileName)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // calling remove on the list would raise mid-loop.
                it.remove();
            }
        }

        mAdapter.clear();
        mAdapter.addAll(videos);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.setting_downloads, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Deletes each video the way its DRM mode stored it. Modular files go through the modular
     * loader. Otherwise the rights for the file path built from the code are removed before the
     * file itself is deleted. The adapter is not touched; the caller refreshes the list.
     */
    void deleteDownload(ArrayList<Video> videos) {
        if (isModular) {
            for (int i = 0; i < videos.size(); i++) {
                Video video = videos.get(i);
                getDataManager().getModularDrmLoader().deleteModularVideoFile(video);
            }
        } else {
            DrmLoader drmLoader = getDataManager().getDrmLoader();
            for (int i = 0; i < videos.size(); i++) {
                Video video = videos.get(i);
                drmLoader.removeRights(CustomUtil.getVideoFilePath(video.code), video.id);
                CustomUtil.deleteVideoFile(video.code);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete_download) {
            ArrayList<Video> videos = new ArrayList<>();
            // The array holds only positions whose state was set, and get returns false for any
            // other index, so scanning from 0 to getCount also covers rows never touched.
            SparseBooleanArray checked = mListView.getCheckedItemPositions();
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (checked.get(i)) {
                    videos.add(mAdapter.getItem(i));
                }
            }
            // With nothing checked, no dialog appears and nothing is deleted.
            if (videos.size() > 0) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.delete_downloaded_video)
                        .setMessage(R.string.confirm_delete_download)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Delete first, then rebuild, so the rebuilt list filters against
                                // the file names left after deletion.
                                deleteDownload(videos);
                                makeDownloadedList();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .create()
                        .show();
            }
        }

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows each video as a thumbnail, title, formatted play time and an optional mark. Recycled
     * rows are reused through a ViewHolder kept in the view tag.
     */
    private class SimpleVideoArrayAdapter extends ArrayAdapter<Video> {
        private LayoutInflater _inflater = null;
        private final int _resourceId;

        public SimpleVideoArrayAdapter(Context context, int resourceId) {
            super(context, resourceId);
            this._inflater = LayoutInflater.from(context);
            _resourceId = resourceId;
        }

        class ViewHolder {
            protected ImageView imgThumbnail;
            protected TextView txtTitle;
            protected TextView txtTime;
            protected ImageView customMark;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;

            // Only freshly inflated rows look up their child views; recycled rows get them back
            // from the tag set here.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = _inflater.inflate(_resourceId, null);

                viewHolder.imgThumbnail = (ImageView) view.findViewById(R.id.simple_video_thumbnail);
                viewHolder.txtTitle = (TextView) view.findViewById(R.id.simple_video_title);
                viewHolder.txtTime = (TextView) view.findViewById(R.id.simple_video_time);
                viewHolder.customMark = (ImageView) view.findViewById(R.id.custom_mark);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            final Video video = getItem(position);
            final String videoUrl = video.thumbnail;

            viewHolder.txtTitle.setText(video.title);
            viewHolder.txtTime.setText(Util.formatSeconds(video.playtime));
            Glide.with(getContext()).load(videoUrl).into(viewHolder.imgThumbnail);
            // Codes containing an underscore get the visible, tinted mark. All others hide it,
            // which also clears a mark left on a recycled row.
            if (video.code.contains("_")) {
                viewHolder.customMark.setVisibility(View.VISIBLE);
                viewHolder.customMark.setColorFilter(getResources().getColor(R.color.talsavo));
            } else {
                viewHolder.customMark.setVisibility(View.GONE);
            }

            // A recycled row keeps the checked state of its last position, so it is reset from the
            // list's own choice state. The cast needs the inflated root view to implement
            // Checkable.
            ListView listView = (ListView) parent;
            ((Checkable) view).setChecked(listView.isItemChecked(position));

            return view;
        }
    }
}
