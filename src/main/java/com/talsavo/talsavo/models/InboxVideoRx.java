/*
 * Inbox entry that carries a list of video ids. encodeContent stores the ids as JSON in the
 * inherited content field, and decodeContent reads them back from it. The Parcel path copies the
 * raw array after the base fields. An instance built from another Inbox has no ids until
 * decodeContent runs.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class InboxVideoRx extends Inbox {

    private long[] video_ids;

    public InboxVideoRx(long[] video_ids) {
        super(TYPE_VIDEO_RX);
        this.video_ids = video_ids;
    }

    public InboxVideoRx(Inbox src) {
        super(src);
    }

    public InboxVideoRx(Parcel in) {
        super(in);
        // Reads the array only after super(in) has taken the base fields, which matches the order
        // writeToParcel uses.
        video_ids = in.createLongArray();
    }

    @Override
    public void encodeContent(Gson gson) {
        // Example: ids {3, 7} become content "[3,7]". The array is then cleared, so getVideoIds
        // returns null until decodeContent runs again.
        content = gson.toJson(video_ids);
        video_ids = null;
    }

    @Override
    public void decodeContent(Gson gson) {
        video_ids = gson.fromJson(content, long[].class);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeLongArray(video_ids);
    }

    public long[] getVideoIds() {
        return video_ids;
    }

    public static final Parcelable.Creator<InboxVideoRx> CREATOR = new Parcelable.Creator<InboxVideoRx>() {
        public InboxVideoRx createFromParcel(Parcel in) {
            return new InboxVideoRx(in);
        }

        public InboxVideoRx[] newArray(int size) {
            return new InboxVideoRx[size];
        }
    };
}
