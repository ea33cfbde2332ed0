/*
 * Loads team accounts through the shared base loader backed by an AccountTable, and keeps an
 * in-memory list of accounts for each team id. getAccounts fills that list from the table at once
 * and again when the request completes. The lookup methods read only that in-memory list, so they
 * find accounts only for teams already loaded through getAccounts.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.support.v4.util.LongSparseArray;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.AccountTable;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.models.Account;
import com.talsavo.talsavo.models.TeamMember;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.util.ArrayList;
import java.util.List;

public class AccountDataLoader extends AbstractDataLoader<Account> {
    /**
     * Keyed by team id alone, so a team's patient and member lists share one entry and whichever
     * was stored last wins.
     */
    private final LongSparseArray<ArrayList<Account>> mAccounts = new LongSparseArray<>();

    public AccountDataLoader(Context context, RestClient rest, DBOpenHelper dbHelper) {
        super(context, rest, new AccountTable(dbHelper));
    }

    /**
     * Once the key is done, the cached list is returned with no request and no listener call.
     * Otherwise the listener is queued as a UI listener; the inner listener runs first on success,
     * so the cache is updated before it fires.
     */
    public List<Account> getAccounts(final long teamId, boolean patients, Listener<Account> listener) {
        final String key = patients ?
                Util.format("https://backend.example/api/v1/teams/%d/patients/accounts", teamId) :
                Util.format("https://backend.example/api/v1/teams/%d/members/accounts", teamId);
        if (getStatus(key) == STATUS_DONE) {
            return mAccounts.get(teamId);
        }
        addUiListener(key, listener);
        List<Account> data =
                getListData(key, null, new TypeToken<ArrayList<Account>>() {
                        }.getType(), null, null,
                        new Listener<Account>() {
                            @Override
                            public void onListDataLoaded(List<Account> data) {
                                mAccounts.put(teamId, (ArrayList<Account>) data);
                            }

                            @Override
                            public void onDataLoaded(Account data) {
                            }
                        }
                );
        // Holds the table rows read at once; the inner listener replaces them when the response
        // arrives.
        mAccounts.put(teamId, (ArrayList<Account>) data);
        return data;
    }

    /**
     * Matches by account id first, then by msisdn. With no match, or no accounts cached for the
     * team, a new Account is returned holding only the msisdn ("" when it is null).
     */
    public Account teamMemberToAccount(TeamMember tm) {
        List<Account> accounts = mAccounts.get(tm.parent);
        if (accounts != null) {
            for (Account a : accounts) {
                // Ids are compared first over the whole list, so an id match wins over an msisdn
                // match found earlier in the list.
                if (a.id == tm.account) {
                    return a;
                }
            }
            for (Account a : accounts) {
                if (a.msIsdn != null && a.msIsdn.equals(tm.msisdn)) {
                    return a;
                }
            }
        }
        // account not found create an empty account
        Account a = new Account();
        a.msIsdn = tm.msisdn != null ? tm.msisdn : "";
        return a;
    }

    /**
     * Returns null when no cached account of that team has the id, or none is cached for it.
     */
    public Account idToAccount(long id, long teamId) {
        List<Account> accounts = mAccounts.get(teamId);
        if (accounts == null) {
            return null;
        }
        for (Account a : accounts) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }


}
