// Stand-in for Play Billing (com.android.billingclient): not served, and Google Play cannot be
// reached from here. It answers unpaid: setup succeeds, but there are no purchases and no product
// details, and a purchase flow ends without a purchase. Only a test's own call of
// handInPurchase (package-private, so only code in this package can call it) delivers a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient
{
    public @interface BillingResponseCode
    {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    /** Clients built so far, newest last; a handed-in purchase goes to the listener of each. */
    private static final List<BillingClient> clients = new ArrayList<>();

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static final class Builder
    {
        private PurchasesUpdatedListener listener;

        private Builder()
        {
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            BillingClient client = new BillingClient(listener);
            synchronized (clients)
            {
                clients.add(client);
            }
            return client;
        }
    }

    private static BillingResult result(int responseCode, String debugMessage)
    {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    /** Setup always succeeds (on the main thread, like Play's callbacks). */
    public void startConnection(final BillingClientStateListener stateListener)
    {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    /** No product is known: answers OK with an empty list. */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener)
    {
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), Collections.<SkuDetails>emptyList()));
    }

    /** Nothing is owned: answers OK with an empty list. */
    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener responseListener)
    {
        mainHandler.post(() -> responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), Collections.<Purchase>emptyList()));
    }

    /** There is no store to buy from: the flow ends at once without a purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        final BillingResult unavailable = result(BillingResponseCode.BILLING_UNAVAILABLE, "Google Play is not available");
        if (listener != null)
        {
            mainHandler.post(() -> listener.onPurchasesUpdated(unavailable, null));
        }
        return unavailable;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener responseListener)
    {
        mainHandler.post(() -> responseListener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, "")));
    }

    /**
     * Test hook: hands the purchase (built from a test's own signed JSON) to the purchase listener
     * of every client built so far, on the main thread, as Play would after a purchase flow.
     * Package-private: only a test placed in this package can call it.
     */
    static void handInPurchase(final Purchase purchase)
    {
        final List<BillingClient> built;
        synchronized (clients)
        {
            built = new ArrayList<>(clients);
        }
        for (final BillingClient client : built)
        {
            if (client.listener != null)
            {
                mainHandler.post(() -> client.listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
            }
        }
    }
}
