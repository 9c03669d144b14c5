// Stand-in for Play Billing (com.android.billingclient): not served; answers unpaid (the
// stand-in's client never returns any SkuDetails).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException
    {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku()
    {
        return json.optString("productId");
    }

    public String getTitle()
    {
        return json.optString("title");
    }

    public String getPrice()
    {
        return json.optString("price");
    }
}
