/*
 * Record that ties an account id to a parent id, with an alias and a memo. It is passed between
 * components as a Parcel. writeToParcel sends id, parent, account, alias and memo, and
 * readFromParcel must read them in exactly that order because Parcel values carry no field names.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TeamPatient implements Parcelable {
    public long id;
    public long parent;
    public long account;
    public String alias;
    public String memo;

    public TeamPatient() {
    }

    public TeamPatient(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeLong(parent);
        out.writeLong(account);
        out.writeString(alias);
        out.writeString(memo);
    }

    protected void readFromParcel(Parcel in) {
        id     = in.readLong();
        parent = in.readLong();
        account = in.readLong();
        alias = in.readString();
        memo = in.readString();
    }

    public static final Creator<TeamPatient> CREATOR = new Creator<TeamPatient>() {
        public TeamPatient createFromParcel(Parcel p) {
            return new TeamPatient(p);
        }

        public TeamPatient[] newArray(int size) {
            return new TeamPatient[size];
        }
    };
}
