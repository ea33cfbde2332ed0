/*
 * Extends the account profile with more fields and a shallow clone. Parcelling appends only email
 * and three flags, each flag packed as one byte, after the base account fields, and readFromParcel
 * reads the base part first, so both methods must stay in step. Mask maps each field to a
 * lowercase key through its toString.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class AccountUser extends Account implements Cloneable {

    public enum Mask {
        ID,
        COUNTRY,
        MSISDN,
        NICKNAME,
        PICTURE,
        PROFESSION,
        SPECIALTY,
        CREATED,
        MODIFITED,
        EMAIL,
        VERIFIED,
        MULTI_LOGIN,
        PASSWD,
        NEED_LICENSE;

        /**
         * Four names get explicit keys; the rest are lowercased with Locale.US so the result does
         * not change with the device locale, e.g. EMAIL gives "email" and NEED_LICENSE gives
         * "license".
         */
        public String toString() {
            switch (this) {
                case NICKNAME:
                    return "nickName";
                case MSISDN:
                    return "msIsdn";
                case MULTI_LOGIN:
                    return "multiLogin";
                case NEED_LICENSE:
                    return "license";
                default:
                    return super.toString().toLowerCase(Locale.US);
            }
        }
    }

    public String email;
    public boolean verified;
    public boolean multiLogin;
    public boolean needLicense;

    public long teamId;

    public int groupOptions;
    public String license;

    public String passwd;
    public long passcode;

    /// constructor : default
    public AccountUser() {
    }

    /// constructor : parsing parcel
    public AccountUser(Parcel source) {
        readFromParcel(source);
    }

    /// group options
    public boolean isEMRGroup() {
        return (groupOptions & 0x100) == 0x100;
    }

    public boolean isB2BGroup() {
        // Both bits 0x100 and 0x010 must be set: 0x110 passes, while 0x100 alone passes isEMRGroup
        // but not this, so every B2B group is also an EMR group.
        return (groupOptions & 0x110) == 0x110;
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flag) {
        super.writeToParcel(dest, flag);
        dest.writeString(email);
        // Each boolean goes out as one byte, 1 or 0, and any non-zero byte reads back as true.
        dest.writeByte((byte) (verified ? 1 : 0));
        dest.writeByte((byte) (multiLogin ? 1 : 0));
        dest.writeByte((byte) (needLicense ? 1 : 0));
    }

    protected void readFromParcel(Parcel source) {
        super.readFromParcel(source);
        email = source.readString();
        verified = source.readByte() != 0;
        multiLogin = source.readByte() != 0;
        needLicense = source.readByte() != 0;
    }

    /// Inherited : Object
    public AccountUser clone() {
        AccountUser obj = null;

        try {
            // Object.clone copies fields shallowly, so the copy shares its Strings and the created
            // and modified Dates with the original; on failure a message is printed and null is
            // returned.
            obj = (AccountUser) super.clone();
        } catch (Exception e) {
            System.out.println("can't clone object");
        }

        return obj;
    }

    /// generator : Parcel Object
    public static final Creator<AccountUser> CREATOR = new Creator<AccountUser>() {
        public AccountUser createFromParcel(Parcel source) {
            return new AccountUser(source);
        }

        public AccountUser[] newArray(int size) {
            return new AccountUser[size];
        }
    };
}
