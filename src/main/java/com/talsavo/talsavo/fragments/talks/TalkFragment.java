/*
 * Team conversation screen that lists one inbox entry per patient for the current team and opens
 * that patient's talk screen on tap. onCreateView loads the teams, offers team creation when there
 * are none, sets up the list, and then selects the team id from the arguments through
 * setCurrentTeam. Selecting a team requests its members and accounts, refills the list from the
 * inbox loader, and updates the header's name and banner. It also sets whether the no-team box or
 * the team layout is visible. Rows show the patient's nickname when the account is known,
 * otherwise the formatted number.
 */
package com.talsavo.talsavo.fragments.talks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.activities.MainActivity;
import com.talsavo.talsavo.activities.talks.TalkPostingActivity;
import com.talsavo.talsavo.activities.talks.TeamActivity;
import com.talsavo.talsavo.fragments.BaseFragment;
import com.talsavo.talsavo.loaders.AccountDataLoader;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.TeamDataLoader;
import com.talsavo.talsavo.models.Account;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.TeamMember;
import com.talsavo.libs.Util;

import java.util.List;

public class TalkFragment extends BaseFragment{

	private BaseActivity       mActivity;
    private AccountDataLoader  mAccountLoader;
	private PatientArrayAdapter mAdapter;

	/**
	 * Starts at 0, so a call to setCurrentTeam with id 0 is ignored until some other id has been
	 * set.
	 */
	long                       mCurrentTeamId = 0;
    /**
     * These lists are filled by loader callbacks, not by this fragment's own code.
     */
    List<Team>          mTeams;
    List<TeamMember>    mTeamMembers;
    List<Account>       mTeamAccounts;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_talk, container, false);
        Bundle bundle = getArguments();
        // Bundle.getLong gives 0 when the key is absent, in which case setCurrentTeam below
        // returns at once.
        long teamId = bundle.getLong("teamId");

        mAccountLoader = getDataManager().getAccountsLoader();

        mActivity = (BaseActivity)getActivity();
        TeamDataLoader teamLoader = getDataManager().getTeamDataLoader();
        mTeams = teamLoader.getTeams(null);

        // With no teams the no-team box is shown, and its button opens the create-team dialog from
        // MainActivity.
        if (mTeams.size() == 0) {
            updateUI(view, mTeams, 0);
            Button makeTeamButton = (Button)view.findViewById(R.id.btn_make_team);
            makeTeamButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    MainActivity mainActivity = (MainActivity)getActivity();
                    mainActivity.makeNewTeamDialog(new DataLoader.Listener<Team>(){
                        @Override
                        public void onDataLoaded(Team aData) {
                            TeamDataLoader teamLoader = getDataManager().getTeamDataLoader();
                            // After creation the teams are reloaded and the first entry becomes
                            // current; passing null makes setCurrentTeam fall back to getView(),
                            // which exists by the time this callback runs.
                            mTeams = teamLoader.getTeams(null);
                            Team team = mTeams.get(0);
                            setCurrentTeam(team.id, null);
                            updateUI(getView(), mTeams, 0);
                        }
                        @Override
                        public void onListDataLoaded(List<Team> aData) {}
                    });
                }
            });
        }

        mAdapter = new PatientArrayAdapter(getActivity(), R.layout.list_patient);
        ListView listview = (ListView)view.findViewById(R.id.talk_patient_listview);
        listview.setAdapter(mAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            //move to Talk
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Each row holds an Inbox; the talk screen receives the current team id plus the
                // patient's calling code and number.
                Inbox inbox = (Inbox)adapterView.getItemAtPosition(position);
                Bundle bundle = TalkPostingActivity.createBundle(mCurrentTeamId, inbox.patient_cc, inbox.patient_mdn);
                Intent intent = new Intent(getActivity(), TalkPostingActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        // Called last because updateInbox fills mAdapter, which must exist by then; the view is
        // passed because getView() still returns null inside onCreateView.
        setCurrentTeam(teamId, view);
        return view;
	}

    public void setCurrentTeam(long teamId, View view) {
        // Selecting the team that is already current skips every reload.
        if (mCurrentTeamId == teamId)
            return;
        mCurrentTeamId = teamId;
        getRelatedAccount(teamId);
        View updatedView = (null == view ? getView() : view);
        updateInbox();
        updateUI(updatedView, mTeams, mCurrentTeamId);
    }

	private void updateInbox(){
        // The loader returns the list it holds at once and may later deliver a new one through
        // onListDataLoaded; both paths clear the adapter before adding, so rows are replaced
        // rather than appended, and a null list from the callback keeps the rows that are there.
        List<Inbox> inboxes = getDataManager().getInboxDataLoader().getInboxEachPatient(mCurrentTeamId, new DataLoader.Listener<Inbox>(){
            @Override
            public void onDataLoaded(Inbox aData) {
            }
            @Override
            public void onListDataLoaded(List<Inbox> aData) {
                if(null != aData){
                    mAdapter.clear();
                    mAdapter.addAll(aData);
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
        mAdapter.clear();
        mAdapter.addAll(inboxes);
        mAdapter.notifyDataSetChanged();
    }

    private void getRelatedAccount(long teamId){
        // Both requests deliver through listeners, so mTeamMembers and mTeamAccounts change only
        // when those callbacks run, not when this method returns.
        getDataManager().getTeamMemberDataLoader().getTeamMembers(teamId, new DataLoader.Listener<TeamMember>(){
            @Override
            public void onListDataLoaded(List<TeamMember> teamMembers) {
                mTeamMembers = teamMembers;
            }
            @Override
            public void onDataLoaded(TeamMember aData) {
            }
        });
        mAccountLoader.getAccounts(teamId, false, new DataLoader.Listener<Account>(){
            @Override
            public void onListDataLoaded(List<Account> accounts) {
                mTeamAccounts = accounts;
            }
            @Override
            public void onDataLoaded(Account aData) {
            }
        });
    }

	private void updateUI(View view, List<Team> teams, long teamId) {
        // With an empty list the loop is skipped and only the two visibilities below are set.
        boolean hasTeams = teams.size() > 0;
        if(hasTeams){
            TextView tv = (TextView) view.findViewById(R.id.tv_team_name);
            for (final Team team : teams) {
                // Only the first team with a matching id is shown, and its banner opens
                // TeamActivity for that team; if no id matches, the name and banner keep what they
                // showed before.
                if (team.id == teamId) {
                    tv.setText(team.name);
                    ImageView ivTeam = (ImageView) view.findViewById(R.id.iv_team_banner);
                    ((BaseActivity)getActivity()).teamToImage(team, ivTeam, R.drawable.team_banner);
                    ivTeam.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Bundle bundle = TeamActivity.createBundle(team);
                            Intent intent = new Intent(getActivity(), TeamActivity.class);
                            intent.putExtras(bundle);
                            TalkFragment.this.startActivity(intent);
                        }
                    });
                    break;
                }
            }
        }
        // The no-team box and the team layout always take opposite states, one GONE and the other
        // VISIBLE.
        View msgBox = view.findViewById(R.id.no_team_message_box);
        int visibility = hasTeams ? View.GONE : View.VISIBLE;
        msgBox.setVisibility(visibility);

        View teamLayout = view.findViewById(R.id.team_layout);
        visibility = hasTeams ? View.VISIBLE : View.GONE;
        teamLayout.setVisibility(visibility);
    }

    /**
     * Adapter for Inbox rows that uses the view holder pattern and reads the fragment's account
     * loader and activity for names and images.
     */
    private class PatientArrayAdapter extends ArrayAdapter<Inbox> {
        private LayoutInflater _inflater = null;
        private final int      _resourceId;

        public PatientArrayAdapter(Context context, int layoutResId) {
            super(context, layoutResId);

            _inflater = LayoutInflater.from(context);
            _resourceId = layoutResId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row inflates the layout once and stores its child views in a ViewHolder tag,
            // and recycled rows reuse that holder.
            if (convertView == null) {
                holder = new ViewHolder();
                // With a null root, the layout parameters on the row layout's root element are not
                // applied.
                convertView = _inflater.inflate(_resourceId, null);
                holder.imgThumbnail = (ImageView)convertView.findViewById(R.id.talk_patient_thumbnail);
                holder.txtTitle = (TextView)convertView.findViewById(R.id.talk_patient_nickname);
                holder.txtLog = (TextView)convertView.findViewById(R.id.talk_patient_last_log);
                holder.btnPlay = (ImageButton)convertView.findViewById(R.id.talk_patient_detail);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            Inbox item = getItem(position);

            // A patient id of 0 skips the account lookup, so the row falls back to showing the
            // formatted number.
            Account account = null;
            if (0 != item.patient)
                account = mAccountLoader.idToAccount(item.patient, item.team);

            if (account != null) {
                holder.txtTitle.setText(account.nickName);
            } else {
                String mdn = Util.formatMsisdn(item.patient_cc, item.patient_mdn);
                holder.txtTitle.setText(mdn);
            }

            String typeString = Inbox.typeToString(item.types);
            String senderName = mActivity.getAccountNickName(item.sender, item.team);
            // The log line fills the talk_patient_log format with the sender's nickname and the
            // entry's type text.
            String logMsg = Util.format(getResources().getString(R.string.talk_patient_log), senderName, typeString);

            holder.txtLog.setText(logMsg);
            // The account is passed even when it is null, together with the default profile
            // drawable.
            mActivity.accountToImage(account, holder.imgThumbnail, R.drawable.ic_item_profile_medium);

            // The listener is set on every bind because rows are recycled, so the captured
            // position always matches the item now shown.
            holder.btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayClicked(this, this, position, null);
                }
            });

            return convertView;
        }

        /**
         * Empty hook that the play button calls with the row position.
         */
        protected void onPlayClicked(View.OnClickListener listener, View.OnClickListener onClickListener, int position, Object o) {
        }

        /**
         * Holds a row's child views so they are looked up once per inflated row.
         */
        class ViewHolder {
            protected ImageView    imgThumbnail;
            protected TextView     txtTitle;
            protected TextView     txtLog;
            protected ImageButton  btnPlay;
        }
    }
}
