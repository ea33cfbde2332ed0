/*
 * Shows the video lists as pages of a ViewPager driven by a row of TabHost tabs: a recommended
 * list, a topic (group) list that is left out when mB2BGroup is true, and a personal list.
 * initTabHostViewPager builds the tabs and the pages in the same order, so a tab index is also a
 * page index, and onTabChanged and onPageSelected keep the two in step. The PagerAdapter records
 * which pages are VideoBaseListFragment instances. refreshVideoList, videoSelectionChanged and
 * videoSelectionChangedByOther use those positions to pass updates to those pages. Those public
 * methods read mPagerAdapter, so they need the view to have been created first.
 */
package com.talsavo.talsavo.fragments.videos;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.Feature;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.models.VideoFilter;
import com.talsavo.talsavo.models.VideoListOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VideoTabFragment extends BaseFragment implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {
    public static final String TAG = "tab_fragment";

    private TabHost mTabHost;
    private ViewPager mViewPager;
    /**
     * Read in onCreateView from the account loader. When true, both the topic tab and its group
     * page are skipped, giving two tabs and two pages instead of three.
     */
    private boolean mB2BGroup = false;
    private PagerAdapter mPagerAdapter;


    public VideoTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be read before the tabs and pages are built, because both of them branch on it.
        mB2BGroup = getDataManager().getAccountUserLoader().isB2BGroup();
        return initTabHostViewPager(inflater, container, savedInstanceState);
    }

    View initTabHostViewPager(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vw = inflater.inflate(R.layout.fragment_video_tab, container, false);

        Bundle bundle = getArguments();
        // The arguments must hold a parcelable under "option". The list page gets the same bundle
        // unchanged, and its filter seeds the group page.
        VideoListOption option = bundle.getParcelable("option");

        // The group list is built from the same filter as the incoming "option".
        VideoListOption groupOpt = VideoListOption.createFeatureOption(option.filter);
        Bundle groupBundle = new Bundle();
        groupBundle.putParcelable("option", groupOpt);



        String titleRecommended = getResources().getString(R.string.section_recommended);
		String titleTopic = getResources().getString(R.string.section_topic);
        String titleMyList = getResources().getString(R.string.section_my_list);
        mTabHost = (TabHost)vw.findViewById(android.R.id.tabhost);

        // setup() is required before addTab when the TabHost is inflated from a layout rather than
        // hosted by a TabActivity.
        mTabHost.setup();

        TabHost.TabSpec tspec1 = mTabHost.newTabSpec(VideoBaseListFragment.TAG);

        tspec1.setIndicator(titleRecommended);
        // The tab content is an empty view. The real content lives in the ViewPager, so the tabs
        // serve only as indicators.
        tspec1.setContent(new VideoTabFragment.TabFactory(getActivity()));
        mTabHost.addTab(tspec1);

        if( !mB2BGroup ) {
            TabHost.TabSpec tspec2 = mTabHost.newTabSpec(VideoBaseListFragment.TAG_TOPIC);
            tspec2.setIndicator(titleTopic);
            tspec2.setContent(new VideoTabFragment.TabFactory(getActivity()));
            mTabHost.addTab(tspec2);
        }

        TabHost.TabSpec tspec3 = mTabHost.newTabSpec("mylist");
        tspec3.setIndicator(titleMyList);
        tspec3.setContent(new VideoTabFragment.TabFactory(getActivity()));
        mTabHost.addTab(tspec3);

        // Registered after all tabs are added, so adding tabs does not fire it; only the restore
        // below and user taps do.
        mTabHost.setOnTabChangedListener(this);

        // The saved tag picks the tab by name, so "mylist" lands on index 2 normally or index 1
        // when mB2BGroup is true.
        if(savedInstanceState != null){
            mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); // set the tab as per the saved state
        }

        // Sets every tab label, two or three of them, to 16sp.
        for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView)mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(16);
        }

        // Pages follow the tab order with the same mB2BGroup check. Without it the order is list
        // 0, group 1, my list 2; with it, list 0 and my list 1.
        List<Fragment> fragments = new Vector<Fragment>();
        fragments.add(Fragment.instantiate(getActivity(), VideoListFragment.class.getName(), bundle));
        if( !mB2BGroup ) {
            fragments.add(Fragment.instantiate(getActivity(), VideoGroupListFragment.class.getName(), groupBundle));
        }
        // The personal list page receives no arguments.
        fragments.add(Fragment.instantiate(getActivity(), VideoMyListFragment.class.getName(), null));

        // The child fragment manager is used because the pages are nested inside this fragment.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager(), fragments);

        mViewPager = (ViewPager)vw.findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);

        // Swipes reach onPageSelected, which moves the tab to match the page.
        mViewPager.setOnPageChangeListener(this);
        return vw;
    }

    /**
     * Supplies placeholder tab content: each call returns a new empty view with a minimum size of
     * zero.
     */
    class TabFactory implements TabHost.TabContentFactory
    {
        private final Context mContext;

        public TabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    /**
     * Holds the page fragments in tab order. At construction it records the positions of those
     * that are VideoBaseListFragment; only those positions receive refreshes and selection
     * changes.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments;
        ArrayList<Integer> videoFragmentsIndexes;

        public PagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
            videoFragmentsIndexes = new ArrayList<Integer>();
            int index = 0;
            // Scans the initial list once. For instance, if only positions 0 and 2 hold
            // VideoBaseListFragment, videoFragmentsIndexes becomes [0, 2].
            for(Fragment fragment : fragments) {
                if( fragment instanceof  VideoBaseListFragment) {
                    videoFragmentsIndexes.add(index);
                }
                ++index;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * A page that the child fragment manager restored replaces the new instance in the list,
         * so refreshes and selections reach the fragment on screen.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.set(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        ArrayList<Integer> getAllListFragmentPosition() {
            return videoFragmentsIndexes;
        }

        /**
         * Returns the recorded positions except thisListPosition. With [0, 1, 2] and 1 given, it
         * returns [0, 2]; a position that is not recorded leaves the list whole.
         */
        ArrayList<Integer> getOthersListFragmentPosition(int thisListPosition) {
            ArrayList<Integer> indexes = new ArrayList<Integer>();
            for(Integer i : videoFragmentsIndexes) {
                if(thisListPosition != i) {
                    indexes.add(i);
                }
            }

            return indexes;
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // The tab index is used directly as the page index, which holds because tabs and pages
        // were added in the same order.
        int pos = this.mTabHost.getCurrentTab();
        // A restored tab is set before the pager exists; the pager restores its own page.
        if (this.mViewPager != null)
            this.mViewPager.setCurrentItem(pos);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab indicator on the page the user swiped to.
        this.mTabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The tag saved here is read back in initTabHostViewPager. Without a view there is no tab.
        if (mTabHost != null)
            outState.putString("tab", mTabHost.getCurrentTabTag()); //save the tab selected
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that onSaveInstanceState and the loader callback in getFeatureName skip the
        // tabs once the view is gone.
        mTabHost = null;
    }

    /**
     * Casts each page at the given positions to VideoBaseListFragment; the positions come from the
     * adapter, which records only such pages.
     */
    void applyNotify(ArrayList<Integer> indexes, Video selVideo) {
        for(int i : indexes) {
            VideoBaseListFragment fragment = (VideoBaseListFragment)mPagerAdapter.getItem(i);
            fragment.videoSelectionChanged(selVideo);
        }
    }

    /**
     * Sends the same video list to every recorded list page, whichever tab is showing.
     */
    public void refreshVideoList(List<Video> videos) {
        ArrayList<Integer> allVideoFragmentsIndexes = mPagerAdapter.getAllListFragmentPosition();
        for(Integer i : allVideoFragmentsIndexes) {
            VideoBaseListFragment fragment = (VideoBaseListFragment)mPagerAdapter.getItem(i);
            fragment.refreshList(videos);
        }
    }

    public void videoSelectionChanged(Video selVideo) {
        ArrayList<Integer> indexes = mPagerAdapter.getAllListFragmentPosition();
        applyNotify(indexes, selVideo);
    }

    /**
     * Skips the page at the current tab index and notifies only the other list pages.
     */
    public void videoSelectionChangedByOther(Video selVideo) {
        ArrayList<Integer> indexes = mPagerAdapter.getOthersListFragmentPosition(mTabHost.getCurrentTab());
        applyNotify(indexes, selVideo);
    }

    /**
     * Returns the name of the feature the loader hands back at once for filter. When the list
     * callback later brings a non-null list while the view exists, it finds the matching feature
     * and writes its name into the first tab's label.
     */
    String getFeatureName(final VideoFilter filter) {
        Feature feature = getDataManager().getFeatureDataLoader().getValidFeature(filter, new DataLoader.Listener<Feature>() {
            @Override
            public void onDataLoaded(Feature data) {

            }

            @Override
            public void onListDataLoaded(List<Feature> listData) {
                if(listData != null && mTabHost != null) {
                    Feature feature = getDataManager().getFeatureDataLoader().findValid(listData, filter);
                    TextView tv = (TextView)mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
                    tv.setText(feature.name);
                }
            }
        });

        return feature.name;
    }
}
