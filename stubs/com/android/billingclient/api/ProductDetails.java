/*
 * Stand-in for Play Billing's ProductDetails (see BillingClient): with no store there is no
 * one-time offer and so no price.
 */
package com.android.billingclient.api;

public final class ProductDetails {
    ProductDetails() {
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return null;
    }

    public abstract static class OneTimePurchaseOfferDetails {
        public abstract String getFormattedPrice();
    }
}
