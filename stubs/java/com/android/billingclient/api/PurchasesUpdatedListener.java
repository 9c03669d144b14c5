// Stand-in for Play Billing (com.android.billingclient): not served; answers unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
