/*
 * Profession entries backed by a static id-to-object table. setLookup fills the table and the id
 * lookups read it; before setLookup runs, they return null. Ids are grouped by hundreds: a
 * multiple of 100 names a group, and other ids are entries under it. toString shows such an entry
 * with its group's name in front.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.talsavo.libs.Util;

import java.util.List;

public class Profession implements Parcelable {

    public int id;
    public String name;

    private static SparseArray<Profession> lookup = null;

    public static void setLookup(List<Profession> list) {
        // Replaces the whole table, so ids missing from the new list disappear. If an id appears
        // twice, the last entry wins.
        lookup = new SparseArray<>();
        for (Profession s : list) {
            lookup.put(s.id, s);
        }
    }

    public static Profession idToObject(int id) {
        if (lookup != null) {
            return lookup.get(id);
        }
        return null;
    }

    public static String idToString(int id) {
        Profession p = idToObject(id);
        return p != null ? p.toString(): null;
    }

    public Profession(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public Profession(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
    }

    private void readFromParcel(Parcel in) {
        id     = in.readInt();
        name   = in.readString();
    }

    public static final Creator<Profession> CREATOR = new Creator<Profession>() {
        public Profession createFromParcel(Parcel p) {
            return new Profession(p);
        }

        public Profession[] newArray(int size) {
            return new Profession[size];
        }
    };

    public boolean needLicense() {
        // True for ids 100–499 and 600–799: 250 and 650 qualify, 550 and 800 do not. The static
        // overload below repeats the same ranges, so the two must change together.
        return (100 <= id && id < 500) || (600 <= id && id < 800);
    }

    public static boolean needLicense(int id) {
        return (100 <= id && id < 500) || (600 <= id && id < 800);
    }

    @Override
    public String toString() {
        // Example: id 305 gives remainder 5, so the result is the name of entry 300 followed by
        // this name in parentheses. Id 300 returns its own name alone.
        int remainder = id % 100;
        if (remainder == 0) {
            return name;
        }
        return Util.format("%s (%s)", idToObject(id - remainder).name, name);
    }
}
