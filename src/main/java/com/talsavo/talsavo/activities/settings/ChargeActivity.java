package com.talsavo.talsavo.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.talsavo.talsavo.R;
import com.talsavo.talsavo.activities.BaseActivity;
import com.talsavo.talsavo.loaders.DataLoader;
import com.talsavo.talsavo.loaders.InAppBillingLoader;
import com.talsavo.talsavo.models.Credit;
import com.talsavo.talsavo.models.InAppBilling;

import java.util.List;

/**
 * Buys credit: the purchase is recorded on the server, paid through the store's billing, then
 * confirmed on the server, which adds the credit. Returns RESULT_OK only when credit was bought.
 */
public class ChargeActivity extends BaseActivity {
    private TextView mCreditView;
    private TextView mStatusView;
    private boolean mBought = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.title_charge);

        mCreditView = (TextView) findViewById(R.id.charge_credit);
        mStatusView = (TextView) findViewById(R.id.charge_status);
        final String[] skuIds = getResources().getStringArray(R.array.charge_sku_ids);
        final String[] skuTitles = getResources().getStringArray(R.array.charge_sku_titles);
        ListView products = (ListView) findViewById(R.id.charge_products);
        products.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, skuTitles));
        products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                buy(skuIds[position], skuTitles[position]);
            }
        });
        refreshCredit();
    }

    private void refreshCredit() {
        long accountId = getDataManager().getAccountUserLoader().getAccountId();
        getDataManager().getCreditLoader().getCredit(accountId, new DataLoader.Listener<Credit>() {
            @Override
            public void onDataLoaded(Credit credit) {
                if (credit != null) {
                    getDataManager().getCreditLoader().setMyCredit(credit.credit);
                    mCreditView.setText(getString(R.string.charge_credit, credit.credit));
                }
            }

            @Override
            public void onListDataLoaded(List<Credit> data) {
            }
        });
    }

    void buy(String skuId, String skuTitle) {
        final InAppBillingLoader loader = getDataManager().getInAppBillingLoader();
        loader.issue(skuId, skuTitle, new DataLoader.Listener<InAppBilling>() {
            @Override
            public void onDataLoaded(InAppBilling billing) {
                BillingService.Purchase purchase = BillingService.purchase(billing.sku_id, billing.payload);
                if (purchase.response != BillingService.RESULT_OK) {
                    mStatusView.setText(R.string.purchase_failed);
                    return;
                }
                loader.confirm(billing, purchase.receipt, new DataLoader.Listener<InAppBilling>() {
                    @Override
                    public void onDataLoaded(InAppBilling data) {
                        mBought = true;
                        mStatusView.setText(R.string.purchase_done);
                        refreshCredit();
                    }

                    @Override
                    public void onListDataLoaded(List<InAppBilling> data) {
                    }
                });
            }

            @Override
            public void onListDataLoaded(List<InAppBilling> data) {
            }
        });
    }

    @Override
    public void finish() {
        if (mBought)
            setResult(RESULT_OK);
        super.finish();
    }
}
