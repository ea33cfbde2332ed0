/*
 * Lists videos grouped by topic in an expandable list. The adapter is built once in onCreateView,
 * after the fragment arguments are applied. It asks the topic loader for the topics that match the
 * current filter, sorts them, and wraps each in a ListGroup that turns the topic's video ids into
 * Video objects. Tapping a video plays it through the inherited onPlayClicked. The checkboxes add
 * or remove videos from the bucket through the inherited callback, and videoSelectionChanged
 * redraws rows after bucket changes. The groups are fixed when the adapter is built; nothing in
 * this class loads the topics again.
 */
package com.talsavo.talsavo.fragments.videos;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.models.Feature;
import com.talsavo.talsavo.models.Video;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoGroupListFragment extends VideoBaseListFragment {

    /**
     * Created in onCreateView; videoSelectionChanged and the child-click listener both read it.
     */
    private ListArrayAdapter mAdapter;

    public VideoGroupListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_topic_list, container, false);

        Bundle args = getArguments();
        if (args != null) {
            // Must run before the adapter is constructed, because its constructor reads
            // mVideoListOption.filter.
            updateDataFromBundle(args);
        }

        // The topics and their videos are loaded inside this constructor, at this point only.
        mAdapter = new ListArrayAdapter(this.getActivity(), R.layout.list_video, R.layout.list_topic);

        ExpandableListView videoListView = (ExpandableListView) rootView.findViewById(R.id.video_listview_expandable);
        videoListView.setAdapter(mAdapter);
        videoListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The group and child positions map straight into the adapter's ListGroup list.
                Video video = (Video)mAdapter.getChild(groupPosition,childPosition);
                onPlayClicked(video);
                // Returning false leaves the click unconsumed, so the list's own child-click
                // handling still runs after playback starts.
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void videoSelectionChanged(Video video) {
        mAdapter.notifyDataSetChanged();
    }

    // ------------------------------ Adapter ---------------------------------------------
    private class ListArrayAdapter extends BaseExpandableListAdapter {

        private LayoutInflater _inflater = null;
        private final int _resourceId;
        private final int _sectionResourceId;

        /**
         * One entry per topic, in sorted order; filled only by the constructor.
         */
        private final List<ListGroup> mTopics = new ArrayList<>();

        public ListArrayAdapter(Context context, int resourceId, int sectionResourceId) {
            this._inflater = LayoutInflater.from(context);
            this._resourceId = resourceId;
            this._sectionResourceId = sectionResourceId;

            List<Feature> topics = getDataManager().getTopicDataLoader()
                    .getFilteredTopics(mVideoListOption.filter, null);

            // sort topics.
            Collections.sort(topics, Feature.comparator);
            // Each topic becomes one group, and the group order follows the sort.
            for ( Feature topic : topics ) {
                mTopics.add(new ListGroup(topic));
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The videos were resolved when the ListGroup was built, so no lookup happens during
            // binding.
            return this.mTopics.get(groupPosition).videos.get(childPosition);
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            final Video video = (Video) getChild(groupPosition, childPosition);

            ViewHolder vh;
            // Layouts and subview lookups happen only for new rows; recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = _inflater.inflate(_resourceId, null);

                vh.imgThumbnail =  (ImageView)convertView.findViewById(R.id.video_thumbnail);
                vh.txtTitle = (TextView)convertView.findViewById(R.id.video_title);
                vh.txtTime = (TextView)convertView.findViewById(R.id.video_time);
                vh.chkBucket = (CheckBox)convertView.findViewById(R.id.video_check);
                vh.customMark = (ImageView) convertView.findViewById(R.id.custom_mark);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            vh.txtTitle.setText(video.title);
            vh.txtTime.setText(Util.formatSeconds(video.playtime));

            // detach the listener so that setChecked below does not fire it
            vh.chkBucket.setOnCheckedChangeListener(null);
            // Reads the bucket for this video so a recycled row does not carry over another
            // video's check.
            vh.chkBucket.setChecked(mCallback.isVideoInTheBucket(video.id));
            vh.chkBucket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                    if (isChecked) {
                        // if not possible, don't be checked.
                        if (mCallback.addImageToBucket(video) == false) {
                            // Unchecking here fires this listener again with isChecked false,
                            // which sends the same video to removeImageFromBucket.
                            view.setChecked(false);
                        }
                    } else {
                        mCallback.removeImageFromBucket(video);
                    }

                    ((View) view.getParent()).setBackgroundColor(getRowBackgroundColor(video.id));
                }
            });

            // Glide replaces any earlier request on the recycled ImageView.
            Glide.with(getContext()).load(video.thumbnail).into(vh.imgThumbnail);

            // A code containing an underscore shows the mark tinted with the talsavo color. Both
            // branches set visibility because a recycled row may still have the mark shown from
            // its previous video.
            if (video.code.contains("_")) {
                vh.customMark.setVisibility(View.VISIBLE);
                vh.customMark.setColorFilter(getResources().getColor(R.color.talsavo));
            } else {
                vh.customMark.setVisibility(View.GONE);
            }

            // The row color is applied on every bind, since a recycled row keeps the color of its
            // last video.
            convertView.setBackgroundColor(getRowBackgroundColor(video.id));
            return convertView;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions within the group, matching hasStableIds returning false.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Counts the resolved videos, which can be fewer than the topic's ids.
            return this.mTopics.get(groupPosition).videos.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.mTopics.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.mTopics.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final ListGroup listGroup = (ListGroup) getGroup(groupPosition);

            SectionViewHolder vh;
            if (convertView == null) {
                vh = new SectionViewHolder();
                convertView = _inflater.inflate(_sectionResourceId, null);

                vh.txtSection = (TextView) convertView.findViewById(R.id.item_group);
                convertView.setTag(vh);
            } else {
                vh = (SectionViewHolder)convertView.getTag();
            }

            // The count appears only for non-empty topics: a topic named Cooking with 3 videos
            // reads "Cooking (3)", and an empty one reads just "Cooking".
            if ( listGroup.videos.size() > 0 ) {
                final String title = Util.format("%s (%d)", listGroup.topic.name, listGroup.videos.size());
                vh.txtSection.setText(title);
            } else {
                final String title = Util.format("%s", listGroup.topic.name );
                vh.txtSection.setText(title);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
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
    } // end of adapter

    /**
     * Pairs a topic with the videos its ids resolve to; the constructor fills the list once.
     */
    private class ListGroup {
        ArrayList<Video> videos = new ArrayList<>();
        Feature topic;

        ListGroup(Feature topic) {
            this.topic = topic;
            addVideos(topic.videos);
        }

        /**
         * A null array leaves the group empty. Each id is looked up first as a public video and
         * then as a private one, and an id that matches neither is skipped, so videos.size() can
         * be smaller than vids.length.
         */
        void addVideos(long[] vids) {
            if ( vids == null )
                return;

            for ( int i = 0; i < vids.length; i++ ) {
                Video video = Video.idToObject(vids[i]);
                if ( video != null ) {
                    videos.add(video);
                    // Skips the private lookup once a public match is found, so each id adds at
                    // most one video.
                    continue;
                }

                video = Video.idToPrivateObject(vids[i]);
                if ( video != null ) {
                    videos.add(video);
                }
            }
        }
    }
}
