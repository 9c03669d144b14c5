// Stand-in for Play Billing (com.android.billingclient): not served; answers unpaid.
package com.android.billingclient.api;

/**
 * Each build call returns the builder's single params object, where Play Billing's build makes a
 * new one.
 */
public final class BillingFlowParams
{
    private SkuDetails skuDetails;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final BillingFlowParams params = new BillingFlowParams();

        private Builder()
        {
        }

        public Builder setSkuDetails(SkuDetails skuDetails)
        {
            params.skuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build()
        {
            return params;
        }
    }
}
