/*
 * Describes one advertisement slot: where it is shown, the image to load and the link to follow,
 * and parcels those three values in a fixed order.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 광고 class
 */
public class Advertisement implements Parcelable {

    /// ad location
    public static final int SND_VIDEO_RX = 0;
    public static final int DNLD_VIDEO = 1;

    /**
     * Compared against SND_VIDEO_RX or DNLD_VIDEO; any int is stored and parcelled unchanged.
     */
    public int location;
    public String image_url;
    public String action_link;


    /// constructor : default
    public Advertisement() {
    }

    /// constructor : parsing parcel
    public Advertisement(Parcel source) {
        readFromParcel(source);
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(location);
        dest.writeString(image_url);
        dest.writeString(action_link);
    }

    /**
     * Reads in the order writeToParcel writes: location, then image_url, then action_link.
     */
    private void readFromParcel(Parcel source) {
        location = source.readInt();
        image_url = source.readString();
        action_link = source.readString();
    }

    /// generator : Parcel Object
    public static final Creator<Advertisement> CREATOR = new Creator<Advertisement>() {
        public Advertisement createFromParcel(Parcel source) {
            return new Advertisement(source);
        }

        public Advertisement[] newArray(int size) {
            return new Advertisement[size];
        }
    };
}
