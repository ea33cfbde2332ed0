/*
 * Lists the postings for one patient in one team and routes to the comment screen and the send
 * screens. The team id, country code and number come from extras written by createBundle. They are
 * reused unchanged for the list query, the title, and the bundles passed to
 * TalkSendVideoRxActivity and TalkSendTextActivity. Tapping a row or its comment button opens
 * TalkCommentActivity for that row's Inbox through viewComment. updateInbox fills the list in
 * onCreate.
 */
package com.talsavo.talsavo.activities.talks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.talsavo.models.VideoListOption;
import com.talsavo.libs.Util;

import java.util.List;

public class TalkPostingActivity extends BaseActivity {

    /**
     * The patient's country code and number, passed unchanged to the child screens.
     */
    private String mPatientCc;
    private String mPatientMdn;
    /**
     * getLong gives 0 when the "teamId" extra is absent.
     */
    private long mTeamId;

    private PostingArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_posting);

        updateDataFromBundle(getIntent().getExtras());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(Util.formatMsisdn(mPatientCc, mPatientMdn));

        mAdapter = new PostingArrayAdapter(this, R.layout.list_posting);
        ListView listView = (ListView) findViewById(R.id.talk_posting_listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The cast holds because the adapter holds only Inbox items.
                Inbox inbox = (Inbox) parent.getItemAtPosition(position);
                viewComment(inbox);
            }
        });

        updateInbox();
    }

    /**
     * These keys match the ones read by updateDataFromBundle here and by TalkSendTextActivity.
     */
    public static Bundle createBundle(long team, String country, String mdn) {
        Bundle args = new Bundle();
        args.putLong("teamId", team);
        args.putString("country", country);
        args.putString("mdn", mdn);
        return args;
    }

    private void updateDataFromBundle(Bundle args) {
        mTeamId = args.getLong("teamId");
        mPatientCc = args.getString("country");
        mPatientMdn = args.getString("mdn");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.talk_posting, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up simply finishes this activity and returns to whatever started it.
            finish();
            return true;

        } else if (id == R.id.action_send_videos) {
            // The video screen receives a list option built from the account's video filter, along
            // with the team and the patient.
            VideoListOption option = VideoListOption.createFilterOption(getDataManager().getAccountUserLoader().makeVideoListFilter());
            Bundle args = TalkSendVideoRxActivity.createBundle(mTeamId, mPatientCc, mPatientMdn, option);
            Intent intent = new Intent(this, TalkSendVideoRxActivity.class);
            intent.putExtras(args);
            startActivity(intent);
            return true;

        } else if (id == R.id.action_send_text) {
            Bundle args = TalkSendTextActivity.createBundle(mTeamId, mPatientCc, mPatientMdn);
            Intent intent = new Intent(this, TalkSendTextActivity.class);
            intent.putExtras(args);
            // Started for a result with request code 0, the same code viewComment uses.
            startActivityForResult(intent, 0);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateInbox() {
        // The last argument is passed as null, and the returned list replaces the whole adapter
        // contents.
        List<Inbox> inbox = getDataManager().getInboxDataLoader().getInboxPosting(mTeamId, mPatientCc, mPatientMdn, null);
        mAdapter.clear();
        mAdapter.addAll(inbox);
        mAdapter.notifyDataSetChanged();
    }

    private void viewComment(Inbox inbox) {
        Bundle args = TalkCommentActivity.createBundle(inbox);
        Intent intent = new Intent(this, TalkCommentActivity.class);
        intent.putExtras(args);
        startActivityForResult(intent, 0);
    }

    ///////////////////////////////
    //  PostingArrayAdapter
    ///////////////////////////////

    private class PostingArrayAdapter extends ArrayAdapter<Inbox> {
        private LayoutInflater _inflater = null;
        private final int _resourceId;

        public PostingArrayAdapter(Context context, int resource) {
            super(context, resource);

            _inflater = LayoutInflater.from(context);
            _resourceId = resource;
        }

        /**
         * position is final so the click listener below can capture it; the listener is reset on
         * every bind, so a recycled row opens its current posting.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            View view = convertView;

            if (view == null) {
                holder = new ViewHolder();
                view = _inflater.inflate(_resourceId, null);
                holder.imgThumbnail = (ImageView) view.findViewById(R.id.tv_posting_thumbnail);
                holder.txtTitle = (TextView) view.findViewById(R.id.tv_posting_nickname);
                holder.txtDescription = (TextView) view.findViewById(R.id.tv_posting_content);
                holder.btnPlay = (ImageButton) view.findViewById(R.id.btn_posting_comment);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Inbox talk = getItem(position);
            holder.txtTitle.setText(Util.formatMsisdn(talk.patient_cc, talk.patient_mdn));
            holder.txtDescription.setText(getInboxContents(talk));
            holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inside the anonymous class, this refers to the listener itself;
                    // onPlayClicked acts only on the position.
                    onPlayClicked(this, this, position, null);
                }
            });

            // The thumbnail shows the posting's sender, resolved against this screen's team id.
            updateAccountImage(talk.sender, mTeamId, holder.imgThumbnail, R.drawable.ic_item_profile_medium);

            return view;
        }

        protected void onPlayClicked(View.OnClickListener videoThumbnailClickListener,
                                     View.OnClickListener videoSendClickListener,
                                     int position, Object data) {
            Inbox talk = getItem(position);
            viewComment(talk);
        }

        class ViewHolder {
            protected ImageView imgThumbnail;
            protected TextView txtTitle;
            protected TextView txtDescription;
            protected ImageButton btnPlay;
        }
    }
}
