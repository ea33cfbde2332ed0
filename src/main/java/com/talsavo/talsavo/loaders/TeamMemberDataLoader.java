/*
 * Loads, caches and updates the members of each team, keeping an in-memory list per team id in
 * mTeamMembers alongside the local table handed to the superclass. getTeamMembers fills that cache
 * from the team's members URL and prunes table rows the server no longer returns. The add, remove,
 * update and send-count methods call the server through the superclass helpers and patch the
 * cached lists in their success callbacks. The manager and send-count lookups read only the cache,
 * so they see a team only after getTeamMembers has stored its list. Error code 2101 on add or
 * remove becomes an alert on the given Activity, and other codes go to onError.
 */
package com.talsavo.talsavo.loaders;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.TeamMemberTable;
import com.talsavo.talsavo.models.TeamMember;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class TeamMemberDataLoader extends AbstractDataLoader<TeamMember> {

    /**
     * Keyed by team id. The list getTeamMembers returns is the same object it stores here, and
     * later methods change these lists in place, so a caller holding that list sees those edits
     * until the load callback stores a new list.
     */
    private final LongSparseArray<ArrayList<TeamMember>> mTeamMembers = new LongSparseArray<>();

    public TeamMemberDataLoader(final Context context,
                                final RestClient rest,
                                final DBOpenHelper dbOpenHelper) {
        super(context, rest, new TeamMemberTable(dbOpenHelper));
    }

    public List<TeamMember> getTeamMembers(final long teamId,
                                           final DataLoader.Listener<TeamMember> uiListener) {
        final String url = Util.format("https://api.example/api/v1/teams/%d/members", teamId);
        // When the URL's status is STATUS_DONE the cached list is returned with no new load; it is
        // null if this team was never cached.
        if (getStatus(url) == STATUS_DONE) return mTeamMembers.get(teamId);
        // Reached only when the status is not STATUS_DONE; uiListener is registered under the same
        // URL string the load below uses.
        addUiListener(url, uiListener);

        // The selection parent=? with the team id scopes any table read to this team; the inner
        // listener refreshes the cache and prunes stale rows when the list for this URL arrives.
        final List<TeamMember> members = getListData(url, null,
                new TypeToken<ArrayList<TeamMember>>(){}.getType(),
                "parent=?",
                new String[] {String.valueOf(teamId)},
                new DataLoader.Listener<TeamMember>() {
                    @Override
                    public void onListDataLoaded(List<TeamMember> members) {
                        // The raw ArrayList cast lets the List delivered to the callback go into
                        // the ArrayList-typed cache, so the delivered list has to be an ArrayList
                        // at runtime.
                        mTeamMembers.put(teamId, (ArrayList) members);
                        deleteOldTeamMembers(teamId, members);
                    }

                    @Override
                    public void onDataLoaded(TeamMember data) {

                    }
                });
        // Whatever getListData hands back at once is cached and returned here; the callback above
        // may later replace this entry with the loaded list.
        mTeamMembers.put(teamId, (ArrayList) members);
        return members;
    }

    /**
     * Delegates to the list overload on the cached list for teamId, returning its first member
     * whose isManager() is true, or null when none is.
     */
    TeamMember findManager(final long teamId) {
        return findManager(mTeamMembers.get(teamId));
    }

    /**
     * Only teams already in the cache are considered; a team without a manager is left out.
     */
    ArrayList<Long> getTeamListAreManagedByAccountId(final long accountId) {
        ArrayList<Long> filteredTeamList =
                new ArrayList<Long>();
        // LongSparseArray is walked by index with keyAt, which visits the cached team ids in
        // ascending order.
        for (int i=0; i<mTeamMembers.size(); ++i) {
            final long teamId = mTeamMembers.keyAt(i);
            TeamMember manager = findManager(teamId);
            if(manager != null && manager.account == accountId) {
                filteredTeamList.add(teamId);
            }
        }
        return filteredTeamList;
    }

    /**
     * Matches by id alone, so an object freshly received from the server finds its cached
     * counterpart; the first match wins, otherwise null.
     */
    private TeamMember findTeamMember(final List<TeamMember> members,
                                      final TeamMember teamMember) {
        for (TeamMember tm : members) {
            if (tm.id == teamMember.id) return tm;
        }
        return null;
    }

    /**
     * Returns the first manager in list order, so if several members pass isManager() the earliest
     * one is reported.
     */
    private TeamMember findManager(final List<TeamMember> members) {
        for (TeamMember tm : members) {
            if (tm.isManager()) return tm;
        }
        return null;
    }

    /**
     * Reads every table row stored for this team, drops from that list the rows whose id also
     * appears in teamMembers, and deletes what is left. Example: table ids 1, 2 and 3 with
     * received ids 1 and 3 leave only id 2, which is deleted from the table.
     */
    private void deleteOldTeamMembers(final long teamId,
                                      final List<TeamMember> teamMembers) {
        List<TeamMember> obsoleteMembers = mTable.getAllData("parent=?", new String[]{String.valueOf(teamId)});
        for (Iterator<TeamMember> iterator = obsoleteMembers.iterator();
                                iterator.hasNext();) {
            TeamMember member = iterator.next();
            // Removing through the iterator instead of the list avoids a
            // ConcurrentModificationException while the loop is still walking obsoleteMembers.
            if (findTeamMember(teamMembers, member) != null) iterator.remove();
        }
        for (TeamMember teamMember : obsoleteMembers) mTable.deleteData(teamMember);
    }

    /**
     * POSTs members to the team's members URL; on success the members the server returns are
     * appended in place to the cached list for teamId, and uiListener receives that same response
     * list, null included.
     */
    public void addTeamMembers(final Activity activity,
                               final long teamId,
                               final List<TeamMember> members,
                               final DataLoader.Listener<TeamMember> uiListener) {
        final String url = Util.format("https://api.example/api/v1/teams/%d/members", teamId);
        postListData(url, members,
                new TypeToken<ArrayList<TeamMember>>(){}.getType(),
                new DataLoader.Listener<TeamMember>() {
                    @Override
                    public void onListDataLoaded(List<TeamMember> newMembers) {
                        if (newMembers != null) {
                            ArrayList<TeamMember> teamMembers = mTeamMembers.get(teamId);
                            teamMembers.addAll(newMembers);
                            // Re-stores the same list object; the addAll above has already changed
                            // the cached list.
                            mTeamMembers.put(teamId, teamMembers);
                        }

                        if (uiListener != null) {
                            uiListener.onListDataLoaded(newMembers);
                        }
                    }

                    @Override
                    public void onDataLoaded(TeamMember data) {

                    }
                },
                new DataLoader.ErrorListener() {
                    @Override
                    public void onDataFailed(LoaderError error) {
                        int statusCode = error.getCode();
                        switch (statusCode) {
                            // Status 2101 is shown to the user with the cant_invite_member string
                            // instead of going to the generic onError path.
                            case 2101:
                                Util.showAlert(activity
                                                , R.string.cant_invite_member
                                );
                                break;
                            default:
                                onError(statusCode, error.getMessage());
                                break;
                        }
                    }
                });
    }

    /**
     * DELETEs the member at the URL built from its own parent and id, so the member passed in must
     * carry both; the cache is edited only after the server answers with success.
     */
    public void removeTeamMember(final Activity activity,
                                 final TeamMember teamMember,
                                 final DataLoader.Listener<TeamMember> uiListener) {
        final String url = Util.format("https://api.example/api/v1/teams/%d/members/%d", teamMember.parent,
                teamMember.id);
        deleteData(url, teamMember,
                new DataLoader.Listener<TeamMember>() {
                    @Override
                    public void onListDataLoaded(List<TeamMember> members) {

                    }

                    @Override
                    public void onDataLoaded(TeamMember data) {
                        ArrayList<TeamMember> members =
                                mTeamMembers.get(teamMember.parent);
                        if (members != null) {
                            TeamMember found = findTeamMember(members, teamMember);
                            if (found != null) {
                                // resetStatus is applied to the very URL string getTeamMembers
                                // compares with STATUS_DONE, so its cached-list shortcut for this
                                // team depends on this call; the member is then dropped from the
                                // cached list.
                                resetStatus(Util.format("https://api.example/api/v1/teams/%d/members",
                                        found.parent));
                                members.remove(found);
                            }
                        }
                        if (uiListener != null) {
                            uiListener.onDataLoaded(data);
                        }
                    }
                },
                new DataLoader.ErrorListener() {
                    @Override
                    public void onDataFailed(LoaderError error) {
                        int statusCode = error.getCode();
                        switch (statusCode) {
                            case 2101:
                                Util.showAlert(activity
                                                , R.string.cant_leave_team
                                );
                                break;
                            default:
                                onError(statusCode, error.getMessage());
                                break;
                        }
                    }
                });
    }

    /**
     * PUTs the member with only the AUTHORIZATION mask; on success the returned authorization is
     * copied into the cached member of the team named by the response's parent field, not the
     * argument's.
     */
    public void updateTeamMember(final TeamMember teamMember,
                                 final DataLoader.Listener<TeamMember> uiListener) {
        final String url = Util.format("https://api.example/api/v1/teams/%d/members/%d", teamMember.parent,
                teamMember.id);
        putData(url, null,
                EnumSet.of(TeamMember.Mask.AUTHORIZATION),
                teamMember, TeamMember.class,
                new DataLoader.Listener<TeamMember>() {
                    @Override
                    public void onListDataLoaded(List<TeamMember> members) {

                    }

                    @Override
                    public void onDataLoaded(TeamMember data) {
                        ArrayList<TeamMember> members =
                                mTeamMembers.get(data.parent);
                        if (members != null) {
                            TeamMember found = findTeamMember(members, data);
                            // The manager is looked up before the authorization copy below, so it
                            // is the manager as the cache held it before this change; looked up
                            // afterwards, found itself could be returned and the previous manager
                            // would keep its role.
                            TeamMember manager = findManager(members);
                            if (found != null) {
                                found.authorization = data.authorization;
                                // Make sure ONLY 1 manager per team
                                if(found.isManager() && manager != null && manager != found) {
                                    // The earlier manager, if another member, is demoted in the
                                    // cache and its authorization is written to the table.
                                    manager.setAsMember();
                                    mTable.putData(manager, EnumSet.of(TeamMember.Mask.AUTHORIZATION));
                                }
                            }
                        }
                        if (uiListener != null) {
                            uiListener.onDataLoaded(data);
                        }
                    }
                });
    }

    /**
     * Local only, with no request sent: each cached member with memberId gets send_cnt raised by
     * one and only its SEND_CNT column written to the table. An uncached team leaves everything
     * unchanged.
     */
    public void increaseSendCountLocal(final long teamId,
                                       final long memberId) {
        ArrayList<TeamMember> teamMembers = mTeamMembers.get(teamId);
        if (teamMembers != null) {
            for (TeamMember teamMember : teamMembers) {
                if (teamMember.id == memberId) {
                    ++teamMember.send_cnt;
                    mTable.putData(teamMember, EnumSet.of(TeamMember.Mask.SEND_CNT));
                }
            }
        }
    }

    /**
     * PUTs no body to the team's members URL with the SEND_CNT mask; each member in the response
     * then has its send_cnt copied into the cached member with the same id before uiListener gets
     * the list.
     */
    public void resetTeamSendCount(final long teamId,
                                   final DataLoader.Listener<TeamMember> uiListener) {
        final String url = Util.format("https://api.example/api/v1/teams/%d/members", teamId);
        putListData(url, null,
                new TypeToken<ArrayList<TeamMember>>(){}.getType(),
                null, EnumSet.of(TeamMember.Mask.SEND_CNT),
                new DataLoader.Listener<TeamMember>() {
                    @Override
                    public void onListDataLoaded(List<TeamMember> members) {
                        ArrayList<TeamMember> teamMembers = mTeamMembers.get(teamId);
                        for (TeamMember teamMember : members) {
                            TeamMember found = findTeamMember(teamMembers, teamMember);
                            found.send_cnt = teamMember.send_cnt;
                        }
                        if (uiListener != null) {
                            uiListener.onListDataLoaded(members);
                        }
                    }

                    @Override
                    public void onDataLoaded(TeamMember data) {

                    }
                });
    }

    /**
     * Sums send_cnt over the cached members of the team: counts 2, 0 and 5 give 7, and an empty
     * list gives 0.
     */
    int getSendCountByTeam(final long teamId) {
        ArrayList<TeamMember> teamMembers = mTeamMembers.get(teamId);
        int totalCount = 0;
        for (TeamMember teamMember : teamMembers) {
            totalCount += teamMember.send_cnt;
        }
        return totalCount;
    }

    public HashMap<Long, Integer> getTeamSendCountWhichAreManagedByAccountId(final long accountId) {
        // Get filtered team list for key and get their sendCount for value
        // Return it as Hashmap
        HashMap<Long, Integer> map = new HashMap<Long, Integer>();
        // Keys are only cached teams whose first manager has this account; e.g. teams 3 and 8 with
        // send totals 7 and 0 give {3=7, 8=0}.
        ArrayList<Long> teamList = getTeamListAreManagedByAccountId(accountId);
        for (Long teamId : teamList) {
            map.put(teamId, getSendCountByTeam(teamId));
        }
        return map;
    }
}
