/*
 * Models one inbox entry whose int types code selects its kind, and carries the related patient,
 * team, message and sender plus a read flag. createTypeInbox turns a plain entry into a subtype
 * for the video Rx and invitation codes and has it parse its JSON content; other codes come back
 * as the same object. InboxInvitation extends parcelling by writing after these fields, so the
 * base write order must stay fixed.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.talsavo.libs.Util;

import java.util.Date;

public class Inbox implements Parcelable {

    public enum Mask {
        ID,
        READ
    }

    public static final int TYPE_VIDEO_RX = 4112;
    public static final int TYPE_TEXT_POSTING = 4144;
    public static final int TYPE_APPLICATION_RX = 4128;
    public static final int TYPE_COMMENT_VIDEO_RX = 8208;
    public static final int TYPE_COMMENT_TEXT_POSTING = 8240;
    public static final int TYPE_COMMENT_APPLICATION_RX = 8224;
    public static final int TYPE_INVITE_MEMBER = 32784;

    public long id;
    public int types;
    public String content;
    public String params;
    public long patient; // related account id
    public String patient_cc; // country code
    public String patient_mdn; // phone number
    public long team; // related team id
    public long msgInfo; // related msg id
    public long sender;
    public Date created;
    public int read = 0;

    /// constructor : default
    public Inbox(int types) {
        this.types = types;
    }

    /// constructor : parsing parcel
    public Inbox(Parcel source) {
        readFromParcel(source);
    }

    /// constructor : duplicate
    public Inbox(Inbox src) {
        // Copies each field; created is shared rather than copied, so both objects see any change
        // to that Date.
        id = src.id;
        types = src.types;
        content = src.content;
        params = src.params;

        patient = src.patient;
        patient_cc = src.patient_cc;
        patient_mdn = src.patient_mdn;

        team = src.team;
        msgInfo = src.msgInfo;
        sender = src.sender;
        created = src.created;

        read = src.read;
    }

    // create Inbox with typedef class
    public static Inbox createTypeInbox(Inbox inbox, Gson gson) {
        Inbox obj;

        // The subtype is built with the copy constructor, so all base fields carry over before
        // decodeContent reads content; e.g. types 32784 yields an InboxInvitation whose team and
        // account come from the JSON in content.
        if (TYPE_VIDEO_RX == inbox.types) {
            obj = new InboxVideoRx(inbox);
            obj.decodeContent(gson);
        } else if (TYPE_INVITE_MEMBER == inbox.types) {
            obj = new InboxInvitation(inbox);
            obj.decodeContent(gson);
        } else
            obj = inbox;

        return obj;
    }

    // type string
    public static String typeToString(int type) {
        // Only four names exist: both comment codes share "comment", and TYPE_APPLICATION_RX,
        // TYPE_COMMENT_APPLICATION_RX or any unknown code give "message".
        switch (type) {
            case TYPE_VIDEO_RX:
                return "Video Rx";
            case TYPE_TEXT_POSTING:
                return "Text Posting";
            case TYPE_COMMENT_VIDEO_RX:
            case TYPE_COMMENT_TEXT_POSTING:
                return "comment";
            case TYPE_INVITE_MEMBER:
                return "Invitation";
            default:
                return "message";
        }
    }

    // type
    public boolean isPosting() {
        return (types == TYPE_VIDEO_RX || types == TYPE_TEXT_POSTING);
    }

    public boolean isVideoRx() {
        return (types == TYPE_VIDEO_RX);
    }

    public boolean isTextPost() {
        return (types == TYPE_TEXT_POSTING);
    }

    public boolean isComment() {
        return (types == TYPE_COMMENT_VIDEO_RX || types == TYPE_COMMENT_TEXT_POSTING);
    }

    public boolean isInvitation() {
        return (types == TYPE_INVITE_MEMBER);
    }

    // read
    public boolean isRead() {
        // Any non-zero read value counts as read; the field initializer starts it at 0 for entries
        // built by type.
        return (read != 0);
    }

    // get Msisdn
    public String getMsisdn() {
        // Built from the patient's country code and number, not from the sender.
        return Util.makeMsisdn(patient_cc, patient_mdn);
    }

    // encode data to json
    public void encodeContent(Gson gson) {
        // override me
    }

    // decode data from json
    public void decodeContent(Gson gson) {
        // override me
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(types);
        dest.writeString(content);
        dest.writeString(params);

        dest.writeLong(patient);
        dest.writeString(patient_cc);
        dest.writeString(patient_mdn);

        dest.writeLong(team);
        dest.writeLong(msgInfo);
        dest.writeLong(sender);
        // created must be set before parcelling because getTime is called on it.
        dest.writeLong(created.getTime());
        dest.writeInt(read);
    }

    /**
     * Private, so a subtype cannot replace it; subtype parcel constructors call super(source) to
     * read these fields and then read their own extras.
     */
    private void readFromParcel(Parcel source) {
        id = source.readLong();
        types = source.readInt();
        content = source.readString();
        params = source.readString();

        patient = source.readLong();
        patient_cc = source.readString();
        patient_mdn = source.readString();

        team = source.readLong();
        msgInfo = source.readLong();
        sender = source.readLong();
        created = new Date(source.readLong());
        read = source.readInt();
    }

    /// generator : Parcel Object
    public static final Creator<Inbox> CREATOR = new Creator<Inbox>() {
        // parse Parcel
        public Inbox createFromParcel(Parcel source) {
            return new Inbox(source);
        }

        // return Array
        public Inbox[] newArray(int size) {
            return new Inbox[size];
        }
    };

}
