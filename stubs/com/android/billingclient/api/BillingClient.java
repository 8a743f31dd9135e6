/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient, which no registry
 * serves). There is no store behind it, so it answers unpaid: setup succeeds, a queried product
 * comes back without a one-time offer (no price), a purchase flow never completes (the listener
 * hears USER_CANCELED) and nothing is owned. Only a test's own call to setOwnedPurchases gives an
 * owned purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    private static List<Purchase> ownedPurchases = new ArrayList<>();
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: what queryPurchasesAsync answers from now on. */
    public static void setOwnedPurchases(List<Purchase> purchases) {
        ownedPurchases = new ArrayList<>(purchases);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        // Answers OK at once, within this call; the real client answers later, once it is bound to
        // the Play service.
        stateListener.onBillingSetupFinished(new BillingResult(OK));
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (int i = 0; i < params.getProductList().size(); i++) {
            details.add(new ProductDetails());
        }
        responseListener.onProductDetailsResponse(new BillingResult(OK), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getProductType().equals(params.getProductType())) owned.add(purchase);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(OK), owned);
    }

    /**
     * The listener is called before this returns, and the return is USER_CANCELED; the real client
     * returns OK once the flow shows and reports its outcome later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(USER_CANCELED);
        listener.onPurchasesUpdated(result, null);
        return result;
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
