/*
 * Shows the team from the parcelled "team" extra with its member list, and offers manage, contact
 * and leave or delete. loadMembers collects members from the team member loader, and setMembers
 * replaces mMembers, rebuilds the adapter and calls updateUI, which needs the signed-in account
 * among those members to decide whether the manage button shows. An OK result from the manage
 * screen replaces the team and reloads members. mChanged records a change so finish returns
 * RESULT_OK.
 */
package com.talsavo.talsavo.activities.talks;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.models.Account;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.TeamMember;

import java.util.ArrayList;
import java.util.List;

/**
 * A team's page: its name, banner and members, with the ways to manage it, see its contact,
 * leave it or, for its owner, delete it. Returns RESULT_OK when the team changed.
 */
public class TeamActivity extends BaseActivity {
    private Team mTeam;
    /**
     * Starts empty, so getMe returns null and the manage button stays hidden until members arrive.
     */
    private List<TeamMember> mMembers = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private boolean mChanged = false;

    public static Bundle createBundle(Team team) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("team", team);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mTeam = getIntent().getExtras().getParcelable("team");

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.team_member_list)).setAdapter(mAdapter);

        findViewById(R.id.btn_team_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeamActivity.this, TeamManageActivity.class);
                // A new list is passed so the manage screen does not share mMembers; request code
                // 2200 is matched in onActivityResult.
                intent.putExtras(TeamManageActivity.createBundle(mTeam, new ArrayList<>(mMembers)));
                startActivityForResult(intent, 2200);
            }
        });
        findViewById(R.id.btn_team_view_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TeamActivity.this, ContactViewActivity.class);
                intent.putExtras(ContactViewActivity.createBundle(mTeam, mMembers));
                startActivity(intent);
            }
        });
        findViewById(R.id.btn_team_leave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmLeave();
            }
        });
        // Called before loading so the name and banner show at once; the manage button and leave
        // label are set again when members arrive.
        updateUI();
        loadMembers();
    }

    private void loadMembers() {
        // Receives the member list if it arrives later through onListDataLoaded.
        final DataLoader.Listener<TeamMember> listener = new DataLoader.Listener<TeamMember>() {
            @Override
            public void onDataLoaded(TeamMember data) {
            }

            @Override
            public void onListDataLoaded(List<TeamMember> members) {
                setMembers(members);
            }
        };
        // When the team's accounts finish loading, the current members are rendered again, so
        // names built from account data are refreshed.
        getDataManager().getAccountsLoader().getAccounts(mTeam.id, false, new DataLoader.Listener<Account>() {
            @Override
            public void onDataLoaded(Account data) {
            }

            @Override
            public void onListDataLoaded(List<Account> data) {
                setMembers(mMembers);
            }
        });
        // Whatever getTeamMembers returns now is shown at once; a null return is shown as no
        // members.
        setMembers(getDataManager().getTeamMemberDataLoader().getTeamMembers(mTeam.id, listener));
    }

    private void setMembers(List<TeamMember> members) {
        mMembers = members != null ? members : new ArrayList<TeamMember>();
        mAdapter.clear();
        for (TeamMember member : mMembers) {
            String name = getAccountNickName(member.account, mTeam.id);
            // A member whose nickname comes back empty is listed by msisdn.
            mAdapter.add(name.isEmpty() ? member.msisdn : name);
        }
        mAdapter.notifyDataSetChanged();
        updateUI();
    }

    private TeamMember getMe() {
        long accountId = getDataManager().getAccountUserLoader().getAccountId();
        for (TeamMember member : mMembers) {
            // Matched by account id; null when the signed-in account is not among the loaded
            // members.
            if (member.account == accountId)
                return member;
        }
        return null;
    }

    private boolean isOwner() {
        return mTeam.owner == getDataManager().getAccountUserLoader().getAccountId();
    }

    private void updateUI() {
        getSupportActionBar().setTitle(mTeam.name);
        ((TextView) findViewById(R.id.tv_team_name)).setText(mTeam.name);
        teamToImage(mTeam, (ImageView) findViewById(R.id.iv_team_banner), R.drawable.team_banner);
        TeamMember me = getMe();
        // Manage shows only for a member whose isManager holds; the leave button's label depends
        // only on ownership.
        findViewById(R.id.btn_team_manage).setVisibility(me != null && me.isManager() ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.btn_team_leave)).setText(isOwner() ? R.string.delete_team : R.string.leave_team);
    }

    private void confirmLeave() {
        new AlertDialog.Builder(this)
                .setMessage(isOwner() ? R.string.confirm_delete_team : R.string.confirm_leave_team)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The owner deletes rather than leaves; a non-owner who is not among the
                        // loaded members gets no action and the dialog just closes.
                        if (isOwner()) {
                            deleteTeam();
                        } else if (getMe() != null) {
                            getDataManager().leaveTeam(TeamActivity.this, mTeam, getMe());
                            mChanged = true;
                            finish();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void deleteTeam() {
        getDataManager().getTeamDataLoader().deleteTeam(this, mTeam, new DataLoader.Listener<Team>() {
            @Override
            public void onDataLoaded(Team data) {
                // The local copy is removed only after the loader reports the delete done.
                getDataManager().getTeamDataLoader().deleteTeamFromLocal(mTeam);
                mChanged = true;
                finish();
            }

            @Override
            public void onListDataLoaded(List<Team> data) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the manage screen's OK result is handled; its "team" extra replaces mTeam before
        // the UI and members refresh.
        if (requestCode == 2200 && resultCode == RESULT_OK) {
            mChanged = true;
            mTeam = data.getExtras().getParcelable("team");
            updateUI();
            loadMembers();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        // Without a change the result is left at the default RESULT_CANCELED.
        if (mChanged)
            setResult(RESULT_OK);
        super.finish();
    }
}
