package com.talsavo.talsavo.loaders;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.talsavo.talsavo.database.DBOpenHelper;
import com.talsavo.talsavo.models.InAppBilling;
import com.talsavo.libs.Util;
import com.talsavo.libs.loader.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The account's credit purchase records on the server (models/InAppBilling: issued, confirmed,
 * consumed).
 */
public class InAppBillingLoader extends AbstractDataLoader<InAppBilling> {
    public InAppBillingLoader(Context context, RestClient rest, DBOpenHelper dbHelper) {
        super(context, rest, null);
    }

    private long getAccountId() {
        return mContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getLong("userID", 0);
    }

    String getListUrl() {
        return Util.format("https://backend.example/api/v1/accounts/%d/billings", getAccountId());
    }

    public void fetch() {
        if (getAccountId() == 0)
            return;
        Type type = new TypeToken<ArrayList<InAppBilling>>() { }.getType();
        fetch(getListUrl(), null, type, null);
    }

    public void reload() {
        resetStatus(getListUrl());
        fetch();
    }

    /**
     * Records a purchase of the item before it is paid (status issued).
     */
    public void issue(String skuId, String skuTitle, Listener<InAppBilling> listener) {
        InAppBilling billing = new InAppBilling();
        billing.sku_id = skuId;
        billing.sku_title = skuTitle;
        billing.payload = UUID.randomUUID().toString();
        billing.status = InAppBilling.STATUS_ISSUED;
        postData(getListUrl(), billing, InAppBilling.class, listener, null);
    }

    /**
     * Hands the store's receipt to the server, which confirms the purchase and adds the credit.
     */
    public void confirm(InAppBilling billing, String receipt, Listener<InAppBilling> listener) {
        billing.receipt = receipt;
        billing.status = InAppBilling.STATUS_CONFIRMED;
        putData(getListUrl() + "/" + billing.id, null, null, billing, InAppBilling.class, listener);
    }

    /**
     * Forgets this session's fetch, so that the next account's records are fetched again.
     */
    public void cleanup() {
        resetStatus(getListUrl());
    }
}
