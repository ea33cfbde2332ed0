/*
 * Carries a credit amount tied to an id and a team; it can only be built from a Parcel, and it
 * reads and writes id, credit and team in that order.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Credit implements Parcelable {

    public long id;
    public int credit;

    public long team;


    /// constructor : parsing parcel
    public Credit(Parcel source) {
        readFromParcel(source);
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(credit);
        dest.writeLong(team);
    }

    /**
     * Order must match writeToParcel: long, int, long; swapping any pair misreads the values.
     */
    private void readFromParcel(Parcel source) {
        id = source.readLong();
        credit = source.readInt();
        team = source.readLong();
    }

    /// generator : Parcel Object
    public static final Creator<Credit> CREATOR = new Creator<Credit>() {
        // parse Parcel
        public Credit createFromParcel(Parcel source) {
            return new Credit(source);
        }

        // return Array
        public Credit[] newArray(int size) {
            return new Credit[size];
        }
    };

}
