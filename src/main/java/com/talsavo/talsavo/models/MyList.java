/*
 * Named list of video ids that can be passed as a Parcel and sorted by name. writeToParcel sends
 * id, name and videos in that order, and readFromParcel must read them back in the same order
 * because Parcel values carry no field names.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.Comparator;

public class MyList implements Parcelable {
    public long id;
    public String name;
    public long[] videos;

    public MyList() {
    }

    public MyList(long id, String name, long[] videos) {
        this.id = id;
        this.name = name;
        this.videos = videos;
    }

    public MyList(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeLongArray(videos);
    }

    private void readFromParcel(Parcel in) {
        id = in.readLong();
        name = in.readString();
        videos = in.createLongArray();
    }

    public static final Creator<MyList> CREATOR = new Creator<MyList>() {
        public MyList createFromParcel(Parcel p) {
            return new MyList(p);
        }

        public MyList[] newArray(int size) {
            return new MyList[size];
        }
    };

    /**
     * Sorts lists by name with the default-locale Collator, so case and accents follow language
     * rules rather than raw character codes. The collator is created once, when the class is
     * initialised.
     */
    public static final Comparator<MyList> comparator = new Comparator<MyList>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(MyList lh, MyList rh) {
            return collator.compare(lh.name, rh.name);
        }
    };
}
