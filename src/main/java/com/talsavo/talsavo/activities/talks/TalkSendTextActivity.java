/*
 * Composes a text posting to one patient and sends it. onCreate reads the team id, country code
 * and number from extras written by createBundle. Choosing the accept menu item reads the text
 * field and hands the text to sendTextPost, which builds an Inbox and passes it to the inbox
 * loader. The activity finishes only after the loader reports the posting as sent, showing a
 * centred toast first.
 */
package com.talsavo.talsavo.activities.talks;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.libs.Util;

import java.util.List;

public class TalkSendTextActivity extends BaseActivity {
    private long mTeamId;
    private String mCountry;
    private String mMdn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_send_text);

        updateDataFromBundle(getIntent().getExtras());

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The formatted number is appended directly after the title string, and no separator is
        // added here.
        actionBar.setTitle(getResources().getString(R.string.title_send_text) + Util.formatMsisdn(mCountry, mMdn));
    }

    public static Bundle createBundle(long team, String country, String mdn) {
        Bundle args = new Bundle();
        args.putLong("teamId", team);
        args.putString("country", country);
        args.putString("mdn", mdn);
        return args;
    }

    private void updateDataFromBundle(Bundle args) {
        mTeamId = args.getLong("teamId");
        mCountry = args.getString("country");
        mMdn = args.getString("mdn");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.talk_send_text, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up finishes without sending anything.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // The text is read as typed, and this method makes no empty-input check of its own.
        if (id == R.id.action_send_text_accept) {
            EditText editText = (EditText) findViewById(R.id.et_talk_send_text);
            sendTextPost(mTeamId, mCountry, mMdn, editText.getText().toString());
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendTextPost(long team, String patientCc, final String mdn, String text) {
        // Builds a text posting carrying only the patient's country code, number and text.
        Inbox inbox = new Inbox(Inbox.TYPE_TEXT_POSTING);
        inbox.patient_cc = patientCc;
        inbox.patient_mdn = mdn;
        inbox.content = text;

        // Sending is asynchronous; only onDataLoaded acts, and it marks success.
        getDataManager().getInboxDataLoader().sendInbox(mTeamId, inbox, new DataLoader.Listener<Inbox>() {
            @Override
            public void onListDataLoaded(List<Inbox> data) { }

            @Override
            public void onDataLoaded(Inbox data) {
                Toast toast = Toast.makeText(TalkSendTextActivity.this,
                        getResources().getString(R.string.toast_text_sent) + mdn, Toast.LENGTH_SHORT);
                // This reaches into the toast's default view to centre the message; mdn is final
                // so the inner class can read it.
                TextView topText = (TextView)toast.getView().findViewById(android.R.id.message);
                topText.setGravity(Gravity.CENTER);
                toast.show();
                // Closing here returns to the screen that started this one.
                finish();
            }
        });
    }
}
