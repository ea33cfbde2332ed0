/*
 * Shows an expandable list whose first group holds the user's bookmarked videos and whose other
 * groups are the user's own video lists, with a bucket checkbox on each video row and rename, edit
 * and delete actions on each list header. onCreateView builds the ListArrayAdapter, which reads
 * bookmarks and lists from the DataManager loaders when it is constructed. Dialog buttons and
 * loader listeners then change the adapter's lists and notify it. Playing a video or opening the
 * list editor sets mCreateActivity, and onResume uses that flag with mMyListActivity and mCurGroup
 * to decide whether to recheck only the bookmarks or to reload the lists as well.
 */
package com.talsavo.talsavo.fragments.videos;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.talsavo.talsavo.DataManager;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseRxableActivity;
import com.talsavo.talsavo.activities.BucketableActivity;
import com.talsavo.talsavo.activities.videos.VideoMyListActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.MyList;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoListOption;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoMyListFragment extends VideoBaseListFragment {
	private ListArrayAdapter mAdapter;
    /**
     * Set whenever this fragment starts another screen; onResume clears it, so a reload happens
     * once per return.
     */
    private boolean mCreateActivity;
    /**
     * True only when the screen started was the list editor, which may have changed the user's
     * lists.
     */
    private boolean mMyListActivity;

	private DataManager mDataManager;

	private String mBookmarkString;
	
	/**
	 * Group of the last clicked row or edited list; group 0 is the bookmarks, so any value above 0
	 * is a user list.
	 */
	private int mCurGroup;
	private int mCurChild;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_video_my_list, container, false);

		mDataManager = getDataManager();
		// Calls refresh on the list loader before the adapter built below reads lists from it.
		mDataManager.getMyListLoader().refresh();
		
		// Kept so the bookmarks header can format it on every bind without looking it up again.
		mBookmarkString = getActivity().getResources().getString(R.string.bookmark_videos);
		Button btnCreateNewList = (Button)view.findViewById(R.id.btn_create_new_list);
		btnCreateNewList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((BaseRxableActivity)getActivity()).makeNewMyListDialog("MyListButton", new long[] {}, new DataLoader.Listener<MyList>() {
					@Override
					public void onDataLoaded(MyList report) {
						mAdapter.addMyList(report);
					}
					
					@Override
					public void onListDataLoaded(List<MyList> data) {
					}
				});						
			}
		});
		
		mAdapter = new ListArrayAdapter(getActivity(), R.layout.list_video, R.layout.list_my_list);
		ExpandableListView listview = view.findViewById(R.id.mylist_listview);
		listview.setAdapter(mAdapter);
		listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// Returning false leaves the default click handling in place. The flags record that
			// the playback screen, not the list editor, was opened, so on return only the
			// bookmarks are rechecked.
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				mCurGroup = groupPosition;
				mCurChild = childPosition;
				Video selectedItem = (Video) mAdapter.getChild(mCurGroup, mCurChild);
				VideoMyListFragment.this.onPlayClicked(selectedItem);
                mCreateActivity = true;
                mMyListActivity = false;
				return false;
			}
		});
		
		return view;
	}

    @Override
	public void onResume() {
		if (mCreateActivity) {
			mCreateActivity = false;
			// For example, after editing the list in group 3 both conditions hold and the lists
			// are reloaded; after playing a video mMyListActivity is false, so only the bookmarks
			// are compared.
			boolean loadMyLists = (mMyListActivity && mCurGroup > 0);
			// The view is redrawn only when load reports that bookmarks or lists were replaced.
			if (mAdapter.load(loadMyLists))
				mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	/**
	 * Builds a bundle with the list's name, the activity's current bucket videos and a list option
	 * keyed by the list id, then opens the list editor. The flags set before starting it make
	 * onResume reload the lists when the user comes back.
	 */
	private void makeMyListActivity(MyList myList) {
		Bundle bundle;
		Intent intent;
		if (myList == null) {
			ArrayList<Video> selectedVideos = ((BucketableActivity)getActivity()).getBucketVideos();
			bundle = VideoMyListActivity.createBundle(
					myList.name,
					selectedVideos,
					VideoListOption.createMyListOption(myList.id)
			);
			intent = new Intent(getActivity(), VideoMyListActivity.class);
			intent.putExtras(bundle);

		} else {
			bundle = VideoMyListActivity.createBundle(
					myList.name,
					((BucketableActivity)getActivity()).getBucketVideos(),
					VideoListOption.createMyListOption(myList.id)
			);
			intent = new Intent(getActivity(), VideoMyListActivity.class);
			intent.putExtras(bundle);
		}
		mCreateActivity = true;
		mMyListActivity = true;
		getActivity().startActivity(intent);
	}
	
	@SuppressLint("InflateParams")
	public void editMyListDialog(final MyList mylist) {
		View innerView = getActivity().getLayoutInflater().inflate(R.layout.dialog_make_team, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Util.format(getResources().getString(R.string.edit_the_my_list), mylist.name));

		EditText edName = (EditText)innerView.findViewById(R.id.edit_new_team_name);
		edName.setText(mylist.name);

		builder.setView(innerView);
		builder.setCancelable(true);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText edName = (EditText)innerView.findViewById(R.id.edit_new_team_name);
				String name = edName.getText().toString();
				// Only a changed name is sent on; an empty one is refused in editMyList.
				if (!mylist.name.equals(name)) {
					editMyList(mylist, name);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}

	private void editMyList(MyList mylist, String name) {
		// A refused empty name leaves the list its old one.
		if (name == null || name.isEmpty()) {
			Toast.makeText(getActivity(), getResources().getString(R.string.enter_mylist_name), Toast.LENGTH_SHORT).show();
			return;
		}
		// The name is changed on the local object first, so the adapter shows it as soon as the
		// loader's listener re-sorts.
		mylist.name = name;
		mDataManager.getMyListLoader().updateMyList(mylist, new DataLoader.Listener<MyList>() {
			@Override
			public void onDataLoaded(MyList report) {
				// Re-sorting is needed because the change may alter the list's place under
				// MyList.comparator.
				mAdapter.sort();
			}
			
			@Override
			public void onListDataLoaded(List<MyList> data) {
			}
		});
	}

	/**
	 * The loader deletes only after OK; what happens afterwards is left to the caller's listener,
	 * which the list header uses to drop the list from the adapter.
	 */
	public void deleteMyListDialog(final MyList mylist, final DataLoader.Listener<MyList> deleteMyListListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(Util.format(getResources().getString(R.string.delete_the_my_list), mylist.name));
		builder.setMessage(getResources().getString(R.string.confirm_delete_the_my_list));
		builder.setCancelable(true);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDataManager.getMyListLoader().deleteMyList(mylist, deleteMyListListener);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		builder.show();
	}

	@Override
	public void videoSelectionChanged(Video video) {
		// Redraws so that bucket checkboxes and row colours match the changed selection; the
		// adapter may not exist yet if the view was never created.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Maps group 0 to the bookmarked videos and group n to mMyList entry n-1, whose children are
	 * looked up from the list's video ids. The bookmarks header and the list headers use separate
	 * view types.
	 */
	public class ListArrayAdapter extends BaseExpandableListAdapter {
		private LayoutInflater _inflater = null;

		private final int _resourceId;
		private final int _sectionResourceId;
		/**
		 * Kept sorted by sort(), except after the bulk addMyList, which appends only.
		 */
		private final List<MyList> mMyList = new ArrayList<>();
        /**
         * Null until the first load; replaced only when the bookmark ids change, and sorted with
         * Video.bookmarkComparator each time.
         */
        private List<Video> mBookmarks;

		class ViewHolder {
			protected ImageView imgThumbnail;
			protected TextView txtTitle;
			protected TextView txtTime;
			protected CheckBox chkBucket;
			protected ImageView customMark;
		}
		class SectionViewHolder {
			protected TextView txtSection;
			protected ImageView btnPlay;
		}

        /**
         * Compares by id and ignores order. Ids [1,2] against [2,1] count as unchanged; [1,2]
         * against [1,3] count as changed because 2 is not found; any difference in size counts as
         * changed.
         */
        private boolean bookmarksChanged(List<Video> prev, List<Video> cur) {
            boolean bSame = prev == cur;
            if (!bSame && prev.size() == cur.size()) {
                bSame = true;
                for (Video pv : prev) {
                    boolean bContained = false;
                    for (Video cv : cur) {
                        if (pv.id == cv.id) {
                            bContained = true;
                            break;
                        }
                    }
                    if (!bContained) {
                        bSame = false;
                        break;
                    }
                }
            }
            return !bSame;
        }
		/**
		 * Returns true when the view must be redrawn: bookmarks were loaded for the first time or
		 * their ids changed, or lists were requested.
		 */
		public boolean load(boolean bLoadMyLists) {
            List<Video> bookmarks = getDataManager().getVideoDataLoader().getBookmarks(null, null);
            boolean bRefresh = false;
            if (mBookmarks == null || bookmarksChanged(mBookmarks, bookmarks)) {
                bRefresh = true;
                mBookmarks = bookmarks;
                Collections.sort(mBookmarks, Video.bookmarkComparator);
            }

            if (bLoadMyLists) {
                bRefresh = true;
				mMyList.clear();
                // The list returned at once is appended; if the listener later delivers non-null
                // data, it replaces the contents and redraws.
                addMyList(mDataManager.getMyListLoader().getMyLists(new DataLoader.Listener<MyList>() {
					@Override
					public void onListDataLoaded(List<MyList> data) {
					    if (data != null) {
                            mMyList.clear();
                            for (MyList r : data) {
                                mMyList.add(r);
                            }
                            notifyDataSetChanged();
                        }
					}

					@Override
					public void onDataLoaded(MyList data) {
					}
				}));
            }
            return bRefresh;
        }

		/**
		 * Uses the outer mAdapter, which is this adapter once onCreateView has assigned it.
		 */
		public void sort() {
			Collections.sort(mMyList, MyList.comparator);
			mAdapter.notifyDataSetChanged();
		}
		public void addMyList(MyList myList) {
			mMyList.add(myList);
			sort();
		}
		/**
		 * Neither sorts nor notifies, so the constructor can call it through load(true) before the
		 * outer mAdapter is assigned.
		 */
		public void addMyList(List<MyList> myList) {
			for (MyList r : myList) {
				mMyList.add(r);
			}
		}
		public void removeMyList(MyList myList) {
			mMyList.remove(myList);
		}

		/**
		 * Loads bookmarks and lists straight away, so every group count is ready before the list
		 * view first asks.
		 */
		public ListArrayAdapter(Context context, int resourceId, int sectionResourceId) {
			_inflater = LayoutInflater.from(context);
			_resourceId = resourceId;
			_sectionResourceId = sectionResourceId;
			load(true);
		}
		
		// Group 0 holds the bookmarks; the following groups map to the user's lists.
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			if (groupPosition == 0) {
				return mBookmarks.get(childPosition);
			}
			MyList mylist = mMyList.get(groupPosition - 1);
			// List groups store only video ids; each child is turned into a Video object when it
			// is shown.
			return Video.idToObject(mylist.videos[childPosition]);
		}
    
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are just positions, which matches hasStableIds returning false.
			return childPosition;
		}
    
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final Video video = (Video) getChild(groupPosition, childPosition);
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = _inflater.inflate(_resourceId, null);
				holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.video_thumbnail);
				holder.txtTitle = (TextView) convertView.findViewById(R.id.video_title);
				holder.txtTime = (TextView) convertView.findViewById(R.id.video_time);
				holder.chkBucket = (CheckBox) convertView.findViewById(R.id.video_check);
				holder.customMark = (ImageView) convertView.findViewById(R.id.custom_mark);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.txtTitle.setText(video.title);
			holder.txtTime.setText(Util.formatSeconds(video.playtime));
            // The old listener is removed before setting the checked state; otherwise a recycled
            // row would fire it for the video it showed before.
            holder.chkBucket.setOnCheckedChangeListener(null);
			holder.chkBucket.setChecked(mCallback.isVideoInTheBucket(video.id));
            holder.chkBucket.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkView, boolean bChecked) {
                    if (bChecked) {
                        // If the bucket refuses the video, the box is unchecked again, which runs
                        // this listener with false and calls removeImageFromBucket.
                        if (!mCallback.addImageToBucket(video)) {
                            checkView.setChecked(false);
                        }
                    }
                    else {
                        mCallback.removeImageFromBucket(video);
                    }
					((View)checkView.getParent()).setBackgroundColor(getRowBackgroundColor(video.id));
                }
            });
			// The thumbnail is loaded into the recycled ImageView on every bind, so the previous
			// row's image is replaced.
			Glide.with(VideoMyListFragment.this.getContext()).load(video.thumbnail).into(holder.imgThumbnail);
			// Only videos whose code contains an underscore show the mark, tinted with the app
			// colour; all others hide it, which also clears it from recycled rows.
			if (video.code.contains("_")) {
				holder.customMark.setVisibility(View.VISIBLE);
				holder.customMark.setColorFilter(getResources().getColor(R.color.talsavo));
			}
			else {
                holder.customMark.setVisibility(View.GONE);
            }
			// Row colour depends on bucket state and is set again from the checkbox listener when
			// that state changes.
			convertView.setBackgroundColor(getRowBackgroundColor(video.id));
			return convertView;
		}
    
		@Override
		public int getChildrenCount(int groupPosition) {
			if (groupPosition == 0) {
				return mBookmarks.size();
			}
			MyList mylist = mMyList.get(groupPosition - 1);
			return mylist.videos.length;
		}
    
		@Override
		public Object getGroup(int groupPosition) {
			if (groupPosition == 0) {
				return mBookmarks;
			}
			return mMyList.get(groupPosition - 1);
		}
    
		@Override
		public int getGroupCount() {
			// One extra group for the bookmarks, so with no user lists the count is 1.
			return mMyList.size() + 1;
		}
    
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		View getBookmarkGroupView(View convertView) {
			SectionViewHolder sectionHolder;
			if(convertView == null) {
				sectionHolder = new SectionViewHolder();
				convertView = _inflater.inflate(_sectionResourceId, null);
				// Padding, bold centred text and the hidden play button are set only at inflate
				// time. This holds because getGroupType keeps bookmark headers from being reused
				// for list headers.
				convertView.setPadding(30, 30, 30, 30);
				sectionHolder.txtSection = (TextView) convertView.findViewById(R.id.item_group);
				sectionHolder.txtSection.setTypeface(null, Typeface.BOLD);
				sectionHolder.txtSection.setGravity(Gravity.CENTER);
				sectionHolder.btnPlay = (ImageView) convertView.findViewById(R.id.group_play);
				sectionHolder.btnPlay.setVisibility(View.GONE);
				convertView.setTag(sectionHolder);
			}
			else {
				sectionHolder = (SectionViewHolder) convertView.getTag();
			}
			// The label is followed by the count, for example " (3)" for three bookmarks.
			sectionHolder.txtSection.setText(Util.format("%s (%d)", mBookmarkString, mBookmarks.size()));
			return convertView;
		}

		View getMyListGroupView(View convertView, final MyList myList, final int groupPosition) {
			SectionViewHolder sectionHolder;
			if(convertView == null) {
				sectionHolder = new SectionViewHolder();
				convertView = _inflater.inflate(_sectionResourceId, null);
				sectionHolder.txtSection = (TextView) convertView.findViewById(R.id.item_group);
				sectionHolder.btnPlay = (ImageView) convertView.findViewById(R.id.group_play);

				convertView.setTag(sectionHolder);
			}
			else {
				sectionHolder = (SectionViewHolder) convertView.getTag();
			}
			// Shows the list name followed by the number of video ids it holds.
			sectionHolder.txtSection.setText(Util.format("%s (%d)", myList.name, myList.videos.length));

			// Rebound on every bind because a recycled header may now show a different list and
			// position.
			sectionHolder.btnPlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PopupMenu popup = new PopupMenu(getActivity(), v);
					// Empty lists get a separate menu resource.
					if (myList.videos.length > 0)
						popup.getMenuInflater().inflate(R.menu.my_list_popup, popup.getMenu());
					else
						popup.getMenuInflater().inflate(R.menu.my_list_empty, popup.getMenu());
					
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							switch(item.getItemId()) {
								case R.id.action_my_list_rename:
									editMyListDialog(myList);
									break;
								case R.id.action_edit_my_list:
									// Recording the group makes onResume's mCurGroup > 0 test
									// true, so the lists are reloaded after the editor closes.
									mCurGroup = groupPosition;
									makeMyListActivity(myList);
									break;
								case R.id.action_my_list_delete:
									// The list leaves the adapter only after the loader reports
									// that the deletion is done.
									deleteMyListDialog(myList, new DataLoader.Listener<MyList>() {
										@Override
										public void onDataLoaded(MyList data) {
											mAdapter.removeMyList(myList);
											mAdapter.notifyDataSetChanged();
										}
										
										@Override
										public void onListDataLoaded(List<MyList> data) {
										}
									});
									break;
							}
							// Returning false for every item tells PopupMenu that the click was
							// not consumed.
							return false;
						}
					});
					popup.show();
				}
			});
			return convertView;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (groupPosition == 0) {
				return getBookmarkGroupView(convertView);
			}
			MyList mylist = mMyList.get(groupPosition - 1);
			return getMyListGroupView(convertView, mylist, groupPosition);
		}

		// The bookmarks header and the list headers are laid out differently, so neither is
		// recycled as the other.
		@Override
		public int getGroupTypeCount() {
			return 2;
		}

		@Override
		public int getGroupType(int groupPosition) {
			// Type 0 for the bookmarks header and type 1 for every list header; this matches the
			// count of 2 above.
			return groupPosition == 0 ? 0 : 1;
		}
    
		@Override
		public boolean hasStableIds() {
			return false;
		}
    
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
    
}
