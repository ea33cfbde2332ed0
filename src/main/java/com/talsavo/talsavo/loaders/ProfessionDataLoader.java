/*
 * Loads the profession list for the device language and keeps it in memory and in
 * Profession.setLookup. The language last loaded is stored under professionLang in the UserInfo
 * preferences. fetch compares it with Util.getLanguage() and adds revalidate=1 when they differ,
 * then stores the new language once a non-null list arrives. getProfessions serves the cached
 * list, or the table's rows when nothing is cached.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.ProfessionTable;
import com.talsavo.talsavo.models.Profession;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfessionDataLoader extends AbstractDataLoader<Profession> {
    private List<Profession> mProfessions;
    private boolean mInitialized;

    public ProfessionDataLoader(Context context, RestClient rest, DBOpenHelper dbOpenHelper) {
        super(context, rest, new ProfessionTable(dbOpenHelper));
    }

    public boolean initialized() {
        return mInitialized;
    }

    public String getProfessionLang() {
        SharedPreferences userInfo = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        // With no stored value the language reads as "en", so when Util.getLanguage() also returns
        // "en" a first fetch sends no revalidate flag.
        return (userInfo == null) ? "en" : userInfo.getString("professionLang", "en");
    }

    public void setProfessionLang(String lang) {
        SharedPreferences userInfo = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfo.edit();
        if (editor != null) {
            editor.putString("professionLang", lang);
            editor.commit();
        }
    }

    public void fetch() {
        Type listType = new TypeToken<ArrayList<Profession>>() {}.getType();
        String listName = "https://api.service.example/api/v1/professions";
        Map<String, String> params = new HashMap<>();
        final String revalidate = "revalidate";
        final String lang = Util.getLanguage();
        params.put("lang", lang);
        // Example: stored "en" and current "de" give params lang=de and revalidate=1; after a
        // non-null reply the stored value becomes "de", so the next fetch sends only lang=de.
        final boolean doRevalidate = !getProfessionLang().equals(lang);
        if (doRevalidate) {
            params.put(revalidate, "1");
        }
        this.fetch(listName, params, listType, new DataLoader.Listener<Profession>() {
            @Override
            public void onDataLoaded(Profession data) {

            }

            @Override
            public void onListDataLoaded(List<Profession> data) {
                if (data != null) {
                    mProfessions = data;
                    Profession.setLookup(mProfessions);
                    if (doRevalidate) {
                        setProfessionLang(lang);
                    }
                }
                // Set even when data is null, in which case the cache and the stored language stay
                // as they were.
                mInitialized = true;
            }
        });
    }

    public List<Profession> getProfessions(DataLoader.Listener<Profession> listener) {
        if (mProfessions != null)
            return mProfessions;

        String listName = "https://api.service.example/api/v1/professions";
        int status = getStatus(listName);

        // While fetching, the listener joins the pending request, while the table contents are
        // returned now.
        if (status == STATUS_FETCH)
            addUiListener(listName, listener);

        // The table rows fill the cache here, so a later call returns them at once without
        // checking the status again.
        mProfessions = mTable.getAllData(null, null);
        Profession.setLookup(mProfessions);
        return mProfessions;
    }
}
