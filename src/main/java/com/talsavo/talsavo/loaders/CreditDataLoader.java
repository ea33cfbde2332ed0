/*
 * Fetches credit figures from the account endpoints and keeps the signed-in user's balance in
 * mMyCredit. getTeamsCredit and getCredit register the caller's listener under the request URL and
 * reset that URL's status before the request starts. setMyCredit(long) reuses getCredit with a
 * listener that stores the returned amount. addMyCredit subtracts a charge parsed from a JSON
 * string.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.models.Credit;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreditDataLoader extends AbstractDataLoader<Credit> {
    /**
     * -1 means not yet known; it stays so until a setMyCredit overload sets it.
     */
    private int mMyCredit = -1;

    public CreditDataLoader(Context context, RestClient rest, DBOpenHelper dbHelper) {
        super(context, rest, null);
    }

    /**
     * Null ids give null params. For example, {3, 9} gives team_ids "3,9".
     */
    private Map<String,String> makeParams(long[] ids) {
        if (ids == null)
            return null;
        List<String> idList = new ArrayList<>();
        for (int i = 0; i < ids.length; i++)
            idList.add(String.valueOf(ids[i]));

        Map<String,String> params = new HashMap<>();
        params.put("team_ids", TextUtils.join(",", idList));
        return params;
    }

    public void getTeamsCredit(long[] teamIds, long accountId, Listener<Credit> listener) {
        final Type type = new TypeToken<ArrayList<Credit>>() { }.getType();
        String url = Util.format("https://backend.example/api/v1/accounts/%d/teams/credit", accountId);
        Map<String,String> params = makeParams(teamIds);
        addUiListener(url, listener);
        resetStatus(url);
        fetch(url, params, type, null);
    }

    public void getCredit(long accountId, Listener<Credit> listener) {
        String url = Util.format("https://backend.example/api/v1/accounts/%d/credit", accountId);
        addUiListener(url, listener);
        resetStatus(url);
        getData(url, null, Credit.class, null);
    }

    public int getMyCredit() {
        return mMyCredit;
    }

    public void setMyCredit(int credit) {
        mMyCredit = credit;
    }

    /**
     * getMyCredit keeps returning the earlier value until this reply arrives and stores
     * credit.credit.
     */
    public void setMyCredit(long accountId) {
        getCredit(accountId, new Listener<Credit>() {
            @Override
            public void onDataLoaded(Credit credit) {
                mMyCredit = credit.credit;
            }
            @Override
            public void onListDataLoaded(List<Credit> credits) { }
        });
    }

    /**
     * Gson turns JSON numbers into Double when the target is Object, hence the cast. For example,
     * {"charge": 30} with a balance of 100 returns 70. A missing or zero charge leaves the balance
     * as it is, and intValue truncates fractions, so 2.7 subtracts 2.
     */
    public int addMyCredit(String info) {
        Type type = new TypeToken<HashMap<String, Object>>() { }.getType();
        HashMap<String, Object> jMap = mRest.getGson().fromJson(info, type);
        Double charge = (Double)jMap.get("charge");
        if (charge != null && charge.intValue() != 0)
            mMyCredit -= charge.intValue();
        return mMyCredit;
    }
}
