/* Stand-in for Play Billing's Purchase (see BillingClient): only a test creates one. */
package com.android.billingclient.api;

public class Purchase {
    private final String productType;

    public Purchase(String productType) {
        this.productType = productType;
    }

    String getProductType() {
        return productType;
    }
}
