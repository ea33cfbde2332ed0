/*
 * Keeps one in-memory AccountUser in step with the "UserInfo" SharedPreferences and with the
 * server's account endpoints. The constructor loads every stored field through read(), so getters
 * answer from memory without touching preferences. setAccountUser and updateAccountUser write
 * chosen fields back, with each field picked by a Mask set. The put overloads send the masked
 * fields to the server and pass a non-null reply to setAccountUser, so memory and preferences
 * follow the server. updatePicture gets an upload URL through a BlobStoreUploader, uploads the
 * file, and stores only the returned picture.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.talsavo.talsavo.CustomUtil;
import com.talsavo.talsavo.activities.settings.VideoLanguagesActivity;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.models.AccountUser;
import com.talsavo.talsavo.models.AccountUser.Mask;
import com.talsavo.talsavo.models.VideoFilter;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountUserDataLoader extends AbstractDataLoader<AccountUser> {
    /**
     * Starts empty and is filled by read(). setAccountUser puts the caller's own object here, so
     * later edits to that object show up here too.
     */
    private AccountUser mAccountUser = new AccountUser();
    /**
     * Created on the first updatePicture call and reused by later calls.
     */
    private BlobStoreUploader mUploadUrlLoader;

    public AccountUserDataLoader(Context context, RestClient rest, DBOpenHelper dbHelper) {
        super(context, rest, null);
        mContext = context;
        // read() runs at construction, so every instance starts from what is already stored in
        // preferences.
        read();
    }

    /**
     * Replaces the whole in-memory user but persists only the masked fields. The account parameter
     * and mAccountUser are the same object after this line, so write() saves the normalized
     * country. For example, masks {COUNTRY} with country "82" leaves "KR" both in memory and in
     * preferences.
     */
    public void setAccountUser(AccountUser account, EnumSet<Mask> masks) {
        mAccountUser = account;
        // Normalize dialing codes to ISO country codes
        if (mAccountUser.country != null) {
            // Only the exact strings "82" and "1" are mapped. Any other value, including a value
            // that is already an ISO code, passes through unchanged.
            if (mAccountUser.country.equals("82"))
                mAccountUser.country = "KR";
            else if (mAccountUser.country.equals("1"))
                mAccountUser.country = "US";
        }
        write(account, masks);
    }

    /**
     * Unlike setAccountUser, copies only the masked fields into the existing in-memory user and
     * leaves the others as they were. It does no country mapping. Here Mask.ID does not touch
     * groupOptions and EMAIL does not touch verified, unlike write(). Memory changes even if
     * commit() later returns false.
     */
    public boolean updateAccountUser(AccountUser account, EnumSet<Mask> masks) {
        // Mode 0 is Context.MODE_PRIVATE. Every method here opens the same "UserInfo" file, and
        // its key names must match those in read().
        SharedPreferences pref = mContext.getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
            return false;
        if (masks.contains(Mask.ID)) {
            mAccountUser.id = account.id;
            editor.putLong("userID", account.id);
        }
        if (masks.contains(Mask.EMAIL)) {
            mAccountUser.email = account.email;
            editor.putString("email", account.email);
        }
        if (masks.contains(Mask.VERIFIED)) {
            mAccountUser.verified = account.verified;
            editor.putBoolean("verified", account.verified);
        }
        if (masks.contains(Mask.MULTI_LOGIN)) {
            mAccountUser.multiLogin = account.multiLogin;
            editor.putBoolean("multiLogin", account.multiLogin);
        }
        if (masks.contains(Mask.NEED_LICENSE)) {
            mAccountUser.needLicense = account.needLicense;
            editor.putBoolean("needLicense", account.needLicense);
        }
        if (masks.contains(Mask.NICKNAME)) {
            mAccountUser.nickName = account.nickName;
            editor.putString("nickName", account.nickName);
        }
        if (masks.contains(Mask.MSISDN)) {
            mAccountUser.msIsdn = account.msIsdn;
            editor.putString("msIsdn", account.msIsdn);
        }
        if (masks.contains(Mask.PROFESSION)) {
            mAccountUser.profession = account.profession;
            editor.putInt("profession", account.profession);
        }
        if (masks.contains(Mask.SPECIALTY)) {
            mAccountUser.specialty = account.specialty;
            editor.putInt("specialty", account.specialty);
        }
        if (masks.contains(Mask.PICTURE)) {
            mAccountUser.picture = account.picture;
            editor.putString("picture", account.picture);
        }
        if (masks.contains(Mask.COUNTRY)) {
            mAccountUser.country = account.country;
            editor.putString("country", account.country);
        }
        return editor.commit();
    }

    public long getAccountId() {
        return mAccountUser.id;
    }

    public boolean isEMRGroup() {
        return mAccountUser.isEMRGroup();
    }

    public boolean isB2BGroup() {
        return mAccountUser.isB2BGroup();
    }

    /**
     * Returns the stored hash, not the passcode itself; 0 means none is set.
     */
    public long getPasscode() {
        return mAccountUser.passcode;
    }

    /**
     * Recomputes setPasscode's value: id, passcode and deviceId are concatenated into one string,
     * hashed with String.hashCode() and widened to long. For example, id 5, passcode "1234" and
     * deviceId 7 hash the string "512347". The caller must pass the same device id that
     * setPasscode read from preferences, or the check fails.
     */
    public boolean checkPasscode(String passcode, long deviceId) {
        return mAccountUser.passcode == (mAccountUser.id + passcode + deviceId).hashCode();
    }

    public boolean setPasscode(String passcode) {
        SharedPreferences pref = mContext.getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
            return false;
        // A null or empty passcode stores 0, which is the same value read() yields when no
        // passcode key exists.
        if (TextUtils.isEmpty(passcode)) {
            mAccountUser.passcode = 0;
        } else {
            // Stored as a hash of account id, passcode and device id
            long deviceId = pref.getLong("deviceId", 0);
            mAccountUser.passcode = (mAccountUser.id + passcode + deviceId).hashCode();
        }
        editor.putLong("passcode", mAccountUser.passcode);
        return editor.commit();
    }

    public boolean needShowTutorial() {
        SharedPreferences pref = mContext.getSharedPreferences("UserInfo", 0);
        // Defaults to true, so the tutorial counts as pending until setShowTutorial(false) is
        // committed.
        return pref.getBoolean("showTutorial", true);
    }

    public boolean setShowTutorial(boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
            return false;
        editor.putBoolean("showTutorial", value);
        return editor.commit();
    }

    public long getTeam() {
        return mAccountUser.teamId;
    }

    public boolean setTeam(long team) {
        SharedPreferences pref = mContext.getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
            return false;
        // The in-memory team is set before commit(), so it stays changed even when commit()
        // returns false.
        mAccountUser.teamId = team;
        editor.putLong("team", mAccountUser.teamId);
        return editor.commit();
    }

    /**
     * Falls back twice: a null country is treated as "KR", and if CustomUtil finds no number for
     * the ISO code, the result is "82".
     */
    public String getCountryNumberString() {
        String countryIso = mAccountUser.country;
        if (countryIso == null)
            countryIso = "KR";
        String countryNumber = CustomUtil.countryIsoToZipCode(mContext.getResources(), countryIso);
        if (countryNumber == null)
            countryNumber = "82";
        return countryNumber;
    }

    /**
     * Hands out mAccountUser.clone() instead of the field itself. How deep the copy goes depends
     * on AccountUser.clone().
     */
    public AccountUser getAccountUserClone() {
        return mAccountUser.clone();
    }

    /**
     * Built from the current in-memory profile and the languages stored by VideoLanguagesActivity,
     * so it reflects the latest setAccountUser or updateAccountUser call.
     */
    public VideoFilter makeVideoListFilter() {
        return new VideoFilter(mAccountUser.specialty, mAccountUser.profession, mAccountUser.country,
                VideoLanguagesActivity.getVideoLanguages(mContext));
    }

    /**
     * Defaults apply when a key is absent: 0 for numbers, null for strings, and false for flags
     * except needLicense, which defaults to true. Country goes through the same "82"/"1" mapping
     * as setAccountUser, so a stored dialing code comes back as an ISO code.
     */
    private void read() {
        SharedPreferences pref = mContext.getSharedPreferences("UserInfo", 0);
        if (pref == null)
            return;
        mAccountUser.id = pref.getLong("userID", 0);
        mAccountUser.nickName = pref.getString("nickName", null);
        mAccountUser.email = pref.getString("email", null);
        mAccountUser.verified = pref.getBoolean("verified", false);
        mAccountUser.multiLogin = pref.getBoolean("multiLogin", false);
        mAccountUser.needLicense = pref.getBoolean("needLicense", true);
        mAccountUser.msIsdn = pref.getString("msIsdn", null);
        mAccountUser.profession = pref.getInt("profession", 0);
        mAccountUser.specialty = pref.getInt("specialty", 0);
        mAccountUser.picture = pref.getString("picture", null);
        mAccountUser.country = pref.getString("country", null);
        mAccountUser.passcode = pref.getLong("passcode", 0);
        mAccountUser.teamId = pref.getLong("team", 0);
        mAccountUser.groupOptions = pref.getInt("groupOptions", 0);
        if (mAccountUser.country != null) {
            if (mAccountUser.country.equals("82"))
                mAccountUser.country = "KR";
            else if (mAccountUser.country.equals("1"))
                mAccountUser.country = "US";
        }
    }

    /**
     * Persists from the given user only and never changes mAccountUser. Two masks cover two keys
     * each: ID also writes groupOptions, and EMAIL also writes verified. So a mask set of just
     * {EMAIL} still refreshes the verified flag.
     */
    private boolean write(AccountUser user, EnumSet<Mask> masks) {
        SharedPreferences pref = mContext.getSharedPreferences("UserInfo", 0);
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null)
            return false;
        if (masks.contains(Mask.ID)) {
            editor.putLong("userID", user.id);
            editor.putInt("groupOptions", user.groupOptions);
        }
        if (masks.contains(Mask.EMAIL)) {
            editor.putString("email", user.email);
            editor.putBoolean("verified", user.verified);
        }
        if (masks.contains(Mask.VERIFIED))
            editor.putBoolean("verified", user.verified);
        if (masks.contains(Mask.MULTI_LOGIN))
            editor.putBoolean("multiLogin", user.multiLogin);
        if (masks.contains(Mask.NEED_LICENSE))
            editor.putBoolean("needLicense", user.needLicense);
        if (masks.contains(Mask.NICKNAME))
            editor.putString("nickName", user.nickName);
        if (masks.contains(Mask.MSISDN))
            editor.putString("msIsdn", user.msIsdn);
        if (masks.contains(Mask.PROFESSION))
            editor.putInt("profession", user.profession);
        if (masks.contains(Mask.SPECIALTY))
            editor.putInt("specialty", user.specialty);
        if (masks.contains(Mask.PICTURE))
            editor.putString("picture", user.picture);
        if (masks.contains(Mask.COUNTRY))
            editor.putString("country", user.country);
        return editor.commit();
    }

    public boolean isRegistered() {
        // 0 is read()'s default for a missing userID, so only a stored non-zero id counts as
        // registered.
        return mAccountUser.id != 0;
    }

    /**
     * Joins the mask names with commas into a single "mask" parameter. EnumSet iterates in
     * declaration order, so the names follow the Mask enum's order rather than the order the
     * caller added them.
     */
    private Map<String,String> makeParams(EnumSet<Mask> masks) {
        List<String> list = new ArrayList<>();
        for (Mask vt : masks)
            list.add(vt.toString());

        Map<String,String> params = new HashMap<>();
        params.put("mask", TextUtils.join(",", list));
        return params;
    }

    /**
     * Sends the masked fields of account to a URL built from account.id. The caller's listener is
     * registered under that URL. The inner listener only saves a non-null reply through
     * setAccountUser with the same masks, and it ignores list results.
     */
    public void put(final AccountUser account, final EnumSet<Mask> masks, final Listener<AccountUser> listener) {
        Map<String,String> params = makeParams(masks);
        final String url = Util.format("https://backend.example/api/v1/accounts/%d", account.id);
        resetStatus(url);
        addUiListener(url, listener);
        putData(url, params, masks, account, AccountUser.class, new Listener<AccountUser>() {
            @Override
            public void onDataLoaded(AccountUser account) {
                if (account != null) {
                    setAccountUser(account, masks);
                }
            }
            @Override
            public void onListDataLoaded(List<AccountUser> accounts) {
            }
        });
    }

    /**
     * Same flow as the three-argument put, but failures are forwarded to errorListener. A null
     * errorListener drops them.
     */
    public void put(final AccountUser account, final EnumSet<Mask> masks, final Listener<AccountUser> listener, final ErrorListener errorListener) {
        Map<String,String> params = makeParams(masks);
        final String url = Util.format("https://backend.example/api/v1/accounts/%d", account.id);
        resetStatus(url);
        addUiListener(url, listener);
        putData(url, params, masks, account, AccountUser.class, new Listener<AccountUser>() {
            @Override
            public void onDataLoaded(AccountUser account) {
                if (account != null) {
                    setAccountUser(account, masks);
                }
            }
            @Override
            public void onListDataLoaded(List<AccountUser> accounts) {
            }
        }, new ErrorListener() {
            @Override
            public void onDataFailed(LoaderError error) {
                if (errorListener != null)
                    errorListener.onDataFailed(error);
            }
        });
    }

    /**
     * Works in two steps through BlobStoreUploader: it fetches an upload URL from the upload_url
     * endpoint for the current mAccountUser.id, then uploads fileName. The upload's response
     * string is parsed as AccountUser JSON. Only its picture is copied into memory and saved, and
     * the parsed account goes to the listener registered under the URL.
     */
    public void updatePicture(final String fileName, final Listener<AccountUser> listener) {
        if (mUploadUrlLoader == null)
            mUploadUrlLoader = new BlobStoreUploader(mContext, mRest, null);

        final String url = Util.format("https://backend.example/api/v1/accounts/%d/upload_url", mAccountUser.id);
        addUiListener(url, listener);
        mUploadUrlLoader.upload(url, fileName, new Listener<String>() {
            @Override
            public void onDataLoaded(String uriString) {
                AccountUser account = mRest.getGson().fromJson(uriString, AccountUser.class);
                mAccountUser.picture = account.picture;
                // Only the picture key is written; the other stored fields stay as they are.
                write(mAccountUser, EnumSet.of(Mask.PICTURE));
                invokeListener(url, account);
            }

            @Override
            public void onListDataLoaded(List<String> uriStringList) {

            }
        });
    }
}
