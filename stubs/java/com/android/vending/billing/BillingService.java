// Stand-in for the app store's billing service (not available here): a purchase is never paid.
package com.android.vending.billing;

import java.util.UUID;

public final class BillingService {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    /** No code of the app changes this: every purchase answers unpaid. */
    private static boolean sPaid = false;

    public static final class Purchase {
        public final int response;
        public final String sku;
        public final String payload;
        public final String receipt;

        Purchase(int response, String sku, String payload, String receipt) {
            this.response = response;
            this.sku = sku;
            this.payload = payload;
            this.receipt = receipt;
        }
    }

    public static Purchase purchase(String sku, String payload) {
        if (!sPaid) {
            return new Purchase(RESULT_USER_CANCELED, sku, payload, null);
        }
        return new Purchase(RESULT_OK, sku, payload, "receipt-" + UUID.randomUUID());
    }
}
