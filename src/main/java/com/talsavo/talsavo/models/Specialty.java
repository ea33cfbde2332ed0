/*
 * Specialty entries with a group number (sgroup). A static id-to-object table is filled by
 * setLookup and read by the id lookups. Two comparators set the display order: both sort by sgroup
 * first, pin certain ids to fixed places inside a group, and then fall back to collated names.
 * Parcel fields are sent as id, sgroup, name and must be read back in that order.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.text.Collator;
import java.util.Comparator;
import java.util.List;

public class Specialty implements Parcelable {

    public int id;
    public int sgroup;
    public String name;

    private static SparseArray<Specialty> lookup = null;

    public static void setLookup(List<Specialty> list) {
        // Builds a fresh table on each call, so earlier entries are dropped. If an id appears
        // twice, the last one wins.
        lookup = new SparseArray<>();
        for (Specialty s : list) {
            lookup.put(s.id, s);
        }
    }

    public static Specialty idToObject(int id) {
        if (lookup != null) {
            return lookup.get(id);
        }
        return null;
    }

    public static String idToString(int id) {
        Specialty s = idToObject(id);
        return s != null? s.name: null;
    }

    public Specialty() {
    }

    public Specialty(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeInt(sgroup);
        out.writeString(name);
    }

    public static final Creator<Specialty> CREATOR = new Creator<Specialty>() {
        public Specialty createFromParcel(Parcel p) {
            return new Specialty(p);
        }

        public Specialty[] newArray(int size) {
            return new Specialty[size];
        }
    };

    public static final Comparator<Specialty> specialtyComparator = new Comparator<Specialty>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(Specialty lh, Specialty rh) {
            // Within one sgroup, ids 4021 and 4049 go after every other entry and the rest, the two
            // of them included, follow name collation; across groups, lower sgroup comes first.
            if (lh.sgroup == rh.sgroup) {
                boolean lLast = lh.id == 4021 || lh.id == 4049;
                boolean rLast = rh.id == 4021 || rh.id == 4049;
                if (lLast != rLast) {
                    return lLast ? 1 : -1;
                }
                return collator.compare(lh.name, rh.name);
            } else {
                // The sign of the difference decides the order: sgroup 1 against 3 gives -2, so
                // group 1 comes first.
                return lh.sgroup - rh.sgroup;
            }
        }
    };

    /**
     * Follows the same group and last-place rules as specialtyComparator, but also pins ids 1001,
     * 2001 and 3001 to the front, and compares only the last word of each name.
     */
    public static final Comparator<Specialty> specialtyComparator4ko = new Comparator<Specialty>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(Specialty lh, Specialty rh) {
            if (lh.sgroup == rh.sgroup) {
                // Ids 1001, 2001 and 3001 are placed first in their group; 4021 and 4049 still go
                // last. Two entries of the same kind follow the names.
                boolean lFirst = lh.id == 1001 || lh.id == 2001 || lh.id == 3001; // General...
                boolean rFirst = rh.id == 1001 || rh.id == 2001 || rh.id == 3001;
                boolean lLast = lh.id == 4021 || lh.id == 4049;    // Other, Details ...
                boolean rLast = rh.id == 4021 || rh.id == 4049;
                if (lFirst != rFirst) {
                    return lFirst ? -1 : 1;
                } else if (lLast != rLast) {
                    return lLast ? 1 : -1;
                }
                // Only the text after the last space is compared: "Internal Medicine" is compared
                // as "Medicine". A name with no space is compared whole.
                String[] ldata = lh.name.split(" ");
                String[] rdata = rh.name.split(" ");
                String lName = ldata[ldata.length - 1];
                String rName = rdata[rdata.length - 1];
                return collator.compare(lName, rName);
            } else {
                return lh.sgroup - rh.sgroup;
            }
        }
    };

    @Override
    public String toString() {
        return name;
    }

    private void readFromParcel(Parcel in) {
        id     = in.readInt();
        sgroup = in.readInt();
        name   = in.readString();
    }
}
