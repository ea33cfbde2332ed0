/*
 * Manages one user's teams. fetch loads the list for mUserId, keeps it in mTeams and deletes table
 * rows for teams the reply no longer holds. Create, rename, contact update, contact reset, delete
 * and picture upload each register the caller's listener under the request uri, then patch the
 * matching cached team when the server answers. Cached edits apply only when mTeams is non-null,
 * because getTeam searches just the cache. fetch, makeTeam and deleteTeam do nothing until a
 * non-zero user id has been given to fetch or reload.
 */
package com.talsavo.talsavo.loaders;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.TeamTable;
import com.talsavo.talsavo.models.Team;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TeamDataLoader extends AbstractDataLoader<Team> {
    /**
     * Null means not loaded: getTeams then falls back to the table, while getTeam returns null.
     */
    private ArrayList<Team> mTeams;
    private long mUserId = 0;

    public TeamDataLoader(Context context, RestClient rest, DBOpenHelper dbOpenHelper) {
        super(context, rest, new TeamTable(dbOpenHelper));
    }

    /**
     * Drops the cache and resets the list status before fetching again; with a userId of 0 both
     * are still cleared, but fetch then sends nothing.
     */
    public void reload(long userId) {
        mTeams = null;
        String listName = Util.format("https://api.service.example/api/v1/accounts/%d/teams", userId);
        resetStatus(listName);
        fetch(userId);
    }

    public void fetch(long userId) {
        mUserId = userId;
        // The id is saved first, so isFetched and getTeams use it even when it is zero and no
        // request is made.
        if ( isValidUserId() ) {
            Type listType = new TypeToken<ArrayList<Team>>() {
            }.getType();
            String listName = Util.format("https://api.service.example/api/v1/accounts/%d/teams", mUserId);
            TeamDataLoader.this.fetch(listName, null, listType, new DataLoader.Listener<Team>() {
                @Override
                public void onDataLoaded(Team data) {

                }

                @Override
                public void onListDataLoaded(List<Team> data) {
                    // The response replaces the cache and then decides which local rows to delete.
                    // A null list leaves both as they are.
                    if (data != null) {
                        mTeams = (ArrayList<Team>)data;
                        deleteOldTeam(data);
                    }
                }
            });
        }
    }

    /**
     * True only when the list status for the current mUserId is STATUS_DONE.
     */
    public boolean isFetched() {
        String listName = Util.format("https://api.service.example/api/v1/accounts/%d/teams", mUserId);
        return getStatus(listName) == STATUS_DONE;
    }

    /**
     * Returns the cache when it is set; otherwise reads every table row and, if the list is still
     * fetching, also queues the listener through addPendingListener rather than addUiListener.
     */
    public ArrayList<Team> getTeams(DataLoader.Listener<Team> listener) {
        if (mTeams != null)
            return mTeams;

        String listName = Util.format("https://api.service.example/api/v1/accounts/%d/teams", mUserId);
        int status = getStatus(listName);
        if (status == STATUS_FETCH) {
            addPendingListener(listName, listener);
        }
        mTeams = (ArrayList<Team>)mTable.getAllData(null, null);
        return mTeams;
    }

    /**
     * Searches only the in-memory list, so until getTeams or a fetch reply fills it, every lookup
     * returns null.
     */
    public Team getTeam(long id) {
        if (mTeams == null)
            return null;

        return findTeam(mTeams, id);
    }

    /**
     * Linear scan returning the first team with the id, or null.
     */
    private Team findTeam(List<Team> teams, long id) {
        for (Team team : teams)  {
            if (team.id == id) {
                return team;
            }
        }
        return null;
    }

    /**
     * Deletes table rows whose id is absent from the reply. Example: table ids 1,2,3 and reply ids
     * 2,3,4 leave old = [1], so only team 1 is deleted; team 4 is not written here.
     */
    private void deleteOldTeam(List<Team> teams) {
        List<Team> old = mTable.getAllData(null, null);
        for (Iterator<Team> it = old.iterator(); it.hasNext(); ) {
            if (findTeam(teams, it.next().id) != null)
                it.remove();
        }
        for (Team team : old) {
            mTable.deleteData(team);
        }
    }

    boolean isValidUserId() {
        return (mUserId != 0);
    }

    public void makeTeam(final Activity activity, String name, DataLoader.Listener<Team> listener) {
        if (isValidUserId()) {
            // The caller's listener is registered under the shared teams uri, not a per-team one,
            // before the post starts.
            addUiListener("https://api.service.example/api/v1/teams", listener);
            Team team = new Team(name, mUserId);
            postData("https://api.service.example/api/v1/teams", team, Team.class, new DataLoader.Listener<Team>() {
                @Override
                public void onDataLoaded(Team data) {
                    // An empty cache reads the table, which already holds the new team.
                    if (mTeams != null)
                        mTeams.add(data);
                }

                @Override
                public void onListDataLoaded(List<Team> data) {

                }
            }, new DataLoader.ErrorListener() {
                @Override
                public void onDataFailed(LoaderError e) {
                    int code = e.getCode();
                    // Error code 2101 shows the cant_create_team alert on the given activity;
                    // every other code goes to onError.
                    if (code != 2101)
                        onError(code, e.getMessage());
                    else
                        Util.showAlert(activity, R.string.cant_create_team);
                }
            });
        }
    }

    /**
     * Sends the team with only the NAME mask and no query params; on reply the cached team's name
     * is replaced.
     */
    public void updateTeamName(final Team team, DataLoader.Listener<Team> listener) {
        final String uri = "https://api.service.example/api/v1/teams/" + String.valueOf(team.id);
        addUiListener(uri, listener);
        EnumSet<Team.Mask> mask = EnumSet.of(Team.Mask.NAME);
        putData(uri, null, mask, team, Team.class, new DataLoader.Listener<Team>() {
            @Override
            public void onDataLoaded(Team data) {
                Team team = getTeam(data.id);
                if (team != null) {
                    team.name = data.name;
                }
            }

            @Override
            public void onListDataLoaded(List<Team> data) {

            }
        });
    }

    void removeTeamFromMemory(Team team) {
        // Removes only the first entry with a matching id. An empty cache has nothing to remove.
        if (mTeams == null)
            return;
        for (Iterator<Team> it = mTeams.iterator(); it.hasNext(); ) {
            Team one = it.next();
            if (one.id == team.id) {
                it.remove();
                break;
            }
        }
    }

    /**
     * Drops the team from both cache and table without any server request.
     */
    public void deleteTeamFromLocal(Team team) {
        removeTeamFromMemory(team);
        mTable.deleteData(team);
    }

    /**
     * On success removeTeamFromMemory drops the cached copy; error code 2101 shows
     * cant_delete_team instead of going to onError.
     */
    public void deleteTeam(final Activity activity, final Team team, DataLoader.Listener<Team> listener) {
        if (isValidUserId()) {
            final String uri = "https://api.service.example/api/v1/teams/" + String.valueOf(team.id);
            addUiListener(uri, listener);
            deleteData(uri, team, new DataLoader.Listener<Team>() {
                @Override
                public void onDataLoaded(Team data) {
                    removeTeamFromMemory(team);
                }

                @Override
                public void onListDataLoaded(List<Team> data) {

                }
            }, new DataLoader.ErrorListener() {
                @Override
                public void onDataFailed(LoaderError e) {
                    int code = e.getCode();
                    if (code != 2101)
                        onError(code, e.getMessage());
                    else
                        Util.showAlert(activity, R.string.cant_delete_team);
                }
            });
        }
    }

    /**
     * Builds one "mask" param by joining each constant's toString with commas in EnumSet iteration
     * order, which is declaration order.
     */
    private Map<String, String> makeParams(EnumSet<Team.Mask> mask) {
        ArrayList<String> list = new ArrayList<>();
        for (Team.Mask one : mask) {
            list.add(one.toString());
        }
        Map<String, String> params = new HashMap<>();
        params.put("mask", TextUtils.join(",", list));
        return params;
    }

    /**
     * The same mask goes into the query params and to putData; the callback copies back only the
     * fields the mask names, so other cached fields keep their values.
     */
    public void updateTeamContact(Team team, final EnumSet<Team.Mask> mask, DataLoader.Listener<Team> listener) {
        Map<String, String> params = makeParams(mask);
        String uri = "https://api.service.example/api/v1/contact/" + String.valueOf(team.id);
        addUiListener(uri, listener);
        putData(uri, params, mask, team, Team.class, new DataLoader.Listener<Team>() {
            @Override
            public void onDataLoaded(Team data) {
                Team team = TeamDataLoader.this.getTeam(data.id);
                if (team != null) {
                    if (mask.contains(Team.Mask.OPTIONS))
                        team.options = data.options;
                    if (mask.contains(Team.Mask.URL))
                        team.url = data.url;
                    if (mask.contains(Team.Mask.PHONE_NUMBER))
                        team.phone_number = data.phone_number;
                    if (mask.contains(Team.Mask.DESCRIPTION))
                        team.description = data.description;
                    if (mask.contains(Team.Mask.ADDRESS))
                        team.address = data.address;
                    if (mask.contains(Team.Mask.LATITUDE))
                        team.latitude = data.latitude;
                    if (mask.contains(Team.Mask.LONGITUDE))
                        team.longitude = data.longitude;
                    if (mask.contains(Team.Mask.ZOOM))
                        team.zoom = data.zoom;
                }
            }

            @Override
            public void onListDataLoaded(List<Team> data) {

            }
        });
    }

    /**
     * The mask lists seven contact fields but not OPTIONS. The callback clears those fields
     * locally without reading the reply: strings become null, and coordinates and zoom become 0.
     */
    public void resetTeamContact(Team team, DataLoader.Listener<Team> listener) {
        String uri = Util.format("https://api.service.example/api/v1/contact/%d/reset", team.id);
        addUiListener(uri, listener);
        EnumSet<Team.Mask> mask = EnumSet.of(Team.Mask.URL, Team.Mask.PHONE_NUMBER,
                Team.Mask.DESCRIPTION, Team.Mask.ADDRESS,
                Team.Mask.LATITUDE, Team.Mask.LONGITUDE, Team.Mask.ZOOM);
        putData(uri, null, mask, team, Team.class, new DataLoader.Listener<Team>() {
            @Override
            public void onDataLoaded(Team data) {
                Team team = TeamDataLoader.this.getTeam(data.id);
                if (team != null) {
                    team.url = null;
                    team.phone_number = null;
                    team.description = null;
                    team.address = null;
                    team.latitude = 0;
                    team.longitude = 0;
                    team.zoom = 0;
                }
            }

            @Override
            public void onListDataLoaded(List<Team> data) {

            }
        });
    }

    public void updatePicture(long teamId, String filePath, DataLoader.Listener<Team> listener) {
        // A BlobStoreUploader with no table is created for each call; its string reply is parsed
        // below into a Team.
        BlobStoreUploader uploader = new BlobStoreUploader(mContext, mRest, null);
        String uri = Util.format("https://api.service.example/api/v1/teams/%d/upload_url", teamId);
        addUiListener(uri, listener);
        uploader.upload(uri, filePath, new DataLoader.Listener<String>() {
            @Override
            public void onDataLoaded(String data) {
                // Only banner is copied into the cached team and written to the table with the
                // BANNER mask; the listener under uri is invoked with the parsed team whether or
                // not a cached one was found.
                Team team = mRest.getGson().fromJson(data, Team.class);
                Team old = TeamDataLoader.this.getTeam(team.id);
                if (old != null) {
                    old.banner = team.banner;
                    mTable.putData(old, EnumSet.of(Team.Mask.BANNER));
                }
                invokeListener(uri, team);
            }

            @Override
            public void onListDataLoaded(List<String> data) {

            }
        });
    }
}
