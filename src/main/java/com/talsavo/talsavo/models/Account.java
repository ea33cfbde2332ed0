/*
 * Holds one account's profile and carries it across Android Parcels as nine values in one fixed
 * order, with both Dates stored as epoch milliseconds. The parcel constructor and the Creator both
 * end in readFromParcel, which a subclass extends by reading these values first and then its own.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.talsavo.libs.Util;

import java.util.Date;

public class Account implements Parcelable {

    public long id;
    public String country;
    public String msIsdn;
    public String nickName;
    public String picture;
    public int profession;
    public int specialty;
    public Date created;
    public Date modified;

    /// constructor : default
    public Account() {
    }

    /// constructor : parsing parcel
    public Account(Parcel source) {
        readFromParcel(source);
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flag) {
        dest.writeLong(id);
        dest.writeString(country);
        dest.writeString(msIsdn);
        dest.writeString(nickName);
        dest.writeString(picture);
        dest.writeInt(profession);
        dest.writeInt(specialty);
        // Both Dates must be set before parcelling, since getTime is called on each of them here.
        dest.writeLong(created.getTime());
        dest.writeLong(modified.getTime());
    }

    /**
     * The read order must mirror writeToParcel exactly; a mismatch shifts every later value read
     * from the parcel.
     */
    protected void readFromParcel(Parcel source) {
        id = source.readLong();
        country = source.readString();
        msIsdn = source.readString();
        nickName = source.readString();
        picture = source.readString();
        profession = source.readInt();
        specialty = source.readInt();
        created = new Date(source.readLong());
        modified = new Date(source.readLong());
    }

    /// Inherited : Object
    public String toString() {
        // A zero id falls back to the bare msIsdn; otherwise nickname, profession and specialty
        // each take one line of the result.
        if (id != 0) {
            return Util.format("%s\n%s\n%s", nickName, Profession.idToString(profession), Specialty.idToString(specialty));
        } else {
            return msIsdn;
        }
    }

    /// generator : Parcel Object
    public static final Creator<Account> CREATOR = new Creator<Account>() {
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
