// Stand-in for Play Billing (com.android.billingclient): not served; answers unpaid.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
