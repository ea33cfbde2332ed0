/*
 * Holds one comment with its type code, text, extra params, links to a message and a parent
 * comment, writer and read state, and parcels them in a fixed order. Its type values equal Inbox's
 * TYPE_COMMENT_* constants, so the two can be compared directly. The Gson hooks and
 * createTypeComment leave the object as it is in this class.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.Date;

public class Comment implements Parcelable {

    /**
     * isComment accepts the video and text-posting codes; TYPE_COMMENT_APPLICATION_RX is not one
     * of them.
     */
    public static final int TYPE_COMMENT_VIDEO_RX = 8208;
    public static final int TYPE_COMMENT_TEXT_POSTING = 8240;
    public static final int TYPE_COMMENT_APPLICATION_RX = 8224;

    public long id;
    public int types;

    public String comment;
    public String params;

    public long msgInfo;
    public long cmtInfo;

    public long writer;
    public Date created;

    public int read;


    // constructor : default
    public Comment(int types) {
        this.types = types;
    }

    // constructor
    public Comment(Comment item) {
        // Copies every field; created is the same Date object, so changing it through one copy
        // shows in the other.
        id = item.id;
        types = item.types;

        comment = item.comment;
        params = item.params;

        msgInfo = item.msgInfo;
        cmtInfo = item.cmtInfo;

        writer = item.writer;
        created = item.created;

        read = item.read;
    }

    // constructor : parsing parcel
    public Comment(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Returns the given instance itself rather than a new or subtyped object.
     */
    public static Comment createTypeComment(Comment comment, Gson gson) {
        return comment;
    }

    public void encodeContent(Gson gson) {
    }

    public void decodeContent(Gson gson) {
    }

    // type
    public boolean isComment() {
        return (types == TYPE_COMMENT_VIDEO_RX || types == TYPE_COMMENT_TEXT_POSTING);
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(types);
        dest.writeString(comment);
        dest.writeString(params);
        dest.writeLong(msgInfo);
        dest.writeLong(cmtInfo);
        dest.writeLong(writer);
        // created must be set before parcelling because getTime is called on it; it round-trips as
        // epoch milliseconds.
        dest.writeLong(created.getTime());
        dest.writeInt(read);
    }

    private void readFromParcel(Parcel source) {
        id = source.readLong();
        types = source.readInt();
        comment = source.readString();
        params = source.readString();
        msgInfo = source.readLong();
        cmtInfo = source.readLong();
        writer = source.readLong();
        created = new Date(source.readLong());
        read = source.readInt();
    }

    /// generator : Parcel Object
    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        // parse Parcel
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        // return Array
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };

}
