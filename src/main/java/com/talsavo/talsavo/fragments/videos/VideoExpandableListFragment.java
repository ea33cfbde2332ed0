/*
 * Shows videos in an expandable list of groups: featured videos that match the current filter,
 * then bookmarks, then one group for each user list, with each title carrying its video count.
 * onCreateView first applies any fragment arguments, then builds the header list and the
 * header-to-videos map together so both hold the same title strings. It hands both to the inner
 * adapter and opens the first group. The adapter finds every group's videos by looking its header
 * title up in the map, so the list and the map must stay in step. Checkbox changes on video rows
 * go to the inherited callback, and videoSelectionChanged redraws the rows afterwards.
 */
package com.talsavo.talsavo.fragments.videos;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.loaders.VideoDataLoader;
import com.talsavo.talsavo.models.MyList;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoListOption;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Relies on the inherited mVideoListOption, mCallback and getRowBackgroundColor, so
 * updateDataFromBundle has to run before the groups are built.
 */
public class VideoExpandableListFragment extends VideoBaseListFragment {

    /**
     * Set only in onCreateView; videoSelectionChanged dereferences it, so it needs the view to
     * have been created first.
     */
    private VideoArrayAdapter mAdapter;

    public VideoExpandableListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_video_list_expandable, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // Runs before getAllGroupVideos so the featured group uses whatever filter the
            // arguments carry.
            updateDataFromBundle(args);
        }

        List<String> listDataHeader = new ArrayList<>();
        // getAllGroupVideos fills listDataHeader as a side effect, in display order, and returns
        // the map keyed by those same titles.
        final HashMap<String, List<Video>> listDataChild = getAllGroupVideos(listDataHeader, mVideoListOption);

        mAdapter = new VideoArrayAdapter(this.getActivity(), R.layout.list_video, R.layout.list_group, listDataHeader, listDataChild);

        ExpandableListView videoListView = (ExpandableListView) rootView.findViewById(R.id.video_listview_expandable);

        videoListView.setAdapter(mAdapter);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        // Index 0 always exists because getAllGroupVideos adds the featured and bookmark groups
        // unconditionally, even when they are empty.
        videoListView.expandGroup(0);

        return rootView;
    }

    /**
     * Builds the groups in display order and returns them keyed by title. A user list named Trip
     * holding 4 videos becomes the title "Trip (4)". Because the titles are the map keys, they
     * must differ from group to group.
     */
    private HashMap<String,List<Video>> getAllGroupVideos(List<String> groupList, VideoListOption videoListOption) {
        HashMap<String,List<Video>> listDataChild = new HashMap<>();
        String headerTitle;
        List<Video> videos;

        VideoDataLoader videoLoader = getDataManager().getVideoDataLoader();

        // The featured group is filtered by the option's filter and counted after loading.
        videos = videoLoader.getFilteredVideos(videoListOption.filter, null);
        headerTitle = Util.format(getResources().getString(R.string.term_featured_count), videos.size());
        groupList.add(headerTitle);
        listDataChild.put(headerTitle,  videos);

        // Bookmarks come from the video loader, with both arguments null.
        videos = videoLoader.getBookmarks(null, null);
        headerTitle = Util.format(getResources().getString(R.string.term_bookmark_count), videos.size());
        groupList.add(headerTitle);
        listDataChild.put(headerTitle, videos);

        for ( MyList mylist : getDataManager().getMyListLoader().getMyLists(null) ) {
            // The count in the title is the size of the converted list, not the length of the
            // stored id array.
            videos = Video.videoIdsToVideoList(mylist.videos);
            headerTitle = Util.format("%s (%d)",mylist.name,videos.size());
            groupList.add(headerTitle);
            listDataChild.put(headerTitle, videos);
        }

        return listDataChild;
    }

    @Override
    public void videoSelectionChanged(Video video) {
        // Redraws the bound rows so the checkboxes and row colors read the bucket state again.
        mAdapter.notifyDataSetChanged();
    }

    // ------------------------------ Adapter ---------------------------------------------
    private class VideoArrayAdapter extends BaseExpandableListAdapter {

        private LayoutInflater _inflater = null;
        private final int _resourceId;
        private final int _sectionResourceId;

        private final List<String> _listDataHeader; // header titles
        /**
         * Holds the same keys as _listDataHeader; getChild and getChildrenCount reach a group's
         * videos through its title.
         */
        private final HashMap<String, List<Video>> _listDataChild;

        public VideoArrayAdapter(Context context, int resourceId, int sectionResourceId,
                                 List<String> listDataHeader,
                                 HashMap<String, List<Video>> listChildData) {
            this._inflater = LayoutInflater.from(context);
            this._resourceId = resourceId;
            this._sectionResourceId = sectionResourceId;
            this._listDataHeader = listDataHeader;
            this._listDataChild = listChildData;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Goes from position to title to video list, so the map must hold an entry for every
            // header.
            return this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions, unique only within one group, which is why hasStableIds
            // returns false.
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Video video = (Video) getChild(groupPosition, childPosition);

            ViewHolder vh;
            // Only a new row inflates the layout and caches its subviews; a recycled row takes its
            // holder back from the tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = _inflater.inflate(_resourceId, null);

                vh.imgThumbnail =  (ImageView)convertView.findViewById(R.id.video_thumbnail);
                vh.txtTitle = (TextView)convertView.findViewById(R.id.video_title);
                vh.txtTime = (TextView)convertView.findViewById(R.id.video_time);
                vh.chkBucket = (CheckBox)convertView.findViewById(R.id.video_check);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            vh.txtTitle.setText(video.title);
            vh.txtTime.setText(Util.formatSeconds(video.playtime));

            // detach the listener so that setChecked below does not fire it
            vh.chkBucket.setOnCheckedChangeListener(null);
            // The checkbox state comes from the bucket rather than from the recycled view, so a
            // reused row never shows the previous video's state.
            vh.chkBucket.setChecked(mCallback.isVideoInTheBucket(video.id));
            vh.chkBucket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    if (isChecked) {
                        // if not possible, don't be checked.
                        if (mCallback.addImageToBucket(video) == false) {
                            // This call fires the listener again with isChecked false, which
                            // passes the same video to removeImageFromBucket.
                            view.setChecked(false);
                        }
                    } else {
                        mCallback.removeImageFromBucket(video);
                    }

                    ((View) view.getParent()).setBackgroundColor(getRowBackgroundColor(video.id));
                }
            });

            // Glide replaces any earlier request on the reused ImageView, so a recycled row does
            // not keep an old thumbnail.
            Glide.with(getContext()).load(video.thumbnail).into(vh.imgThumbnail);

            // The row color is set at bind time from the bucket state; the checkbox listener
            // recolors the row again after each change.
            convertView.setBackgroundColor(getRowBackgroundColor(video.id));
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this._listDataHeader.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this._listDataHeader.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions as well.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final String viewTitle = (String) getGroup(groupPosition);

            SectionViewHolder vh;
            if (convertView == null) {
                vh = new SectionViewHolder();
                convertView = _inflater.inflate(_sectionResourceId, null);

                vh.txtSection = (TextView) convertView.findViewById(R.id.item_group);
                convertView.setTag(vh);
            } else {
                vh = (SectionViewHolder)convertView.getTag();
            }

            vh.txtSection.setText(viewTitle);
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Video rows report as selectable, so clicks on them reach the list.
            return true;
        }

        // view-holders  -----------------------
        class ViewHolder {
            protected ImageView imgThumbnail;
            protected TextView txtTitle;
            protected TextView txtTime;
            protected CheckBox chkBucket;
        }

        class SectionViewHolder {
            protected TextView txtSection;
        }
    } // end of adapter

}
