package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client: these machines have no Play billing service. It holds
 * only the members the app calls. Connecting succeeds at once and listeners are answered on the
 * calling thread. It answers unpaid: it owns no purchases and sells no products until a test's own
 * call puts some in owned or sold, and a purchase completes only when a test calls
 * purchasesUpdated.
 */
public final class BillingClient {
    /** The client the app built last, for a test to reach. */
    public static BillingClient last;
    public final List<Purchase> owned = new ArrayList<>();
    public final List<ProductDetails> sold = new ArrayList<>();
    /** The response code of both queries. */
    public int queryResponse = BillingResponseCode.OK;
    /** The params of the last billing flow that was opened. */
    public BillingFlowParams flow;
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public @interface ProductType {
        String INAPP = "inapp";
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
        last = this;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener state) {
        ready = true;
        state.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener answer) {
        answer.onQueryPurchasesResponse(new BillingResult(queryResponse),
            queryResponse == BillingResponseCode.OK ? new ArrayList<>(owned) : new ArrayList<>());
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener answer) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails product : sold) {
            if (params.ids.contains(product.getProductId())) found.add(product);
        }
        if (queryResponse != BillingResponseCode.OK) found.clear();
        answer.onProductDetailsResponse(new BillingResult(queryResponse),
            new QueryProductDetailsResult(found));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        flow = params;
        return new BillingResult(BillingResponseCode.OK);
    }

    /** Hands the result of a purchase to the app's listener, as Play does when a flow ends. */
    public void purchasesUpdated(int responseCode, List<Purchase> purchases) {
        listener.onPurchasesUpdated(new BillingResult(responseCode), purchases);
    }
}
