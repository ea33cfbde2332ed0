/*
 * Pairs a two-letter country code with its calling code and display name, parcels the three
 * strings in that order, and shows itself by display name.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class CountryCode implements Parcelable {

    public String code2;
    public String callingCode;
    public String displayName;


    /// constructor
    public CountryCode(String code2, String callingCode, String displayName) {
        this.code2 = code2;
        this.callingCode = callingCode;
        this.displayName = displayName;
    }

    /// constructor : parsing parcel
    public CountryCode(Parcel source) {
        readFromParcel(source);
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code2);
        dest.writeString(callingCode);
        dest.writeString(displayName);
    }

    /**
     * Must read the three strings in the same order writeToParcel writes them.
     */
    private void readFromParcel(Parcel source) {
        code2 = source.readString();
        callingCode = source.readString();
        displayName = source.readString();
    }

    /// Inherited : Object
    public String toString() {
        // Returns displayName, so any view that renders items through toString, such as an
        // ArrayAdapter, shows the name rather than the codes.
        return displayName;
    }

    /// generator : Parcel Object
    public static final Creator<CountryCode> CREATOR = new Creator<CountryCode>() {
        // parse Parcel
        public CountryCode createFromParcel(Parcel source) {
            return new CountryCode(source);
        }

        // return Array
        public CountryCode[] newArray(int size) {
            return new CountryCode[size];
        }
    };

}
