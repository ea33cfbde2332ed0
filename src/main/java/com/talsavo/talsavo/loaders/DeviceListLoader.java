/*
 * Fetches an account's device list, keeps the last result in mDevices and logs each device's types
 * and creation time. getDeviceList(userId, listener) builds the account URL and registers the
 * listener under it. It then starts fetch unless that URL's status is already FETCH, so concurrent
 * callers share one request. The no-argument getDeviceList returns the last list, which is null
 * until a list response arrives.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.models.Device;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class DeviceListLoader extends AbstractDataLoader<Device> {
    private List<Device> mDevices;

    public DeviceListLoader(Context context, RestClient rest, DBOpenHelper helper) {
        super(context, rest, null);
    }

    public void fetch(String url) {
        Type listType = new TypeToken<ArrayList<Device>>() {
        }.getType();
        // Clearing the status first lets the base class track this URL as a new request.
        resetStatus(url);
        fetch(url, null, listType, new DataLoader.Listener<Device>() {
            @Override
            public void onListDataLoaded(List<Device> devices) {
                mDevices = devices;
                for (int i = 0; i < mDevices.size(); i++) {
                    Device dv = mDevices.get(i);
                    Log.i("Fetch", Util.format("T=%s, C=%s", dv.types,
                            DateFormat.getDateTimeInstance().format(dv.created)));
                }
            }

            @Override
            public void onDataLoaded(Device data) {
                // A single-object response clears the list rather than keeping a stale one.
                mDevices = null;
            }
        });
    }

    public List<Device> getDeviceList() {
        return mDevices;
    }

    // fetches unless a request is already in progress
    public void getDeviceList(long userId, DataLoader.Listener<Device> listener) {
        // For example, userId 42 gives the path ending in accounts/42/devices.
        String url = Util.format("https://api.wellness-service.example/api/v1/accounts/%d/devices", userId);
        addUiListener(url, listener);

        final int status = getStatus(url);
        // Any status other than FETCH starts a new request, including a finished one, so each call
        // refreshes the list.
        if (status != STATUS_FETCH) {
            fetch(url);
        }
    }

}
