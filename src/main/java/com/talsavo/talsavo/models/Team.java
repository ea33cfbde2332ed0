/*
 * Team record holding contact, location and option fields. It is passed between components as a
 * Parcel, copied with clone, and sorted by name through comparator. writeToParcel and
 * readFromParcel must handle the fields in the same order. Both dates are sent as epoch
 * milliseconds, so created and updated must be non-null before a Team is parceled.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class Team implements Parcelable, Cloneable {
    public long id;
    public long owner;
    public String name;
    public String description;
    public String banner;
    public int message_period;
    public long ref_emr_group;
    public int options;
    public String url;
    public String phone_number;
    public String address;
    public float latitude;
    public float longitude;
    public float zoom;
    public Date created;
    public Date updated;

    /**
     * Field selectors whose toString gives the lower-case constant name, e.g. PHONE_NUMBER becomes
     * "phone_number". Using Locale.US keeps that result the same whatever language the device
     * uses.
     */
    public enum Mask {
        ID,
        NAME,
        DESCRIPTION,
        BANNER,
        PERIOD,
        EMR_GROUP,
        OPTIONS,
        URL,
        PHONE_NUMBER,
        ADDRESS,
        LATITUDE,
        LONGITUDE,
        ZOOM;

        public String toString() {
            return super.toString().toLowerCase(Locale.US);
        }
    }

    public final static int PROTECT_RX = 0x1;

    public Team() {
    }

    public Team(String name, long owner) {
        this.name = name;
        this.owner = owner;
    }

    public Team(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeLong(owner);
        out.writeString(name);
        out.writeString(description);
        out.writeString(banner);
        out.writeInt(message_period);
        out.writeLong(ref_emr_group);
        out.writeInt(options);
        out.writeString(url);
        out.writeString(phone_number);
        out.writeString(address);
        out.writeFloat(latitude);
        out.writeFloat(longitude);
        out.writeFloat(zoom);
        // getTime turns each Date into milliseconds, and readFromParcel rebuilds each one with new
        // Date(long).
        out.writeLong(created.getTime());
        out.writeLong(updated.getTime());
    }

    public static final Creator<Team> CREATOR = new Creator<Team>() {
        public Team createFromParcel(Parcel p) {
            return new Team(p);
        }

        public Team[] newArray(int size) {
            return new Team[size];
        }
    };


    private void readFromParcel(Parcel in) {
        id                 = in.readLong();
        owner              = in.readLong();
        name               = in.readString();
        description        = in.readString();
        banner             = in.readString();
        message_period     = in.readInt();
        ref_emr_group      = in.readLong();
        options            = in.readInt();
        url                = in.readString();
        phone_number       = in.readString();
        address            = in.readString();
        latitude           = in.readFloat();
        longitude          = in.readFloat();
        zoom               = in.readFloat();

        created = new Date(in.readLong());
        updated = new Date(in.readLong());
    }

    @Override
    public Team clone() {
        Team object=null;
        try {
            object = (Team)super.clone();
        } catch(Exception e) {
            System.out.println("can't clone object");
        }
        return object;
    }

    /**
     * Sorts teams by name with a default-locale Collator that is created once, when the class is
     * initialised.
     */
    public static final Comparator<Team> comparator = new Comparator<Team>() {
        private final Collator collator = Collator.getInstance();
        @Override
        public int compare(Team lh, Team rh) {
            return collator.compare(lh.name, rh.name);
        }
    };
}
