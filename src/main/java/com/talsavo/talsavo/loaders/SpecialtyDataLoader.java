/*
 * Keeps the specialty list for the device language in memory and in Specialty.setLookup, tracking
 * the last loaded language under the specialtyLang preference key. fetch sends lang, and when the
 * stored language differs from Util.getLanguage() it also sends revalidate=1. A non-null reply
 * replaces the cache and saves the new language. getSpecialties answers from the cache, or else
 * from every table row.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.SpecialtyTable;
import com.talsavo.talsavo.models.Specialty;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpecialtyDataLoader extends AbstractDataLoader<Specialty> {
    private List<Specialty> mSpecialties;
    private boolean mInitialized;

    public SpecialtyDataLoader(Context context, RestClient rest, DBOpenHelper dbOpenHelper) {
        super(context, rest, new SpecialtyTable(dbOpenHelper));
    }

    public boolean initialized() {
        return mInitialized;
    }

    public String getSpecialtyLang() {
        SharedPreferences userInfo = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return (userInfo == null) ? "en" : userInfo.getString("specialtyLang", "en");
    }

    public void setSpecialtyLang(String lang) {
        SharedPreferences userInfo = mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userInfo.edit();
        if (editor != null) {
            editor.putString("specialtyLang", lang);
            // commit writes synchronously, so the new language is saved before the fetch callback
            // returns.
            editor.commit();
        }
    }

    public void fetch() {
        Type listType = new TypeToken<ArrayList<Specialty>>() {}.getType();
        String listName = "https://api.service.example/api/v1/specialties";
        Map<String, String> params = new HashMap<>();
        final String revalidate = "revalidate";
        final String lang = Util.getLanguage();
        params.put("lang", lang);
        // Example: stored "fr" and device "fr" send only lang=fr; if the device switches to "es",
        // requests send lang=es and revalidate=1 until an "es" reply is saved.
        final boolean doRevalidate = !getSpecialtyLang().equals(lang);
        if (doRevalidate) {
            params.put(revalidate, "1");
        }
        this.fetch(listName, params, listType, new DataLoader.Listener<Specialty>() {
            @Override
            public void onDataLoaded(Specialty data) {

            }

            @Override
            public void onListDataLoaded(List<Specialty> data) {
                // A null reply skips both the cache update and the language save, so while the
                // device language still differs the next fetch asks for revalidation again.
                if (data != null) {
                    mSpecialties = data;
                    Specialty.setLookup(mSpecialties);
                    if (doRevalidate) {
                        setSpecialtyLang(lang);
                    }
                }
                // initialized() becomes true after any reply, including a null one.
                mInitialized = true;
            }
        });
    }

    public List<Specialty> getSpecialties(DataLoader.Listener<Specialty> listener) {
        if (mSpecialties != null)
            return mSpecialties;

        String listName = "https://api.service.example/api/v1/specialties";
        int status = getStatus(listName);

        // While fetching, this registers the listener for the ongoing request. The caller still
        // gets the table rows immediately.
        if (status == STATUS_FETCH)
            addUiListener(listName, listener);

        // Filling the cache from the table means later calls return these rows even while the
        // pending fetch runs; its callback then replaces them.
        mSpecialties = mTable.getAllData(null, null);
        Specialty.setLookup(mSpecialties);
        return mSpecialties;
    }
}
