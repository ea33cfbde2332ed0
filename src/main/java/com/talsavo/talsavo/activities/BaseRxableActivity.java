package com.talsavo.talsavo.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.talks.TeamActivity;
import com.talsavo.talsavo.activities.videos.VideoRxActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.MyListDataLoader;
import com.talsavo.talsavo.models.Advertisement;
import com.talsavo.talsavo.models.MyList;
import com.talsavo.talsavo.models.Team;
import com.talsavo.libs.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen from which videos are sent to patients (Rx) or added to my lists: it knows the
 * account's teams and the current one, and offers the team and my-list dialogs.
 */
public class BaseRxableActivity extends BaseActivity {
    private String mCountry;
    private String mMdn;
    private DataLoader.Listener<Team> mTeamInfoListener;

    /**
     * The bucket menu (add to my list, send with its SMS and e-mail choices), unless the screen's
     * own menu already has it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu.findItem(R.id.action_send) == null) {
            getMenuInflater().inflate(R.menu.bucket, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 0 asks each time, 1 sends by SMS, anything else by e-mail.
     */
    public int getSendOption() {
        return getDataManager().getSendOption();
    }

    public ArrayList<Team> getTeams() {
        ArrayList<Team> teams = getDataManager().getTeamDataLoader().getTeams(mTeamInfoListener);
        return teams != null ? teams : new ArrayList<Team>();
    }

    public long getCurrentTeamId() {
        return getDataManager().getAccountUserLoader().getTeam();
    }

    public void setCurrentTeamId(long teamId) {
        getDataManager().getAccountUserLoader().setTeam(teamId);
    }

    /**
     * Fixes the patient that the next send goes to.
     */
    public void setCountryMdn(String country, String mdn) {
        mCountry = country;
        mMdn = mdn;
    }

    /**
     * Calls teamInfoChanged once the team list that is loading arrives.
     */
    protected void setTeamInfoListener() {
        mTeamInfoListener = new DataLoader.Listener<Team>() {
            @Override
            public void onDataLoaded(Team data) {
            }

            @Override
            public void onListDataLoaded(List<Team> data) {
                teamInfoChanged();
            }
        };
    }

    public void startVideoRxActivity(int actionId, long[] videoIds) {
        Bundle b = VideoRxActivity.createBundle(videoIds, getTeams(), getCurrentTeamId(), mCountry, mMdn,
                actionId, getDataManager().getAdvertisementLoader().getAdvertisementByLocation(Advertisement.SND_VIDEO_RX));
        Intent intent = new Intent(this, VideoRxActivity.class);
        intent.putExtras(b);
        startActivityForResult(intent, 1500);
    }

    public void startTeamActivity(Team team) {
        Intent intent = new Intent(this, TeamActivity.class);
        intent.putExtras(TeamActivity.createBundle(team));
        startActivityForResult(intent, 1800);
    }

    /**
     * Videos can only be sent through a team: offers to create one, then goes on with the send.
     */
    public void noTeamAlertDialog(final long[] videoIds) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.title_send_rx)
                .setMessage(R.string.no_team_message)
                .setPositiveButton(R.string.create_a_new_team, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        makeNewTeamDialog(new DataLoader.Listener<Team>() {
                            @Override
                            public void onDataLoaded(Team team) {
                                startVideoRxActivity(getSendOption() == 1
                                        ? R.id.action_send_via_sms : R.id.action_send_via_email, videoIds);
                            }

                            @Override
                            public void onListDataLoaded(List<Team> data) {
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void makeNewTeamDialog(final DataLoader.Listener<Team> listener) {
        final View innerView = getLayoutInflater().inflate(R.layout.dialog_make_team,
                (ViewGroup) findViewById(R.id.dialog_make_team_root));
        new AlertDialog.Builder(this)
                .setTitle(R.string.create_a_new_team)
                .setView(innerView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = ((EditText) innerView.findViewById(R.id.edit_new_team_name)).getText().toString();
                        if (name.equals(""))
                            return;
                        getDataManager().getTeamDataLoader().makeTeam(BaseRxableActivity.this, name,
                                new DataLoader.Listener<Team>() {
                                    @Override
                                    public void onDataLoaded(Team team) {
                                        setCurrentTeamId(team.id);
                                        teamInfoChanged();
                                        if (listener != null)
                                            listener.onDataLoaded(team);
                                    }

                                    @Override
                                    public void onListDataLoaded(List<Team> data) {
                                    }
                                });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Adds the videos to one of the account's lists, or to a new one.
     */
    public void addToMyListDialog(final String tag, final long[] videoIds, final DataLoader.Listener<MyList> listener) {
        final MyListDataLoader loader = getDataManager().getMyListLoader();
        final List<MyList> myLists = loader.getMyLists(null);
        String[] names = new String[myLists.size() + 1];
        for (int i = 0; i < myLists.size(); i++) {
            names[i] = myLists.get(i).name;
        }
        names[myLists.size()] = getString(R.string.create_new_list);
        new AlertDialog.Builder(this)
                .setTitle(R.string.add_my_list)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == myLists.size()) {
                            makeNewMyListDialog(tag, videoIds, listener);
                            return;
                        }
                        MyList myList = myLists.get(which);
                        MyList changed = new MyList(myList.id, myList.name,
                                Util.addArrayNoDuplicates(myList.videos, videoIds));
                        sendEventToTracker("MyList", "Add", tag, videoIds.length);
                        loader.updateMyList(changed, listener);
                    }
                })
                .show();
    }

    public void makeNewMyListDialog(final String tag, final long[] videoIds, final DataLoader.Listener<MyList> listener) {
        final View innerView = getLayoutInflater().inflate(R.layout.dialog_make_team,
                (ViewGroup) findViewById(R.id.dialog_make_team_root));
        ((EditText) innerView.findViewById(R.id.edit_new_team_name)).setHint(R.string.enter_mylist_name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.create_new_list)
                .setView(innerView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String name = ((EditText) innerView.findViewById(R.id.edit_new_team_name)).getText().toString();
                        if (name.equals("")) {
                            Toast.makeText(BaseRxableActivity.this, R.string.enter_mylist_name, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        sendEventToTracker("MyList", "Create", tag, videoIds.length);
                        getDataManager().getMyListLoader().makeMyList(new MyList(0, name, videoIds), listener);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
