/*
 * Keeps one device's credentials in memory, in the "UserInfo" preferences and in the REST client's
 * basic auth, and renews the session key with the server. The constructor loads stored values into
 * mDevice. setDevice, writeSessionKey and writePushToken each update the in-memory device first
 * and then commit the preferences. updateSessionKey checks that every credential is present and
 * then calls revalidateSessionKey. That method posts to mUri, and on success it stores the
 * returned key and notifies both the direct listener and the UI listeners that hasDone registered.
 * clearUserInfo wipes the database, the cache files and the preferences.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import com.talsavo.talsavo.App;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.models.Device;
import com.talsavo.libs.loader.JsonStatus;
import com.talsavo.libs.loader.RestClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one device's credentials in the "UserInfo" preferences and in mRest's basic auth. Status
 * for mUri is STATUS_FETCH while a session request runs, STATUS_DONE on success and
 * STATUS_FAILED on failure.
 */
public class DeviceDataLoader extends AbstractDataLoader<JsonStatus> {
    /**
     * Also serves as the key under which this loader's request status is stored, so setStatus,
     * getStatus and addUiListener must all use this same value.
     */
    static final String mUri = "https://api.wellness-service.example/api/v1/sessions";
    /**
     * Set by updateSessionKey and read later by the response callbacks, so a newer call changes
     * the user id those callbacks store the key under.
     */
    long mUserId = 0;
    boolean mNeed2Register = true;
    private Device mDevice;
    /**
     * A single slot: each pending hasDone call replaces it, so only the most recent waiter hears a
     * failure.
     */
    private DataLoader.ErrorListener mUiEListener;

    public DeviceDataLoader(Context context, RestClient rest, DBOpenHelper helper) {
        // No table is passed, so this loader's only persistent storage is the preferences file.
        super(context, rest, null);
        mDevice = new Device();
        // Loading at construction lets updateSessionKey work from a previous run's credentials
        // without any setDevice call.
        read(context);
    }

    /**
     * The auth is switched before the commit, so the client uses the new device even when the
     * commit returns false.
     */
    public boolean setDevice(long userId, Device device, int version) {
        mDevice = device;
        mRest.setBasicAuth(userId, mDevice.id, mDevice.sessionKey);

        return write(mContext, device, version);
    }

    public Device getDevice() {
        return mDevice;
    }

    public long getDeviceIdLong() {
        return mDevice.id;
    }

    /**
     * Missing keys come back as 0 or null, which updateSessionKey treats as absent credentials.
     */
    private void read(Context context) {
        SharedPreferences pref = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }

        mDevice.id = pref.getLong("deviceId", 0);
        mDevice.passwd = pref.getString("password", null);
        mDevice.sessionKey = pref.getString("sessionKey", null);
        mDevice.expiredDate = pref.getLong("expiredDate", 0);
        mDevice.pushToken = pref.getString("pushToken", null);
    }

    /**
     * commit writes synchronously and reports success. appVersion is written here but never read
     * back by read().
     */
    private boolean write(Context context, Device device, int version) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
        if (editor != null) {
            editor.putLong("deviceId", device.id);
            editor.putString("password", device.passwd);
            editor.putString("sessionKey", device.sessionKey);
            editor.putLong("expiredDate", device.expiredDate);
            editor.putString("pushToken", device.pushToken);
            editor.putInt("appVersion", version);
            return editor.commit();
        }
        return false;
    }

    /**
     * Only the token and appVersion are replaced, and other stored keys keep their values.
     */
    public boolean writePushToken(String pushToken, int version) {
        mDevice.pushToken = pushToken;

        Context context = mContext;
        SharedPreferences.Editor editor =
                context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
        if (editor != null) {
            editor.putString("pushToken", mDevice.pushToken);
            editor.putInt("appVersion", version);
            return editor.commit();
        }
        return false;
    }

    /**
     * Memory and auth are updated before the commit, so the return value only reports whether the
     * new key reached storage.
     */
    public boolean writeSessionKey(long userId, String sessionKey, long expiredDate) {
        mDevice.sessionKey = sessionKey;
        mDevice.expiredDate = expiredDate;
        mRest.setBasicAuth(userId, mDevice.id, mDevice.sessionKey);

        Context context = mContext;
        SharedPreferences.Editor editor =
                context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
        if (editor != null) {
            editor.putString("sessionKey", mDevice.sessionKey);
            editor.putLong("expiredDate", mDevice.expiredDate);
            return editor.commit();
        }
        return false;
    }

    public void updateSessionKey(long userId,
                                 final DataLoader.Listener<JsonStatus> listener, final DataLoader.ErrorListener eListener) {
        mUserId = userId;

        // Returning here sets no status and calls neither listener, so the status keeps its
        // previous value.
        if (mUserId == 0 || mDevice.id == 0 || mDevice.sessionKey == null || mDevice.passwd == null) {
            return;
        }
        // Cleared before the request is sent, whatever its outcome turns out to be.
        mNeed2Register = false;

        mRest.setBasicAuth(mUserId, mDevice.id, mDevice.sessionKey);
        // The first attempt is not a retry, so the password is sent only when the stored expiry
        // has passed.
        revalidateSessionKey(false, listener, eListener);
    }

    // the password is sent on retry or once the session key has expired
    private void revalidateSessionKey(final boolean isRetry,
                                      final DataLoader.Listener<JsonStatus> listener, final DataLoader.ErrorListener eListener) {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("userId", mUserId);
            jsonObj.put("deviceId", mDevice.id);
            jsonObj.put("sessionKey", mDevice.sessionKey);
            jsonObj.put("model", Build.MODEL);
            // expiredDate is compared with epoch milliseconds. A value of 0, the default when
            // nothing is stored, is always in the past, so the password is sent.
            if (isRetry || System.currentTimeMillis() > mDevice.expiredDate) {
                jsonObj.put("password", mDevice.passwd);
            }

            // Marking FETCH before posting makes hasDone queue listeners while the request is in
            // flight.
            setStatus(mUri, STATUS_FETCH);
            mRest.post(mUri, jsonObj.toString(), new RestClient.Listener() {
                @Override
                public void onResponse(JsonStatus status) {
                    // DONE is set before parsing, so a response missing either field leaves the
                    // status DONE without any listener being told.
                    setStatus(mUri, STATUS_DONE);
                    try {
                        JSONObject jObj = new JSONObject(status.jsonString);
                        String sessionKey = jObj.getString("sessionKey");
                        long expiredDate = jObj.getLong("expiredDate");
                        // The direct listener fires only when the new key was committed, while
                        // invokeListener notifies the UI listeners in either case.
                        if (writeSessionKey(mUserId, sessionKey, expiredDate)) {
                            if (listener != null) {
                                listener.onDataLoaded(status);
                            }
                        }
                        invokeListener(mUri, status);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new RestClient.ErrorListener() {
                @Override
                public void onErrorResponse(final JsonStatus status) {
                    LoaderError ce = new LoaderError(status.jsonString);
                    // 2003: retry once with the password
                    if (!isRetry && ce.getCode() == 2003) {
                        // The stored key is replaced before the retry, so the retry body carries
                        // this literal together with the password.
                        mDevice.sessionKey = "retryWithPassword";
                        revalidateSessionKey(true, listener, eListener);
                    } else {
                        setStatus(mUri, STATUS_FAILED);
                        if (eListener != null) {
                            eListener.onDataFailed(ce);
                        }
                        if (mUiEListener != null) {
                            mUiEListener.onDataFailed(ce);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both DONE and FAILED count as finished. Otherwise the listeners are held until the pending
     * request ends.
     */
    public boolean hasDone(DataLoader.Listener<JsonStatus> listener, DataLoader.ErrorListener eListener) {
        boolean loaded = false;
        final int status = getStatus(mUri);
        if (status == STATUS_DONE || status == STATUS_FAILED) {
            loaded = true;
        }
        if (!loaded) {
            addUiListener(mUri, listener);
            mUiEListener = eListener;
        }

        return loaded;
    }

    /**
     * Lets hasDone and isDone report completion without any request having been made.
     */
    public void setDone() {
        setStatus(mUri, STATUS_DONE);
    }

    /**
     * Unlike hasDone, a FAILED status returns false here.
     */
    public boolean isDone() {
        final int status = getStatus(mUri);
        if (status == STATUS_DONE) {
            return true;
        }

        return false;
    }

    /**
     * The database is cleared first, then the cache files and session cookies, then every
     * preference key. mDevice and the REST auth keep their current values.
     */
    public boolean clearUserInfo(Context context) {
        App app = ((App) mContext.getApplicationContext());
        app.clearDB();

        clearApplicationCache(context, null);
        SharedPreferences.Editor editor =
                context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
        if (editor != null) {
            editor.clear();
            return editor.commit();
        }
        return false;
    }

    /**
     * A null dir starts at the cache directory. The method recurses into subdirectories and
     * deletes files, leaving the directories themselves in place, and any exception ends the walk
     * silently.
     */
    public void clearApplicationCache(Context context, File dir) {
        if (dir == null) {
            dir = context.getCacheDir();
        }
        if (dir == null) {
            return;
        }

        File[] children = dir.listFiles();
        try {
            // Runs on every call, including each recursive one.
            CookieManager.getInstance().removeSessionCookie();
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    clearApplicationCache(context, children[i]);
                } else {
                    children[i].delete();
                }
            }
        } catch (Exception e) {
        }
    }
}
