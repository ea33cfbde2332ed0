/*
 * Sends a set of videos to one recipient, by SMS number with a country code or by email address,
 * and charges the chosen team's credit. onCreate reads the extras that createBundle writes, sets
 * up the input fields for the action type, and leaves the send button disabled. updateTeamsCredit
 * then loads credit in the background, and updateRxable fills the action bar team dropdown and
 * enables the button. A click checks the input and the credit, then sendVideoRx posts through the
 * inbox loader. On success it sets mSent, and showRxResult shows a passcode dialog or a toast and
 * finishes, so finish can report RESULT_OK.
 */
package com.talsavo.talsavo.activities.videos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.InboxDataLoader;
import com.talsavo.talsavo.models.Advertisement;
import com.talsavo.talsavo.models.Credit;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.talsavo.models.InboxVideoRx;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.Video;
import com.talsavo.talsavo.widget.GifWebView;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.List;

public class VideoRxActivity extends BaseActivity implements ActionBar.OnNavigationListener {

    private long[] mVideoIds;
    private long mSelectedTeamId;
    /**
     * Holds a menu item id; R.id.action_send_via_sms selects the SMS path, and any other value
     * selects the email path.
     */
    private int mActionType;

    ArrayList<Team> mTeams;
    Advertisement mAdvertisement;
    /**
     * Stays null until the credit listener fires; isCreditSufficient reads it, which is why the
     * send button starts disabled.
     */
    List<Credit> mTeamCredit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_rx);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // List navigation turns the action bar into the team dropdown that updateRxable fills.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        Intent intent = getIntent();
        Bundle data = intent.getExtras();
        // Must run first, because every later step reads the fields it sets.
        updateDataFromBundle(data);

        // Runs asynchronously; the result arrives in onListDataLoaded, which calls updateRxable.
        updateTeamsCredit();

        TextView rxCount = (TextView) findViewById(R.id.rx_video_count);
        // For three ids this shows "3 " followed by the plural form of the video term.
        rxCount.setText(Util.format("%d %s", mVideoIds.length, getResources().getQuantityString(R.plurals.term_video, mVideoIds.length)));

        final EditText emailEdit = (EditText) findViewById(R.id.rx_send_address);
        final EditText countryEdit = (EditText) findViewById(R.id.rx_send_country);
        final EditText sendEdit = (EditText) findViewById(R.id.rx_send_number);

        if (mActionType == R.id.action_send_via_sms) {
            emailEdit.setVisibility(View.GONE);

            // With no country passed in, the account's country is prefilled and stays editable; a
            // country passed in is shown and locked.
            if (mCountry == null) {
                String accountCountry = getDataManager().getAccountUserLoader().getCountryNumberString();
                countryEdit.setText(accountCountry);
            } else {
                countryEdit.setText(mCountry);
                countryEdit.setEnabled(false);
            }

            // A passed number is locked, and it also pins the team through isFixedTeamChange.
            if (mMdn != null) {
                sendEdit.setText(mMdn);
                sendEdit.setEnabled(false);
            }
        } else {
            countryEdit.setVisibility(View.GONE);
            sendEdit.setVisibility(View.GONE);
        }

        Button rxBtn = (Button) findViewById(R.id.rx_send_btn);
        rxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActionType == R.id.action_send_via_sms) {
                    String number = sendEdit.getText().toString();
                    String country = countryEdit.getText().toString();

                    // An empty number or country shows a toast and sends nothing.
                    if (number == null || "".equals(number) || country == null || "".equals(country)) {
                        Toast.makeText(VideoRxActivity.this, R.string.toast_enter_phonenumber, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String currAccountCountry = getDataManager().getAccountUserLoader().getCountryNumberString();
                    // A number in the account's own country costs 1 credit; any other country
                    // first asks for confirmation in a dialog that charges 5.
                    if(currAccountCountry.equals(country)) {
                        checkCreditAndSend(1, country, number);
                    } else {
                        crossCountryAlertDialog(5, country, number);
                    }
                } else {
                    // Clears any earlier error before checking again.
                    emailEdit.setError(null);
                    String mail = emailEdit.getText().toString().trim();
                    // The trimmed address is checked against the platform email pattern. A valid
                    // address goes through the two-argument send path, so it is stored as
                    // patient_mdn.
                    if (Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                        checkCreditAndSend(1, mail);
                    } else {
                        emailEdit.setError(getString(R.string.error_invalid_email));
                    }
                }
            }
        });

        rxBtn.setEnabled(false); // it will enable after loading team credit FYI - updateRxable(List<Credit> teamCredit)

        GifWebView advertisementWebView = (GifWebView) findViewById(R.id.rx_advertisement);
        // mAdvertisement must be present in the extras, or this dereference fails.
        advertisementWebView.loadGif(mAdvertisement.image_url, mAdvertisement.action_link);

        sendViewToTracker("sending");
        ArrayList<String> videoCodes = new ArrayList<String>();
        // Collects the code of each video for the event label, so two videos give a label such as
        // "a,b".
        for (int i = 0; i < mVideoIds.length; i++) {
            Video video = Video.idToObject(mVideoIds[i]);
            videoCodes.add(video.code);
        }
        sendEventToTracker("Videos", "Send", TextUtils.join(",", videoCodes), 1);
    }

    final int CROSS_COUNTRY_CHARGE = 5;
    final int BASIC_CHARGE = 1;

    /**
     * On enough credit, sends with the country code stored as patient_cc. Otherwise it shows the
     * insufficient-credit dialog and sends nothing.
     */
    void checkCreditAndSend(int requestedCredit, String country, String mdn) {
        if (isCreditSufficient(requestedCredit)) {
            sendVideoRx(country, mdn, requestedCredit);
        } else {
            Util.insufficientAlertDialog(this, R.string.dialog_insufficient_credit_message);
        }
    }

    /**
     * The single-recipient variant, used by the email path; it sets no country code.
     */
    void checkCreditAndSend(int requestedCredit, String mdn) {
        if (isCreditSufficient(requestedCredit)) {
            sendVideoRx(mdn, requestedCredit);
        } else {
            Util.insufficientAlertDialog(this, R.string.dialog_insufficient_credit_message);
        }
    }

    /**
     * Builds the extras for this activity; each key must match the key that updateDataFromBundle
     * reads back.
     */
    public static Bundle createBundle(long[] videoIds, ArrayList<Team> teams, long selectedTeamId,
                                      String country, String mdn, int actionId, Advertisement advertisement) {
        Bundle data = new Bundle();
        data.putLongArray("video_ids", videoIds);
        data.putParcelableArrayList("teams", teams);
        data.putLong("selectedTeamId", selectedTeamId);
        data.putString("country", country);
        data.putString("mdn", mdn);
        data.putParcelable("ads", advertisement);
        data.putInt("action", actionId);
        return data;
    }

    /**
     * Missing keys fall back to Bundle defaults: 0 for selectedTeamId and action, and null for the
     * strings, the arrays and the parcelable.
     */
    private void updateDataFromBundle(Bundle data) {
        mVideoIds = data.getLongArray("video_ids");
        mTeams = data.getParcelableArrayList("teams");
        mSelectedTeamId = data.getLong("selectedTeamId");
        mCountry = data.getString("country");
        mMdn = data.getString("mdn");
        mAdvertisement = data.getParcelable("ads");
        mActionType = data.getInt("action");
    }

    /**
     * Null when not supplied; onCreate uses that null to decide between prefilled, editable fields
     * and locked ones.
     */
    private String mCountry, mMdn;

    /**
     * A fixed recipient number means the team cannot be changed from the dropdown.
     */
    private boolean isFixedTeamChange() {
        return mMdn != null;
    }

    /**
     * Fills teamsNameCredit as an output list and returns the index to select. In fixed mode it
     * adds only the selected team and returns 0. Otherwise it adds every team in mTeams order;
     * with teams A (id 7) and B (id 9) and a selected id of 9, it adds "A (c)" and "B (c)" and
     * returns 1. When no team matches, the result is 0.
     */
    private int makeTeamSelection(ArrayList<String> teamsNameCredit, boolean fixedTeam, List<Credit> teamCredit) {
        int selection = 0;

        if (fixedTeam) {
            for (Team team : mTeams) {
                if (team.id == mSelectedTeamId) {
                    int credit = getCredit(teamCredit, team.id);
                    teamsNameCredit.add(Util.format("%s (%s)", team.name, credit));
                    break;
                }
            }
        } else {
            int i = 0;
            for (Team team : mTeams) { // in case of mdn null
                int credit = getCredit(teamCredit, team.id);
                teamsNameCredit.add(Util.format("%s (%s)", team.name, credit));
                if (team.id == mSelectedTeamId) {
                    selection = i;
                }
                i++;
            }
        }

        return selection;
    }

    /**
     * Scans the list in order and takes the first entry for the team. A team with no entry counts
     * as 0 credit.
     */
    int getCredit(List<Credit> teamCredit, long teamId) {
        int credit = 0;
        for (Credit creditObj : teamCredit) {
            if (creditObj.team == teamId) {
                credit = creditObj.credit;
                break;
            }
        }
        return credit;
    }

    /**
     * For example, a credit of 3 and a request of 5 gives false, so the insufficient-credit dialog
     * appears.
     */
    boolean isCreditSufficient(int requestedCredit) {
        final int teamCredit = getCredit(mTeamCredit, mSelectedTeamId);
        return teamCredit >= requestedCredit;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through the overridden finish, so a completed send is still reported.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(int position, long itemId) {
        // The dropdown position indexes mTeams directly, because makeTeamSelection builds the list
        // in the same order. A fixed team ignores any selection.
        if (!isFixedTeamChange()) {
            mSelectedTeamId = mTeams.get(position).id;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When a result with this request code comes back OK, credit is reloaded and the dropdown
        // is rebuilt with new totals.
        if (requestCode == 1900 && resultCode == RESULT_OK) {
            updateTeamsCredit();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set only in the send success callbacks.
     */
    private boolean mSent = false;

    @Override
    public void finish() {
        // Returns RESULT_OK with an empty intent only after a send has succeeded; otherwise the
        // default result is left alone.
        if (mSent) {
            Intent data = new Intent();
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    /**
     * Only the list callback does any work; the single-item callback is left empty.
     */
    void updateTeamsCredit() {
        long accountId = getDataManager().getAccountUserLoader().getAccountId();

        getDataManager().getCreditLoader().getTeamsCredit(null, accountId, new DataLoader.Listener<Credit>() {
            @Override
            public void onDataLoaded(Credit data) {
            }

            @Override
            public void onListDataLoaded(List<Credit> teamCredit) {
                // Stored before the UI update so that later credit checks see these totals.
                mTeamCredit = teamCredit;
                updateRxable(teamCredit);
            }
        });
    }

    /**
     * Rebuilds the adapter each time credit loads, so the labels show the current credit per team.
     */
    void updateRxable(List<Credit> teamCredit) {
        ActionBar actionBar = getSupportActionBar();

        ArrayList<String> teamsNameCredit = new ArrayList<String>();
        int selection = makeTeamSelection(teamsNameCredit, isFixedTeamChange(), teamCredit);

        ArrayAdapter<String> dropdownAdapter;
        dropdownAdapter = new ArrayAdapter<String>(actionBar.getThemedContext(),
                android.R.layout.simple_spinner_item, android.R.id.text1, teamsNameCredit);
        dropdownAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        actionBar.setListNavigationCallbacks(dropdownAdapter, this);
        actionBar.setSelectedNavigationItem(selection);

        Button rxBtn = (Button) findViewById(R.id.rx_send_btn);
        // Enabled only here, once mTeamCredit holds data.
        rxBtn.setEnabled(true);
    }


    /**
     * On success it increases the local send count for the team and account, sets mSent, and logs
     * the credit spent. It then shows the result using the number as the contact text. The list
     * callback is not used.
     */
    private void sendVideoRx(String patient_cc, String mdn, int requestedCredit) {
        InboxVideoRx inbox = new InboxVideoRx(mVideoIds);
        inbox.patient_cc = patient_cc;
        inbox.patient_mdn = mdn;

        final InboxDataLoader inboxLoader = getDataManager().getInboxDataLoader();
        inboxLoader.sendInbox(mSelectedTeamId, inbox, new DataLoader.Listener<Inbox>() {
            @Override
            public void onDataLoaded(Inbox data) {
                long accountId = getDataManager().getAccountUserLoader().getAccountId();
                getDataManager().getTeamMemberDataLoader().increaseSendCountLocal(mSelectedTeamId, accountId);
                mSent = true;
                sendEventToTracker("Sending Page", "Consuming", "Ticket", requestedCredit);
                showRxResult(inboxLoader, data, mdn);
            }

            @Override
            public void onListDataLoaded(List<Inbox> data) {
            }
        });
    }

    /**
     * Same flow as the three-argument version but without patient_cc; the email path uses it too.
     */
    private void sendVideoRx(String mdn, int requestedCredit) {
        InboxVideoRx inbox = new InboxVideoRx(mVideoIds);
        inbox.patient_mdn = mdn;

        final InboxDataLoader inboxLoader = getDataManager().getInboxDataLoader();
        inboxLoader.sendInbox(mSelectedTeamId, inbox, new DataLoader.Listener<Inbox>() {

            @Override
            public void onDataLoaded(Inbox data) {
                long accountId = getDataManager().getAccountUserLoader().getAccountId();
                getDataManager().getTeamMemberDataLoader().increaseSendCountLocal(mSelectedTeamId, accountId);
                mSent = true;
                sendEventToTracker("Sending Page", "Consuming", "Ticket", requestedCredit);
                showRxResult(inboxLoader, data, mdn);
            }

            @Override
            public void onListDataLoaded(List<Inbox> data) {
            }
        });
    }

    /**
     * Uses the passcode from the loader when there is one: a dialog shows it, and both OK and
     * cancel finish the activity. With no passcode, a toast joins the sent message to the contact,
     * then the activity finishes at once.
     */
    private void showRxResult(InboxDataLoader inboxLoader, Inbox data, String contactMtd) {
        String passcode = inboxLoader.getPasscode(data);
        if (passcode != null) {
            View layout = getLayoutInflater().inflate(R.layout.dialog_rx_transmit,
                    (ViewGroup) findViewById(R.id.dialog_rx_transmit_root));

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_video_rx_passcode_title);

            TextView passText = (TextView) layout.findViewById(R.id.rx_passcode);
            passText.setText(passcode);
            builder.setView(layout);

            builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            String msgFormat = getString(R.string.toast_video_rx_sent);
            String message = msgFormat + contactMtd;

            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            // Reaches the message TextView inside the toast's default view in order to center its
            // text.
            TextView toastText = (TextView) toast.getView().findViewById(android.R.id.message);
            toastText.setGravity(Gravity.CENTER);
            toast.show();
            finish();
        }
    }

    /**
     * OK re-enters checkCreditAndSend with the credit the caller passed in, so credit is checked
     * only after the user confirms. Cancel just closes the dialog, and nothing is sent.
     */
    void crossCountryAlertDialog(final int requestedCredit, final String cCode, final String phone) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.dialog_send_cross_country_title);
        alertDialogBuilder.setMessage(R.string.dialog_send_cross_country_message);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        checkCreditAndSend(requestedCredit, cCode, phone);
                    }
                });
        alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialogBuilder.show();
    }
}
