// Stand-in for Google Play Billing, whose Play service these machines lack; see BillingClient.
package com.android.billingclient.api;

import java.util.Arrays;
import java.util.List;

public final class Purchase {
    private final int state;
    private final String token;
    private final List<String> products;

    /**
     * Play also defines UNSPECIFIED_STATE as 0; this stub has only PURCHASED and PENDING.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    public Purchase(int state, String token, String... products) {
        this.state = state;
        this.token = token;
        this.products = Arrays.asList(products);
    }

    public int getPurchaseState() {
        return state;
    }

    public String getPurchaseToken() {
        return token;
    }

    public List<String> getProducts() {
        return products;
    }
}
