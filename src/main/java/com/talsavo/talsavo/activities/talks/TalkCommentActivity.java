/*
 * Shows one inbox posting with its comment thread and lets the user add comments. onCreate
 * restores the Inbox from the "posting" extra written by createBundle and fills the header and
 * title from it. It then binds CommentArrayAdapter to the list and loads comments through the data
 * manager's comment loader. Comments can arrive twice: updateComment first shows the list the
 * loader returns at once, and the listener may replace it later. A new comment is appended only
 * after the loader reports it sent, and input is disabled when the inbox's patient field is 0.
 */
package com.talsavo.talsavo.activities.talks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.Comment;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.talsavo.models.InboxVideoRx;
import com.talsavo.libs.Util;

import java.util.List;

public class TalkCommentActivity extends BaseActivity {

    /**
     * Read from extras in onCreate; getView also reads its team for every row.
     */
    private Inbox mInbox;

    private CommentArrayAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_comment);

        updateDataFromBundle(getIntent().getExtras());

        ((TextView)findViewById(R.id.tv_comment_posting_content)).setText(getInboxContents(mInbox));
        ((TextView)findViewById(R.id.tv_comment_posting_nickname)).setText(Util.formatMsisdn(mInbox.patient_cc, mInbox.patient_mdn));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The title uses the same formatted country code and number as the header nickname.
        actionBar.setTitle(Util.formatMsisdn(mInbox.patient_cc, mInbox.patient_mdn));

        mAdapter = new CommentArrayAdapter(this, R.layout.list_comment);
        ListView listView = (ListView)findViewById(R.id.talk_comment_listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
            }
        });

        // This runs after the adapter is attached to the list, so the comments returned at once
        // become visible straight away.
        updateComment();

        final ImageButton btnSend = (ImageButton)findViewById(R.id.btn_comment_posting_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onAddComment();
            }
        });

        // A patient value of 0 locks input: the field shows the not-installed hint, and both the
        // text box and the send button are disabled.
        if(mInbox.patient == 0) {
            final EditText editComment = (EditText)findViewById(R.id.et_comment_posting_comment);
            editComment.setHint(R.string.hint_comment_not_installed);
            editComment.setEnabled(false);
            btnSend.setEnabled(false);
        }
    }

    /**
     * Pairs with updateDataFromBundle, which reads the same "posting" key.
     */
    public static Bundle createBundle(Inbox inbox) {
        Bundle args = new Bundle();

        // The cast only checks the runtime type; the same object is stored either way. An Inbox
        // of TYPE_VIDEO_RX that is not an InboxVideoRx throws ClassCastException here.
        if (Inbox.TYPE_VIDEO_RX == inbox.types) {
            args.putParcelable("posting", (InboxVideoRx) inbox);
        } else {
            args.putParcelable("posting", inbox);
        }

        return args;
    }

    private void updateDataFromBundle(Bundle args) {
        mInbox = args.getParcelable("posting");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up goes to the parent activity declared for this screen rather than simply
            // finishing.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateComment() {
        // getComments returns a list right away and may also call the listener later with a fresh
        // list; each path replaces the adapter contents.
        final List<Comment> comments = getDataManager().getCommentLoader().getComments(mInbox.msgInfo, new DataLoader.Listener<Comment>() {
            @Override
            public void onListDataLoaded(List<Comment> comments) {
                // An empty later result is ignored, so it never wipes comments already shown.
                if (comments.size() > 0) {
                    mAdapter.clear();
                    mAdapter.addAll(comments);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDataLoaded(Comment data) {
            }
        });

        // The list returned at once is shown even when it is empty.
        mAdapter.clear();
        mAdapter.addAll(comments);
        mAdapter.notifyDataSetChanged();
    }

    private void onAddComment() {
        EditText commentText = (EditText)findViewById(R.id.et_comment_posting_comment);
        String text = commentText.getText().toString();

        // Empty input sends nothing and only shows a toast; whitespace-only text is not empty and
        // is sent.
        if(!text.isEmpty()) {
            // Each comment sent from this screen uses the TYPE_COMMENT_VIDEO_RX type, whatever the
            // inbox type, and is tied to the posting through msgInfo.
            Comment comment = new Comment(Comment.TYPE_COMMENT_VIDEO_RX);
            comment.comment = text;
            comment.msgInfo = mInbox.msgInfo;

            getDataManager().getCommentLoader().sendComment(comment, new DataLoader.Listener<Comment>() {
                @Override
                public void onDataLoaded(Comment data) {
                    // The row is built from the comment the loader hands back, not from the local
                    // object created above.
                    mAdapter.add(data);
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(TalkCommentActivity.this, R.string.toast_comment_added, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onListDataLoaded(List<Comment> comments) {
                }
            });

            // The field is cleared as soon as the send starts, before any result arrives.
            commentText.setText("");

        } else {
            Toast.makeText(TalkCommentActivity.this, R.string.toast_comment_empty_input, Toast.LENGTH_SHORT).show();
        }
    }

    ///////////////////////////
    //  Inner classes
    ///////////////////////////

    private class CommentArrayAdapter extends ArrayAdapter<Comment> {
        private LayoutInflater _inflater = null;
        private final int _resourceId;

        public CommentArrayAdapter(Context context, int resource) {
            super(context, resource);

            _inflater = LayoutInflater.from(context);
            _resourceId = resource;
        }

        /**
         * Rows are recycled: a view is inflated and its children are cached in a ViewHolder tag
         * only when convertView is null; otherwise the holder is taken from the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            View view = convertView;

            if (view == null) {
                holder = new ViewHolder();
                view = _inflater.inflate(_resourceId, null);
                holder.imgThumbnail = (ImageView) view.findViewById(R.id.comment_patient_thumbnail);
                holder.txtTitle = (TextView) view.findViewById(R.id.comment_patient_nickname);
                holder.txtDescription = (TextView) view.findViewById(R.id.comment_patient_content);

                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            Comment comment = getItem(position);

            // The nickname and picture are looked up from the comment's writer within the
            // posting's team.
            holder.txtTitle.setText(getAccountNickName(comment.writer, mInbox.team));
            holder.txtDescription.setText(comment.comment);

            updateAccountImage(comment.writer, mInbox.team, holder.imgThumbnail, R.drawable.ic_item_profile_medium);

            return view;
        }

        class ViewHolder {
            protected ImageView imgThumbnail;
            protected TextView txtTitle;
            protected TextView txtDescription;
        }
    }
}
