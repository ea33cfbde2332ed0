/*
 * Hosts a video bucket list for sending videos to one patient. onCreate sets the layout and reads
 * the extras written by createBundle. It passes the team, country code and number to the
 * BucketableActivity base and adds a VideoBucketFragment configured with the given
 * VideoListOption. The fragment is added only on a fresh start, because after recreation the
 * fragment manager restores it. Menu visibility is recomputed from the base class's
 * mOptionBucketUsable flag whenever the menu is prepared.
 */
package com.talsavo.talsavo.activities.talks;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BucketableActivity;
import com.talsavo.talsavo.fragments.videos.VideoBucketFragment;
import com.talsavo.talsavo.models.VideoListOption;
import com.talsavo.libs.Util;

public class TalkSendVideoRxActivity extends BucketableActivity {

    private String mCountry;
    private String mMdn;
    /**
     * Read from extras and passed unchanged into the fragment's arguments.
     */
    VideoListOption mVideoListOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_base);
        updateDataFromBundle(getIntent().getExtras());

        // The title is the send string followed directly by the formatted number.
        setTitle(getResources().getString(R.string.title_send_rx) + Util.formatMsisdn(mCountry, mMdn));
        setCountryMdn(mCountry, mMdn);

        if (savedInstanceState == null) {
            Bundle args = VideoBucketFragment.createBundle(VideoBucketFragment.MODE_WITHOUT_TAB_EXPANDABLE, null, mVideoListOption);
            VideoBucketFragment fragment = new VideoBucketFragment();
            fragment.setArguments(args);
            // The fragment is tagged so it can be found later by VideoBucketFragment.TAG.
            getSupportFragmentManager().beginTransaction().add(R.id.container_base_fragment, fragment, VideoBucketFragment.TAG).commit();
        }
    }

    public static Bundle createBundle(long team, String country, String mdn, VideoListOption option) {
        Bundle args = new Bundle();
        args.putLong("teamId", team);
        args.putString("country", country);
        args.putString("mdn", mdn);
        args.putParcelable("option", option);
        return args;
    }

    private void updateDataFromBundle(Bundle args) {
        // The team id goes to the base class instead of a field in this class.
        setCurrentTeamId(args.getLong("teamId"));
        mCountry = args.getString("country");
        mMdn = args.getString("mdn");
        mVideoListOption = args.getParcelable("option");
    }

    /**
     * This runs whenever the menu is shown or invalidated, so send tracks the current
     * mOptionBucketUsable; both items must exist in the menu, since findItem returns null
     * otherwise.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide add to my list
        MenuItem myListAdd = menu.findItem(R.id.action_add_my_list);
        myListAdd.setVisible(false);

        // Show send only when the bucket is usable
        MenuItem send = menu.findItem(R.id.action_send);
        send.setVisible(mOptionBucketUsable);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
