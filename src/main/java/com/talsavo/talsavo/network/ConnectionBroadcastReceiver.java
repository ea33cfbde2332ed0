package com.talsavo.talsavo.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsavo.talsavo.App;
import com.talsavo.libs.Util;

/**
 * Enabled by MainActivity while it exists: on each connectivity change it tells the App whether
 * the device is online.
 */
public class ConnectionBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((App) context.getApplicationContext()).setOnline(Util.isNetworkOnline(context));
    }
}
