/*
 * Fetches and caches the patients of each team, keyed by team id, from the team's patients URL.
 * getTeamPatients returns the cached list once that URL's status is STATUS_DONE. Otherwise it
 * registers the caller's listener, calls getListData, and caches both the immediate result and the
 * list later delivered to the callback.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.TeamPatientTable;
import com.talsavo.talsavo.models.TeamPatient;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.util.ArrayList;
import java.util.List;

public class TeamPatientDataLoader extends AbstractDataLoader<TeamPatient> {

    private final LongSparseArray<ArrayList<TeamPatient>> mTeamPatients = new LongSparseArray<>();

    public TeamPatientDataLoader(final Context context,
                                 final RestClient rest,
                                 final DBOpenHelper dbOpenHelper) {
        super(context, rest, new TeamPatientTable(dbOpenHelper));
    }

    public List<TeamPatient> getTeamPatients(final long teamId,
                                               final DataLoader.Listener<TeamPatient> uiListener) {
        final String url = Util.format("https://api.example/api/v1/teams/%d/patients", teamId);
        // STATUS_DONE returns the cached list, which is null if this team was never cached.
        if (getStatus(url) == STATUS_DONE) return mTeamPatients.get(teamId);
        addUiListener(url, uiListener);

        // No selection or selection args are given, so unlike the members loader no parent filter
        // is passed for the team.
        final List<TeamPatient> members = getListData(url, null,
                new TypeToken<ArrayList<TeamPatient>>(){}.getType(),
                null, null,
                new DataLoader.Listener<TeamPatient>() {
                    @Override
                    public void onListDataLoaded(List<TeamPatient> members) {
                        mTeamPatients.put(teamId, (ArrayList) members);
                    }

                    @Override
                    public void onDataLoaded(TeamPatient teamPatient) {

                    }
                });
        // The immediate result of getListData is cached and returned; the callback above may later
        // replace this entry with the loaded list.
        mTeamPatients.put(teamId, (ArrayList) members);
        return members;
    }
}
