/*
 * Shows one flat list of videos split into category sections, each headed by a separator row that
 * carries the section's video count. onCreateView applies the arguments, stores the data manager,
 * wires up the adapter and calls refreshList. refreshList picks a video source from the list mode
 * and from whether isB2BGroup holds, sorts unless the mode is MY_LIST, and rebuilds the adapter
 * through makeListItem. The FILTERED_LIST and FEATURE sources also take a listener that later
 * calls updateList with the list the loader delivers. The adapter serves two row kinds that match
 * the ListItem type constants. Tapping a video row plays it, and checkboxes change the bucket
 * through the inherited callback.
 */
package com.talsavo.talsavo.fragments.videos;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talsavo.talsavo.DataManager;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.VideoDataLoader;
import com.talsavo.talsavo.models.Category;
import com.talsavo.talsavo.models.Feature;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoFilter;
import com.talsavo.talsavo.models.VideoListOption;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoListFragment extends VideoBaseListFragment {

    /**
     * Assigned in onCreateView before refreshList, which reaches it through getProperVideos and
     * getFeatureVideos.
     */
    private DataManager mDataManager;
    /**
     * Filled by updateList, which is the only place the rows are replaced.
     */
    private VideoArrayAdapter  mAdapter;

    public VideoListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_list, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // Runs before refreshList so the first load uses the mode, filter and list id from the
            // arguments.
            updateDataFromBundle(args);
        }

        mDataManager = getDataManager();

        mAdapter = new VideoArrayAdapter(this.getActivity(), R.layout.list_video, R.layout.list_item_section);
        ListView videoListView = (ListView) rootView.findViewById(R.id.video_listview);
        videoListView.setAdapter(mAdapter);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ListItem item = (ListItem) parent.getItemAtPosition(position);
                // Separators are already disabled in the adapter; this check also keeps a section
                // row from being passed on as a video.
                if ( item.type == ListItem.TYPE_ITEM )
                    onPlayClicked(item.video);
            }
        });

        // init loading.
        refreshList(null);
        return rootView;
    }

    @Override
    public void refreshList(List<Video> ext) {
        // A non-null ext list is shown as given, otherwise the list is loaded for the current
        // option; both paths go through the same sort rule.
        List<Video> videos = (ext != null ) ? ext : getProperVideos(mVideoListOption);
        // no sorting for my lists
        updateList(videos, mVideoListOption.mode != VideoListOption.Mask.MY_LIST);
    }

    private void updateList(List<Video> videos, boolean sorted) {
        if (sorted) {
            // Sorts the passed list in place before it is grouped into sections.
            Collections.sort(videos, Video.videoComparator);
        }

        // Replaces every row, so a later listener callback can swap in a whole new list at any
        // time.
        mAdapter.clear();
        mAdapter.addAll(makeListItem(videos));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * When isB2BGroup holds, videos come from the private loader or are converted to private
     * lists, and any other mode, FEATURE included, yields an empty list. Otherwise the
     * FILTERED_LIST and FEATURE modes also register listeners that rebuild the rows through
     * updateList when their loader reports data.
     */
    private List<Video> getProperVideos(VideoListOption option) {
        List<Video> videos;
        VideoDataLoader videoLoader = mDataManager.getVideoDataLoader();

        if ( mDataManager.getAccountUserLoader().isB2BGroup() ) {
            switch (option.mode) {
                case FILTERED_LIST:
                    videos = mDataManager.getPrivateDataLoader().getmAllVideos();
                    break;
                case BOOKMARK:
                    videos = Video.getPrivateList(videoLoader.getBookmarks(null, null));
                    break;
                case MY_LIST:
                    // The getMyList result is dereferenced directly, so option.myListId must name
                    // an existing list.
                    videos = Video.videoIdsToPrivateList(mDataManager.getMyListLoader().getMyList(option.myListId).videos);
                    break;
                default:
                    videos = new ArrayList<>();
                    break;
            }
        } else {
            switch (option.mode) {
            case FILTERED_LIST:
                // The returned list fills the rows now; the listener below replaces them when the
                // loader calls back.
                videos = videoLoader.getFilteredVideos(option.filter,
                    new DataLoader.Listener<Video>() {
                            @Override
                            public void onListDataLoaded(List<Video> videos) {
                                if (videos != null) {
                                    // A null list leaves the current rows in place; a non-null one
                                    // is always sorted.
                                    updateList(videos, true);
                                }
                            }

                            @Override
                            public void onDataLoaded(Video data) {
                            }
                });
                break;
            case BOOKMARK:
                videos = videoLoader.getBookmarks(null, null);
                break;
            case MY_LIST:
                // Converts the list's stored ids, keeping their stored order, since refreshList
                // skips sorting for MY_LIST.
                videos = Video.videoIdsToVideoList(mDataManager.getMyListLoader().getMyList(option.myListId).videos);
                break;
            case FEATURE:
                videos = getFeatureVideos(option.filter);
                break;
            default:
                videos = new ArrayList<>();
                break;
            }
        }

        return videos;
    }

    ArrayList<Video> getFeatureVideos(final VideoFilter filter) {
        Feature feature;
        ArrayList<Video> videos;

        // The returned feature gives the first list. The listener later rebuilds the rows, sorted,
        // from whichever loaded feature findValid picks for the same filter.
        feature = mDataManager.getFeatureDataLoader().getValidFeature(filter, new DataLoader.Listener<Feature>() {
                    @Override
                    public void onListDataLoaded(List<Feature> features) {
                        Feature f = mDataManager.getFeatureDataLoader().findValid(features, filter);
                        List<Video> videos = Video.videoIdsToVideoList(f.videos);
                        updateList(videos, true);
                    }

                    @Override
                    public void onDataLoaded(Feature data) {
                    }
                });

        // feature is dereferenced here, so getValidFeature has to return an object at this point.
        videos = Video.videoIdsToVideoList(feature.videos);
        return videos;
    }

    @Override
    public void videoSelectionChanged(Video video) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Makes a single pass that opens a new section whenever a video's category differs from the
     * previous one, and writes each section's count into its separator once that section ends.
     * Categories A, A, B give separator A (2), v1, v2, separator B (1), v3. Equal categories that
     * are not next to each other get separate sections, so an unsorted MY_LIST can repeat a
     * heading.
     */
    private List<ListItem> makeListItem(List<Video> videos) {
        ArrayList<ListItem> listItems = new ArrayList<>();

        int childCount = 0;
        ListItem listItem = null;
        char oldCat = ' ';

        for (Video video : videos) {
            char nowCat = video.getCategory();
            if ( oldCat != nowCat ) {
                if ( listItem != null ) {
                    // Closes the previous section with its count before the new separator is
                    // created.
                    listItem.childrenCount = childCount;
                    childCount = 0;
                }
                oldCat = nowCat;

                listItem = new ListItem(ListItem.TYPE_SEPARATOR,
                        Category.toString(getActivity(), nowCat), null);
                listItems.add(listItem);
            }
            listItems.add(new ListItem(ListItem.TYPE_ITEM, null, video));
            childCount++;
        }

        // Stores the last section's count; an empty input skips this and returns no rows.
        if ( listItem != null ) {
            listItem.childrenCount = childCount;
        }
        return listItems;
    }

    // ------------------------------ Adapter ---------------------------------------------
    private class VideoArrayAdapter extends ArrayAdapter<ListItem> {

        private LayoutInflater _inflater = null;
        private final int _resourceId;
        private final int _sectionResourceId;

        public VideoArrayAdapter(Context context, int resourceId, int sectionResourceId) {
            // resourceId goes to ArrayAdapter, but getView below inflates every row itself.
            super(context, resourceId);
            this._inflater = LayoutInflater.from(context);
            this._resourceId = resourceId;
            this._sectionResourceId = sectionResourceId;
        }

        @Override
        public int getItemViewType(int position) {
            ListItem item =  getItem(position);
            // The type constants double as view types, so they have to stay between 0 and
            // getViewTypeCount() minus one.
            return item.type;
        }

        @Override
        public boolean isEnabled(int position) {
            ListItem item = getItem(position);
            // Only video rows can be clicked or selected.
            return (item.type == ListItem.TYPE_ITEM);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ListItem item = getItem(position);
            View ret = convertView;

            // Because getItemViewType keeps the two kinds apart, any convertView passed in was
            // built for the same kind of row, which keeps the tag casts in both builders valid.
            if ( item.type == ListItem.TYPE_ITEM )
                ret = this.getItemView(ret, parent, item);
            else
                ret = this.getSectionView(ret, parent, item);

            return ret;
        }

        public View getItemView(View convertView, ViewGroup parent, final ListItem item) {
            ViewHolder vh;
            View ret;

            // A new row inflates its layout and caches the subviews; a recycled row takes its
            // holder from the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                ret = _inflater.inflate(_resourceId, null);

                vh.imgThumbnail =  (ImageView)ret.findViewById(R.id.video_thumbnail);
                vh.txtTitle = (TextView)ret.findViewById(R.id.video_title);
                vh.txtTime = (TextView)ret.findViewById(R.id.video_time);
                vh.chkBucket = (CheckBox)ret.findViewById(R.id.video_check);
                vh.customMark = (ImageView) ret.findViewById(R.id.custom_mark);

                ret.setTag(vh);
            } else {
                ret = convertView;
                vh = (ViewHolder)ret.getTag();
            }

            final Video video = item.video;
            vh.txtTitle.setText(video.title);
            vh.txtTime.setText(Util.formatSeconds(video.playtime));

            // detach the listener so that setChecked below does not fire it
            vh.chkBucket.setOnCheckedChangeListener(null);
            // Reads the bucket for this video so a recycled row does not keep the previous video's
            // check.
            vh.chkBucket.setChecked(mCallback.isVideoInTheBucket(video.id));
            vh.chkBucket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
                    // Uses the item captured when this row was bound, which the listener set just
                    // below refers to.
                    final Video video = item.video;
                    if ( isChecked ) {
                        // if not possible, don't be checked.
                        if ( mCallback.addImageToBucket(video) == false ) {
                            // This fires the listener again with isChecked false, which removes
                            // the same video from the bucket.
                            cb.setChecked(false);
                        }
                    } else {
                        mCallback.removeImageFromBucket(video);
                    }

                    ((View) cb.getParent()).setBackgroundColor(getRowBackgroundColor(video.id));
                }
            });

            // Glide replaces any earlier request on the recycled ImageView.
            Glide.with(getContext()).load(video.thumbnail).into(vh.imgThumbnail);
            // An underscore in the code shows the tinted mark; otherwise the mark is set to GONE,
            // so a recycled row drops a mark left from its previous video.
            if ( video.code.contains("_")) {
                vh.customMark.setVisibility(View.VISIBLE);
                vh.customMark.setColorFilter(getResources().getColor(R.color.talsavo));
            } else {
                vh.customMark.setVisibility(View.GONE);
            }

            // The color is applied on every bind because recycled rows keep their last color.
            ret.setBackgroundColor(getRowBackgroundColor(video.id));
            return ret;
        }

        public View getSectionView(View convertView, ViewGroup parent, final ListItem item) {
            SectionViewHolder vh;
            View view;

            if (convertView == null) {
                vh = new SectionViewHolder();
                view = _inflater.inflate(_sectionResourceId, null);

                vh.txtSection = (TextView) view.findViewById(R.id.item_section);
                view.setTag(vh);
            } else {
                view = convertView;
                vh = (SectionViewHolder)convertView.getTag();
            }

            // Shows the label with the count makeListItem stored, for example "Drama (2)" for a
            // section of two videos.
            vh.txtSection.setText(Util.format("%s (%d)", item.section, item.childrenCount));
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, matching TYPE_ITEM and TYPE_SEPARATOR.
            return 2;
        }

        // view-holders  -----------------------
        class ViewHolder {
            protected ImageView imgThumbnail;
            protected TextView txtTitle;
            protected TextView txtTime;
            protected CheckBox chkBucket;
            protected ImageView customMark;
        }

        class SectionViewHolder {
            protected TextView txtSection;
        }
    }

    /**
     * One adapter row: a video when type is TYPE_ITEM, or a section heading with a label and
     * childrenCount when type is TYPE_SEPARATOR.
     */
    private class ListItem {
        public static final int TYPE_ITEM = 0;
        public static final int TYPE_SEPARATOR = 1;

        public int type;            // 0:video, 1:title
        public String section;
        public Video video;
        /**
         * Used only on separators; makeListItem sets it once the section's videos have been
         * counted.
         */
        public int childrenCount;

        public ListItem(int type, String section, Video video) {
            this.type = type;
            this.section = section;
            this.video = video;
        }
    }
}
