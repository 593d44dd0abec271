// Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
// serves. Not Google's code. Product queries here return nothing to buy, so no ProductDetails (or any
// of its parts) is ever made; the types only give the callers' reads something to compile against.
package com.android.billingclient.api;

import java.util.List;

public abstract class ProductDetails {

    private ProductDetails() {
    }

    public abstract OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails();

    public abstract List<SubscriptionOfferDetails> getSubscriptionOfferDetails();

    public abstract static class OneTimePurchaseOfferDetails {
        private OneTimePurchaseOfferDetails() {
        }

        public abstract String getFormattedPrice();
    }

    public abstract static class SubscriptionOfferDetails {
        private SubscriptionOfferDetails() {
        }

        public abstract String getOfferToken();

        public abstract PricingPhases getPricingPhases();
    }

    public abstract static class PricingPhases {
        private PricingPhases() {
        }

        public abstract List<PricingPhase> getPricingPhaseList();
    }

    public abstract static class PricingPhase {
        private PricingPhase() {
        }

        public abstract String getFormattedPrice();

        public abstract long getPriceAmountMicros();

        public abstract String getBillingPeriod();

        public abstract int getRecurrenceMode();
    }

    public @interface RecurrenceMode {
        int FINITE_RECURRING = 2;
    }
}
