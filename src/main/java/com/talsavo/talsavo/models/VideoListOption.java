/*
 * Describes which list of videos a screen should show: a Mask mode, plus a VideoFilter for the
 * filtered and feature modes or a list id for MY_LIST. Callers build it through the static
 * factories, because the constructor that takes all three fields is private. It travels between
 * Android components as a Parcelable, so writeToParcel and readFromParcel must handle the fields
 * in the same order.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoListOption implements Parcelable {
    /**
     * Each constant is parceled as its ordinal alone, so reordering or inserting constants changes
     * which mode an int read back maps to.
     */
    public enum Mask implements Parcelable {
        FILTERED_LIST,
        BOOKMARK,
        MY_LIST,
        SEARCH,
        FEATURE;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.ordinal());
        }
        public static final Parcelable.Creator<Mask> CREATOR = new Parcelable.Creator<Mask>() {

            @Override
            public Mask createFromParcel(Parcel source) {
                // An int outside 0 to 4 throws ArrayIndexOutOfBoundsException here, since values()
                // has exactly five entries.
                return Mask.values()[source.readInt()];
            }

            @Override
            public Mask[] newArray(int size) {
                return new Mask[size];
            }
        };
    }

    public Mask mode;
    public VideoFilter filter;
    /**
     * Zero in every mode except MY_LIST, where createMyListOption supplies it.
     */
    public long myListId;

    private VideoListOption(Mask mode, VideoFilter filter, long myListId) {
        this.mode = mode;
        this.filter = filter;
        this.myListId = myListId;
    }

    public static VideoListOption createFilterOption(VideoFilter filter) {
        return new VideoListOption(Mask.FILTERED_LIST, filter, 0);
    }

    public static VideoListOption createBookmarkOption() {
        return new VideoListOption(Mask.BOOKMARK, null, 0);
    }

    public static VideoListOption createMyListOption(long myListId) {
        return new VideoListOption(Mask.MY_LIST, null, myListId);
    }

    public static VideoListOption createSearchOption() {
        return new VideoListOption(Mask.SEARCH, null, 0);
    }

    public static VideoListOption createFeatureOption(VideoFilter filter) {
        return new VideoListOption(Mask.FEATURE, filter, 0);
    }

    /** Parcelable stuff */
    @Override
    public int describeContents() {
        return 0;
    }

    public VideoListOption(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields go out as mode, filter, myListId, and readFromParcel reads them back in that
        // order. The filter is null in the bookmark, my-list and search modes, and writeParcelable
        // and readParcelable carry that null across.
        dest.writeParcelable(mode , flags);
        dest.writeParcelable(filter, flags);
        dest.writeLong(myListId);
    }

    private void readFromParcel(Parcel in) {
        mode = in.readParcelable(Mask.class.getClassLoader());
        filter = in.readParcelable(VideoFilter.class.getClassLoader());
        myListId = in.readLong();
    }

    public static final Parcelable.Creator<VideoListOption> CREATOR
            = new Parcelable.Creator<VideoListOption>() {
        @Override
        public VideoListOption createFromParcel(Parcel source) {
            return new VideoListOption(source);
        }

        @Override
        public VideoListOption[] newArray(int size) {
            return new VideoListOption[size];
        }
    };
}
