// Stand-in for Play Billing (com.android.billingclient): not served; answers unpaid.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The SKU list and type are stored but never read back, since this stub lacks Play Billing's
 * getSkusList and getSkuType.
 */
public final class SkuDetailsParams
{
    private List<String> skusList;
    private String skuType;

    public static Builder newBuilder()
    {
        return new Builder();
    }

    public static final class Builder
    {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder()
        {
        }

        public Builder setSkusList(List<String> skusList)
        {
            params.skusList = new ArrayList<>(skusList);
            return this;
        }

        public Builder setType(String type)
        {
            params.skuType = type;
            return this;
        }

        public SkuDetailsParams build()
        {
            return params;
        }
    }
}
