/*
 * Specializes an inbox entry for team invitations, keeping a team and an account parsed from the
 * JSON in content. decodeContent replaces the held pair from content and encodeContent writes it
 * back, so content changes only when encodeContent is called. Parcelling appends the team and then
 * the account after the base inbox fields.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class InboxInvitation extends Inbox {

    /**
     * Starts empty so the getters return null instead of throwing before any decode.
     */
    private Invitation invitation = new Invitation();


    /// constructor : default
    public InboxInvitation() {
        super(TYPE_INVITE_MEMBER);
    }

    /// constructor : parsing parcel
    public InboxInvitation(Parcel source) {
        // super(source) consumes the base fields first; the team and account follow in the order
        // writeToParcel writes them, each found through its own class's loader.
        super(source);

        // member
        invitation.team = source.readParcelable(Team.class.getClassLoader());
        invitation.account = source.readParcelable(Account.class.getClassLoader());
    }

    /// constructor : parsing parent class
    public InboxInvitation(Inbox src) {
        super(src);
    }

    @Override
    public void encodeContent(Gson gson) {
        content = gson.toJson(invitation);
    }

    @Override
    public void decodeContent(Gson gson) {
        invitation = gson.fromJson(content, Invitation.class);
    }

    public Team getTeam() {
        return invitation.team;
    }

    public Account getAccount() {
        return invitation.account;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(invitation.team, flags);
        dest.writeParcelable(invitation.account, flags);
    }

    /// generator : Parcel Object
    public static final Creator<InboxInvitation> CREATOR = new Creator<InboxInvitation>() {
        public InboxInvitation createFromParcel(Parcel source) {
            return new InboxInvitation(source);
        }

        public InboxInvitation[] newArray(int size) {
            return new InboxInvitation[size];
        }
    };


    private class Invitation {
        public Team team;
        public Account account;
    }

}
