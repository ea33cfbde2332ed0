/*
 * Shows team invitation dialogs and stays open until every one is answered. Input comes from
 * intent extras built by createBundle (invitations) or createBundleByTeam (teams); with neither,
 * it reloads the inbox and shows its unread invitations. Each shown dialog raises mCount. Each
 * answer loads the team's members, accepts or leaves a pending membership for the current account,
 * then calls checkFinish, which lowers mCount and finishes at zero. finish reports RESULT_OK after
 * a one-second pause when any dialog was shown.
 */
package com.talsavo.talsavo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.talsavo.talsavo.DataManager;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.InboxDataLoader;
import com.talsavo.talsavo.loaders.TeamMemberDataLoader;
import com.talsavo.talsavo.models.Account;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.talsavo.models.InboxInvitation;
import com.talsavo.talsavo.models.Team;
import com.talsavo.talsavo.models.TeamMember;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class DialogActivity extends BaseActivity {
    public static String DIALOG_ACTION = "com.talsavo.talsavo.show_dialog";
    ArrayList<InboxInvitation> mInvitations;
    ArrayList<Team> mTeams;
    /**
     * Set once any dialog has been shown; finish uses it to decide whether to return RESULT_OK.
     */
    boolean mChanged = false;
    /**
     * Number of dialogs shown and not yet answered.
     */
    int mCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            updateDataFromBundle(bundle);
        }
        // If both keys are present, invitations win over teams.
        if (mInvitations != null) {
            showInvitations(getDataManager().getInboxDataLoader(), mInvitations);
        } else if (mTeams != null) {
            showInvitationsByTeam(mTeams);
        } else {
            checkNoticeSelf();
        }
    }

    public static Bundle createBundle(List<InboxInvitation> invitations) {
        Bundle bundle = new Bundle();
        // The cast requires an ArrayList; any other List implementation throws ClassCastException
        // here.
        bundle.putParcelableArrayList("invitations", (ArrayList<InboxInvitation>) invitations);
        return bundle;
    }

    public static Bundle createBundleByTeam(List<Team> invitations) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("teams", (ArrayList<Team>) invitations);
        return bundle;
    }

    private void updateDataFromBundle(Bundle savedInstanceState) {
        mInvitations = savedInstanceState.getParcelableArrayList("invitations");
        mTeams = savedInstanceState.getParcelableArrayList("teams");
    }

    void checkNoticeSelf() {
        long accountid = getDataManager().getAccountUserLoader().getAccountId();
        long deviceid = getDataManager().getDeviceLoader().getDeviceIdLong();
        // The inbox is reloaded before the listener below is registered, and the listener then
        // reads the local invitation copy rather than the delivered list.
        getDataManager().getInboxDataLoader().reload(accountid, deviceid);

        final InboxDataLoader loader = getDataManager().getInboxDataLoader();
        loader.getInboxInvitation(new DataLoader.Listener<Inbox>() {
            @Override
            public void onDataLoaded(Inbox dat) {
            }

            @Override
            public void onListDataLoaded(List<Inbox> dat) {
                // The activity stays until the dialogs are answered; with none to show it finishes.
                showInvitations(loader, loader.getInboxInvitationLocal());
                if (mCount == 0) finish();
            }
        });
        // Team data is flagged for reload because accepting or leaving changes membership.
        getDataManager().setNeedReload(EnumSet.of(DataManager.ReloadMask.TEAM));
    }

    void showInvitations(InboxDataLoader loader, List<InboxInvitation> invitations) {
        for (InboxInvitation invitation : invitations) {
            showInvitationDialog(invitation.getTeam(), invitation.getAccount());
            mChanged = true;
        }
        // The whole list is marked read after the dialogs are queued, including when it is empty.
        loader.markAsRead(invitations);
    }

    void showInvitationsByTeam(List<Team> teams) {
        for (Team team : teams) {
            // Without an account, the dialog uses the message variant that omits a nickname.
            showInvitationDialog(team, null);
            mChanged = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A repeat launch does not read the new intent's extras; it only rechecks the inbox.
        checkNoticeSelf();
        super.onNewIntent(intent);
    }

    void checkFinish() {
        // With two dialogs open, mCount goes 2, then 1, then 0, and the second answer finishes the
        // activity. If no matching member is found, checkFinish is not reached for that dialog and
        // the activity stays open.
        mCount--;
        if (mCount <= 0) {
            finish();
        }
    }

    @Override
    public void finish() {
        if (mChanged) {
            try {
                // This sleeps on the calling thread and delays the close by one second. If the
                // sleep is interrupted, the result is not set.
                Thread.sleep(1000);
                setResult(RESULT_OK);
            } catch(InterruptedException e) {
                e.printStackTrace();
            }
        }
        super.finish();
    }

    private void showInvitationDialog(final Team team, Account account) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Resources res = getResources();

        builder.setTitle(res.getString(R.string.dialog_team_invitation_title));
        builder.setMessage(account != null ?
            Util.format(res.getString(R.string.dialog_team_invitation_message), account.nickName, team.name) :
            Util.format(res.getString(R.string.dialog_team_invitation_message_no_account), team.name));
        // Not cancelable, so only the two buttons close the dialog, and both lead to checkFinish.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                final TeamMemberDataLoader loader = getDataManager().getTeamMemberDataLoader();
                loader.getTeamMembers(team.id, new DataLoader.Listener<TeamMember>() {
                    @Override
                    public void onDataLoaded(TeamMember dat) {
                    }

                    @Override
                    public void onListDataLoaded(List<TeamMember> members) {
                        for (TeamMember m : members) {
                            // Picks the row for this team and the current account; the break
                            // limits handling to the first match.
                            if (m.parent == team.id && m.account == getDataManager().getAccountUserLoader().getAccountId()) {
                                // A pending invite becomes a saved membership. An existing member
                                // simply counts the dialog as done.
                                if (m.isPending()) {
                                    m.setAsMember();
                                    loader.updateTeamMember(m, null);
                                }
                                checkFinish();
                                break;
                            }
                        }
                    }
                });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final TeamMemberDataLoader loader = getDataManager().getTeamMemberDataLoader();
                loader.getTeamMembers(team.id, new DataLoader.Listener<TeamMember>() {
                    @Override
                    public void onDataLoaded(TeamMember dat) {
                    }

                    @Override
                    public void onListDataLoaded(List<TeamMember> members) {
                        for (TeamMember m : members) {
                            if (m.parent == team.id && m.account == getDataManager().getAccountUserLoader().getAccountId()) {
                                // Only a pending invite is rejected by leaving the team; existing
                                // members are left as they are.
                                if (m.isPending()) {
                                    // reject.
                                    getDataManager().leaveTeam(DialogActivity.this, team, m);
                                }
                                checkFinish();
                                break;
                            }
                        }
                    }
                });
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        // Counted after showing, so checkFinish can bring the count back to zero once per dialog.
        mCount++;
    }
}
