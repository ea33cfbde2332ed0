/*
 * Holds the most recently fetched ads for a country, profession and specialty, and answers lookups
 * by placement location. fetch starts the request, and its listener keeps any non-null list. A
 * caller that asks while the request status is STATUS_FETCH gets its listener registered for the
 * arrival. Until a list exists, getAdvertisementByLocation builds a default ad instead of
 * searching.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.models.Advertisement;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdvertisementDataLoader extends AbstractDataLoader<Advertisement> {
    /**
     * Null until a fetch returns a list. A later fetch replaces it only with a non-null list.
     */
    private List<Advertisement> mAdvertisements;

    public AdvertisementDataLoader(Context context, RestClient rest, DBOpenHelper dbHelper) {
        super(context, rest, null);
    }

    public void fetch(String country, int profession, int specialty) {
        final Type type = new TypeToken<ArrayList<Advertisement>>() { }.getType();
        Map<String,String> params = new HashMap<>();
        params.put("country", country);
        params.put("profession", String.valueOf(profession));
        params.put("specialty", String.valueOf(specialty));
        fetch("https://backend.example/api/v1/ads", params, type, new Listener<Advertisement>() {
            @Override
            public void onListDataLoaded(List<Advertisement> advs) {
                if (advs != null)
                    mAdvertisements = advs;
            }
            @Override
            public void onDataLoaded(Advertisement advertisement) { }
        });

    }

    /**
     * May return null. The listener is registered only while the ads URL's status is STATUS_FETCH;
     * under any other status, a caller that gets null receives no callback.
     */
    public List<Advertisement> getAdvertisements(Listener<Advertisement> listener) {
        if (mAdvertisements != null)
            return mAdvertisements;
        // Still loading: notify the listener once the ads arrive
        if (getStatus("https://backend.example/api/v1/ads") == STATUS_FETCH)
            addUiListener("https://backend.example/api/v1/ads", listener);

        return mAdvertisements;
    }

    public Advertisement getAdvertisementByLocation(int location) {
        if (mAdvertisements == null) {
            Advertisement adv = new Advertisement();
            adv.location = location;
            adv.image_url = "http://storage.googleapis.com/backend.example/ads/default_484.gif";
            adv.action_link = "http://www.company.example";
            return adv;
        }

        // With a list loaded, returns the first ad whose location matches, or null if none match.
        for (Advertisement adv : mAdvertisements) {
            if (adv.location == location)
                return adv;
        }
        return null;
    }
}
