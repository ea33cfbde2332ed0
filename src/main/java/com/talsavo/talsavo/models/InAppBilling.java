/*
 * Records one in-app purchase: the buying account, the product's id, type, title and price, the
 * payload and receipt, a status and two timestamps, all parcelled in a fixed order. status holds
 * one of the three STATUS_ constants, spaced 0, 5 and 10 so they ascend from issued to confirmed
 * to consumed.
 */
package com.talsavo.talsavo.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class InAppBilling implements Parcelable {

    public static final int STATUS_ISSUED = 0;
    public static final int STATUS_CONFIRMED = 5;
    public static final int STATUS_CONSUMED = 10;


    public long id;
    public long account;

    public String sku_id;
    public String sku_type;
    public String sku_title;
    public String sku_price;

    public String payload;
    public String receipt;
    public int status;
    public Date created;
    public Date updated;

    // constructor : default
    public InAppBilling() {
    }

    // constructor : parsing parcel
    public InAppBilling(Parcel source) {
        readFromParcel(source);
    }

    /// Inherited : Parcelable
    public int describeContents() {
        return 0;
    }

    /// Inherited : Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(account);

        dest.writeString(sku_id);
        dest.writeString(sku_type);
        dest.writeString(sku_title);
        dest.writeString(sku_price);

        dest.writeString(payload);
        dest.writeString(receipt);
        dest.writeInt(status);
        // created and updated must both be set before parcelling; each is stored as epoch
        // milliseconds and rebuilt as a new Date.
        dest.writeLong(created.getTime());
        dest.writeLong(updated.getTime());
    }

    /**
     * Reads back in writeToParcel's order: two longs, six strings, the status int, then two longs
     * for the dates.
     */
    private void readFromParcel(Parcel source) {
        id = source.readLong();
        account = source.readLong();

        sku_id = source.readString();
        sku_type = source.readString();
        sku_title = source.readString();
        sku_price = source.readString();

        payload = source.readString();
        receipt = source.readString();
        status = source.readInt();
        created = new Date(source.readLong());
        updated = new Date(source.readLong());
    }

    /// generator : Parcel Object
    public static final Creator<InAppBilling> CREATOR = new Creator<InAppBilling>() {
        // parse Parcel
        public InAppBilling createFromParcel(Parcel source) {
            return new InAppBilling(source);
        }

        // return Array
        public InAppBilling[] newArray(int size) {
            return new InAppBilling[size];
        }
    };

}
