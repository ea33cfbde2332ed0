/*
 * Keeps one account and device's messages: fetch and reload store both ids, build the list URL
 * from them and request it, while the query methods read InboxTable and give each row its typed
 * form through Inbox.createTypeInbox. The two ids are shared state, so every status check and
 * listener refers to the pair last stored; before any fetch both are 0.
 */
package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.database.InboxTable;
import com.talsavo.talsavo.models.Inbox;
import com.talsavo.talsavo.models.InboxInvitation;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of the account on this device (video Rx, text postings, invitations), kept in
 * InboxTable, and messages sent to a team's patients.
 */
public class InboxDataLoader extends AbstractDataLoader<Inbox> {
    /**
     * Stored by every fetch and reload, even when no request goes out; getListUrl reads both.
     */
    private long mAccountId = 0;
    private long mDeviceId = 0;

    public InboxDataLoader(Context context, RestClient rest, DBOpenHelper dbHelper) {
        super(context, rest, new InboxTable(dbHelper));
    }

    private String getListUrl() {
        return Util.format("https://backend.example/api/v1/accounts/%d/devices/%d/inbox", mAccountId, mDeviceId);
    }

    /**
     * The pair is stored first so resetStatus acts on the new account and device's URL, not on the
     * previous one.
     */
    public void reload(long accountId, long deviceId) {
        mAccountId = accountId;
        mDeviceId = deviceId;
        resetStatus(getListUrl());
        fetch(accountId, deviceId);
    }

    public void fetch(long accountId, long deviceId) {
        mAccountId = accountId;
        mDeviceId = deviceId;
        // An account id of 0 still stores the ids but sends no request; a device id of 0 is not
        // checked.
        if (accountId != 0) {
            Type listType = new TypeToken<ArrayList<Inbox>>() { }.getType();
            fetch(getListUrl(), null, listType, null);
        }
    }

    /**
     * Listens for the running inbox request and returns the unread invitations stored so far.
     */
    public List<InboxInvitation> getInboxInvitation(Listener<Inbox> listener) {
        // The listener is queued only while the list request runs; otherwise only the stored rows
        // are returned and this listener is not called from here.
        if (getStatus(getListUrl()) == STATUS_FETCH) {
            addPendingListener(getListUrl(), listener);
        }
        return getInboxInvitationLocal();
    }

    public List<InboxInvitation> getInboxInvitationLocal() {
        List<InboxInvitation> invitations = new ArrayList<>();
        // Each matching row is cast to InboxInvitation, so createTypeInbox must give that class
        // for this type or the cast throws.
        for (Inbox inbox : mTable.getAllData("types=? and read=0",
                new String[]{String.valueOf(Inbox.TYPE_INVITE_MEMBER)})) {
            invitations.add((InboxInvitation) Inbox.createTypeInbox(inbox, mRest.getGson()));
        }
        return invitations;
    }

    /**
     * Only the READ field is written back, which takes each row out of the read=0 selection above;
     * an empty list writes nothing.
     */
    public void markAsRead(List<InboxInvitation> invitations) {
        for (InboxInvitation invitation : invitations) {
            invitation.read = 1;
            mTable.putData(invitation, EnumSet.of(Inbox.Mask.READ));
        }
    }

    /**
     * The latest posting to each patient of the team, newest first.
     */
    public List<Inbox> getInboxEachPatient(final long teamId, final Listener<Inbox> listener) {
        // On a list the wrapper regroups from the table instead of passing the fetched list on;
        // single items are ignored.
        if (getStatus(getListUrl()) == STATUS_FETCH) {
            addPendingListener(getListUrl(), new Listener<Inbox>() {
                @Override
                public void onDataLoaded(Inbox data) {
                }

                @Override
                public void onListDataLoaded(List<Inbox> data) {
                    if (listener != null)
                        listener.onListDataLoaded(latestEachPatient(teamId));
                }
            });
        }
        return latestEachPatient(teamId);
    }

    private List<Inbox> latestEachPatient(long teamId) {
        // Insertion order is kept and postings come newest first, so the first row per patient is
        // its latest: rows A then B for 1/555 arrive as [B, A] and only B is kept. A null country
        // code joins as the text null.
        Map<String, Inbox> latest = new LinkedHashMap<>();
        for (Inbox inbox : getPostings("team=?", new String[]{String.valueOf(teamId)})) {
            String key = inbox.patient_cc + "/" + inbox.patient_mdn;
            if (!latest.containsKey(key)) {
                latest.put(key, inbox);
            }
        }
        return new ArrayList<>(latest.values());
    }

    /**
     * The postings (video Rx and text) sent to one patient of the team, newest first.
     */
    public List<Inbox> getInboxPosting(long teamId, String cc, String mdn, Listener<Inbox> listener) {
        addUiListener(getListUrl(), listener);
        // SQL equality never matches NULL, so a missing country code needs the is null form.
        if (cc == null) {
            return getPostings("team=? and patient_cc is null and patient_mdn=?",
                    new String[]{String.valueOf(teamId), mdn});
        }
        return getPostings("team=? and patient_cc=? and patient_mdn=?",
                new String[]{String.valueOf(teamId), cc, mdn});
    }

    private List<Inbox> getPostings(String selection, String[] args) {
        List<Inbox> postings = new ArrayList<>();
        for (Inbox inbox : mTable.getAllData(selection, args)) {
            if (inbox.isPosting()) {
                // Inserting at index 0 reverses the table's order, so results are newest first
                // when getAllData returns rows oldest first.
                postings.add(0, Inbox.createTypeInbox(inbox, mRest.getGson()));
            }
        }
        return postings;
    }

    /**
     * Sends the message to the patient named in it on behalf of the team; the stored copy that
     * the server returns goes to the table and to the listener.
     */
    public void sendInbox(long teamId, Inbox inbox, final Listener<Inbox> listener) {
        // Set on the caller's own object before posting, so it is changed whether or not the send
        // succeeds.
        inbox.team = teamId;
        inbox.encodeContent(mRest.getGson());
        String url = Util.format("https://backend.example/api/v1/teams/%d/inbox", teamId);
        postData(url, inbox, Inbox.class, new Listener<Inbox>() {
            @Override
            public void onDataLoaded(Inbox data) {
                if (listener != null)
                    listener.onDataLoaded(Inbox.createTypeInbox(data, mRest.getGson()));
            }

            @Override
            public void onListDataLoaded(List<Inbox> data) {
            }
        }, null);
    }

    /**
     * The passcode a patient needs to open a message of a protected team; null when none.
     */
    public String getPasscode(Inbox inbox) {
        // Null params, text that is not a JSON object, a missing key and a JSON null all give
        // null.
        if (inbox.params == null)
            return null;
        try {
            JSONObject params = new JSONObject(inbox.params);
            return params.isNull("passcode") ? null : params.getString("passcode");
        } catch (JSONException e) {
            return null;
        }
    }
}
