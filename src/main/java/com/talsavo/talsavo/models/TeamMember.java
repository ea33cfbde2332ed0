/*
 * Membership record that links an account id to a parent id and holds an authorization level. The
 * levels are 0 pending, 5 member and 10 manager. The is* checks test for exact equality, so any
 * other value makes all three false. The Parcel carries only id, parent, account, msisdn,
 * authorization and send_cnt, in that order.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class TeamMember implements Parcelable {
    public long id;
    public long parent;
    public long account;
    public String msisdn;
    public int authorization;
    public int send_cnt;
    public String mdn;
    public String country;
    public String description;

    static final int PENDING = 0;
    private static final int MEMBER = 5;
    private static final int MANAGER = 10;

    public enum Mask {
        ID,
        AUTHORIZATION,
        SEND_CNT
    }

    /**
     * A new instance has authorization 0, which is PENDING, since int fields start at zero.
     */
    public TeamMember() {
    }

    public TeamMember(Parcel in) {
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
        out.writeString(msisdn);
        out.writeInt(authorization);
        out.writeInt(send_cnt);
    }

    protected void readFromParcel(Parcel in) {
        id                 = in.readLong();
        parent             = in.readLong();
        account            = in.readLong();
        msisdn             = in.readString();
        authorization      = in.readInt();
        send_cnt           = in.readInt();
    }

    public static final Creator<TeamMember> CREATOR = new Creator<TeamMember>() {
        public TeamMember createFromParcel(Parcel p) {
            return new TeamMember(p);
        }

        public TeamMember[] newArray(int size) {
            return new TeamMember[size];
        }
    };

    public boolean isManager() {
        return authorization == MANAGER;
    }

    public boolean isMember() {
        return authorization == MEMBER;
    }

    public boolean isPending() {
        return authorization == PENDING;
    }

    /**
     * There is no setter for the pending level. Only the manager and member levels can be set
     * through these methods.
     */
    public void setAsManager() {
        authorization = MANAGER;
    }

    public void setAsMember() {
        authorization = MEMBER;
    }
}
