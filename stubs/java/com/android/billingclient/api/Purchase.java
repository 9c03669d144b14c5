// Stand-in for Play Billing (com.android.billingclient): not served; answers unpaid. A Purchase
// reads the purchase JSON the way Play's does; only a test builds one (see BillingClient).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase
{
    public @interface PurchaseState
    {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
    {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    /** The product ids: "productIds" when present, else the single "productId". */
    public ArrayList<String> getSkus()
    {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray productIds = json.optJSONArray("productIds");
        if (productIds != null)
        {
            for (int index = 0; index < productIds.length(); index++)
            {
                skus.add(productIds.optString(index));
            }
        }
        else if (json.has("productId"))
        {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    /** Play marks a pending purchase with purchaseState 4; any other value is a purchase. */
    public int getPurchaseState()
    {
        return json.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged()
    {
        return json.optBoolean("acknowledged", true);
    }

    public String getPurchaseToken()
    {
        return json.optString("token", json.optString("purchaseToken"));
    }
}
