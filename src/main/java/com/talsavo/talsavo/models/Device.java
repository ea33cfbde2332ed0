/*
 * Holds one device's session record, with its type string, push token, password, session key,
 * creation time and expiry, and parcels them in a fixed order. created travels as epoch
 * milliseconds, while expiredDate is already a long and is copied as is.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Device implements Parcelable {

    public long id;
    public String types;

    public String pushToken;
    public String passwd;
    public String sessionKey;

    public Date created;
    public long expiredDate;


    /// constructor : default
    public Device() {
    }

    /// constructor : parsing parcel
    public Device(Parcel source) {
        readFromParcel(source);
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(types);

        dest.writeString(pushToken);
        dest.writeString(passwd);
        dest.writeString(sessionKey);

        // created must be set before parcelling because getTime is called on it.
        dest.writeLong(created.getTime());
        dest.writeLong(expiredDate);
    }

    /**
     * Reads the same seven values in the order writeToParcel writes them: id, types, the three
     * strings, then the two longs.
     */
    private void readFromParcel(Parcel source) {
        id = source.readLong();
        types = source.readString();

        pushToken = source.readString();
        passwd = source.readString();
        sessionKey = source.readString();

        created = new Date(source.readLong());
        expiredDate = source.readLong();
    }

    /// generator : Parcel Object
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        // parse Parcel
        public Device createFromParcel(Parcel source) {
            return new Device(source);
        }

        // return Array
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

}
