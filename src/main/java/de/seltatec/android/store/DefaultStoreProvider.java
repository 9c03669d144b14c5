/*
 * Connects the app to Google Play Billing for one-time in-app products, and checks subscription
 * access against a server that takes an XML request. init stores the public key, builds the
 * BillingClient with this object as purchase listener and starts the connection. A successful
 * setup marks billing ready and queries owned purchases, while failed setups and disconnects
 * schedule reconnects with a doubling delay. loadProductDetails caches product details in
 * skuDetails, and subscribe only launches a billing flow when billing is ready and the product is
 * cached. Purchases from queries and from onPurchasesUpdated go through processPurchases, which
 * verifies signatures, posts StoreTransactionEvents on the EventBus and acknowledges new
 * purchases.
 */
package de.seltatec.android.store;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;

import de.greenrobot.event.EventBus;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.billing.BillingSecurity;
import de.seltatec.android.core.events.StoreTransactionEvent;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;
import de.seltatec.android.store.reponse.DefaultValidateSubscriptionsResponse;

import io.realm.Realm;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DefaultStoreProvider
        extends StoreProvider
        implements BillingClientStateListener, PurchasesUpdatedListener {
    static final String
            TAG = "SELTATEC: " + DefaultStoreProvider.class.getSimpleName();
    static final SimpleDateFormat
            dateFormat = new SimpleDateFormat("yyyyMMd");
    /**
     * Created in init; every billing call goes through it, so init must run before
     * loadProductDetails, subscribe or queryPurchases.
     */
    private BillingClient
            billingClient;
    /**
     * Key handed to BillingSecurity for signature checks; set in init.
     */
    private String
            publicKey;

    /**
     * Wait before the next reconnect attempt: reset to 1000 ms after a successful setup and
     * doubled by scheduleReconnect up to 15 minutes.
     */
    private long
            retryDelayMs = 1000;
    /**
     * True from a successful billing setup until the next disconnect; subscribe refuses to start a
     * purchase while it is false.
     */
    private boolean
            billingReady = false;
    /**
     * Static and bound to the main looper, so listener callbacks, purchase events and reconnect
     * attempts posted here run on the main thread, for every instance alike.
     */
    final static Handler
            mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled by SkuDetailsCallback and read by subscribe; entries are added or replaced but never
     * removed.
     */
    Map<String, SkuDetails>
            skuDetails = new HashMap<String, SkuDetails>(); // product id -> SkuDetails

    public boolean supportsSubscriptions()
    {
        return true;
    }

    private boolean verifyPurchase(Purchase purchase)
    {
        // Checks the purchase's original JSON and signature against publicKey; processPurchases
        // grants and acknowledges a PURCHASED item only when this returns true.
        return BillingSecurity.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature(), publicKey);
    }

    /**
     * Only logs each SKU when the acknowledgement came back OK; it changes no state either way.
     */
    private static void onAcknowledged(Purchase purchase, BillingResult billingResult)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            for (String sku : purchase.getSkus())
            {
                Log.d(TAG, "------> processPurchaseList acknowledged purchase for sku " + sku);
            }
        }
    }

    /**
     * Holds the provider, the requested ids and the listener, so this static class can fill the
     * provider's cache and notify the listener. The ids are used only in the error log.
     */
    private static class SkuDetailsCallback
            implements SkuDetailsResponseListener
    {
        final DefaultStoreProvider
                provider;
        final List skuIds;
        final ProductDataUpdateListener
                listener;

        SkuDetailsCallback(DefaultStoreProvider provider, List skuIds, ProductDataUpdateListener listener)
        {
            this.provider = provider;
            this.skuIds = skuIds;
            this.listener = listener;
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList)
        {
            Log.d(TAG, "-----> in fetchProductDataUpdate, onSkuDetailsResponse");
            // A non-OK code, a null list and an empty list are all handled as a failure.
            if ((billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) || (skuDetailsList == null) || skuDetailsList.isEmpty())
            {
                Log.e(TAG, "----> could not retrieve sku details for ids "
                        + StringUtils.join(skuIds, ", ")
                        + ", debug message: " + billingResult.getDebugMessage());
                if (listener != null)
                {
                    // Even on failure the listener receives the provider's whole cache. That cache
                    // still holds details from earlier successful queries, or is empty if none
                    // succeeded.
                    mainHandler.post(new SkuDetailsFailureRunnable(this));
                }
                else
                    return;
            }
            else
            {
                Log.d(TAG, "-----> in fetchProductDataUpdate, onSkuDetailsResponse OK");
                for (SkuDetails details : skuDetailsList)
                {
                    String sku = details.getSku();
                    Log.d(TAG, "-----> found inapp purchase with sku: "+sku+" and title: "+details.getTitle());
                    // A repeated query for the same SKU replaces its earlier details.
                    provider.skuDetails.put(sku, details);
                }
                if (listener != null)
                {
                    Log.d(TAG, "-----> in fetchProductDataUpdate, onSkuDetailsResponse OK, calling productDataUpdateListener");
                    mainHandler.post(new SkuDetailsSuccessRunnable(this));
                }
            }
        }

        /**
         * Both runnables deliver the listener call on the main thread and pass the whole cached
         * map, not only the requested ids.
         */
        static class SkuDetailsFailureRunnable
                implements Runnable
        {
            final SkuDetailsCallback
                    callback;

            SkuDetailsFailureRunnable(SkuDetailsCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public void run()
            {
                callback.listener.onProductDataUpdated(callback.provider.skuDetails);
            }
        }

        static class SkuDetailsSuccessRunnable
                implements Runnable
        {
            final SkuDetailsCallback
                    callback;

            SkuDetailsSuccessRunnable(SkuDetailsCallback callback)
            {
                this.callback = callback;
            }

            @Override
            public void run()
            {
                callback.listener.onProductDataUpdated(callback.provider.skuDetails);
            }
        }
    }

    /**
     * Passes the list to processPurchases only on an OK result, logging a null list as 0
     * purchases; processPurchases itself tolerates null.
     */
    private void onPurchasesQueried(BillingResult billingResult, List list)
    {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            Log.d(TAG, "-----> refreshPurchasesAsync: got " + (list == null ? "0" : Integer.toString(list.size())) + " purchases");
                processPurchases(list);
        } else
        {
            Log.e(TAG, "------> problem getting purchases: " + billingResult.getDebugMessage());
        }
    }

    private void connectBilling()
    {
        {
            // The result arrives again in onBillingSetupFinished, because this object is the state
            // listener.
            billingClient.startConnection(this);
        }
    }

    /**
     * Receives the outcome of the billing flow started by subscribe. Only an OK result with a
     * non-null list reaches processPurchases. Every other case, including a user cancel, is only
     * logged and posts no event, so the INITIATED event from subscribe may get no follow-up.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String debugMessage = null;
        Log.d(TAG, "------> onPurchasesUpdated");
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    Log.d(TAG, "------> onPurchasesUpdated: received purchase message");
                    processPurchases(purchases);
                } else {
                    debugMessage = "------> onPurchasesUpdated: null Purchase List Returned from OK response!";
                }
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys.");
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            default:
                // Unlisted codes become a message with the numeric code and debug text, logged at
                // debug level below.
                debugMessage = "BillingResult [" + billingResult.getResponseCode() + "]: "
                        + billingResult.getDebugMessage();
        }
        if (debugMessage != null) {
            Log.d(TAG, debugMessage);
        }
    }

    /**
     * Handles each purchase by state. PURCHASED with a valid signature is granted, then
     * acknowledged if not yet acknowledged. PURCHASED with a bad signature is only logged, neither
     * granted nor acknowledged. Any other state goes to grantPurchase, which posts nothing for
     * PENDING or UNSPECIFIED_STATE and logs unknown states.
     */
    private void processPurchases(List<Purchase> purchases)
    {
        Log.d(TAG, "------> processPurchaseList");
        if (purchases != null)
        {
            for (Purchase purchase : purchases)
            {
                Log.d(TAG, "------> processPurchaseList found purchase");
                int purchaseState = purchase.getPurchaseState();
                if (purchaseState == Purchase.PurchaseState.PURCHASED)
                {
                    if (verifyPurchase(purchase))
                    {
                        // Granted before the asynchronous acknowledgement and regardless of its
                        // result. queryPurchases runs after every successful setup and returns
                        // already-acknowledged purchases, which are granted again. Listeners must
                        // therefore tolerate repeated success events for the same SKU.
                        grantPurchase(purchase);
                        if (!purchase.isAcknowledged())
                        {
                            Log.d(TAG, "------> processPurchaseList acknowledge purchase");
                            // acknowledge the transaction
                            AcknowledgePurchaseParams params =
                                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            // The lambda captures the purchase so onAcknowledged can log its SKUs.
                            billingClient.acknowledgePurchase(params, billingResult -> onAcknowledged(purchase, billingResult));
                        }
                    } else
                    {
                        Log.e(TAG, "Invalid signature on purchase. Check to make sure your " +
                                "public key is correct.");
                    }
                }
                else
                {
                    Log.d(TAG, "------> processPurchaseList in not purchased...");
                    grantPurchase(purchase);
                }
            }
        } else
        {
            Log.d(TAG, "----> empty purchase list.");
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult)
    {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);

        // On success the backoff restarts at 1000 ms and owned purchases are fetched so they are
        // granted again; any other code retries through scheduleReconnect.
        if (responseCode == BillingClient.BillingResponseCode.OK)
        {
            retryDelayMs = 1000;
            billingReady = true;
            queryPurchases();
        }
        else
        {
            scheduleReconnect();
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        // Cleared so subscribe rejects purchases until a later setup succeeds.
        billingReady = false;
        scheduleReconnect();
    }

    /**
     * Posts the attempt with the current delay, then doubles the delay for the next one. The
     * attempts wait 1000, 2000, 4000 ms and so on, reaching 512000 ms on the tenth attempt; after
     * that min caps the delay at 900000 ms (15 minutes). The long literal keeps the multiplication
     * and min in long arithmetic.
     */
    private void scheduleReconnect()
    {
        mainHandler.postDelayed(() -> connectBilling(), retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, 15 * 60 * 1000L); // max 15 min
    }

    /**
     * Posts one PURCHASE_SINGLE_ISSUE_SUCCESS event per SKU of a PURCHASED purchase, each through
     * the main handler; the event is final so the anonymous Runnable can capture it.
     */
    private void grantPurchase(Purchase purchase)
    {
        for (String sku : purchase.getSkus())
        {
            switch (purchase.getPurchaseState())
            {
                case Purchase.PurchaseState.PURCHASED:
                    Log.d(TAG, "-----> flag sku " + sku + " as purchased");
                    final StoreTransactionEvent event = new StoreTransactionEvent();
                    event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_SUCCESS);
                    event.setProductId(sku);
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            EventBus.getDefault().post(event);
                        }
                    });
                    break;
                // Pending and unspecified purchases grant nothing; the SKU is granted only once
                // the purchase arrives again in PURCHASED state through onPurchasesUpdated or
                // queryPurchases.
                case Purchase.PurchaseState.PENDING:
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    break;
                default:
                    Log.e(TAG, "-----> purchase in unknown state: " + purchase.getPurchaseState());
            }
        }
    }


    /**
     * True only when subscriptions are supported, the book is unpaid, not installed (state NONE),
     * priced above 0 and has at least one subscription. For example, an unpaid, uninstalled book
     * priced 4.99 with one subscription gives true; the same book with paid set gives false.
     */
    @Override
    public boolean isPurchased(Book book)
    {
        boolean subscription = book.getSubscriptions().size() > 0;
        if (supportsSubscriptions() && !book.isPaid() && book.getInstallationState() == Book.InstallationState.NONE.getValue() && book.getPrice() > 0) {
            return subscription;
        } else {
            return false;
        }
    }

    /**
     * Writes a UTF-8 standalone document with a subscriptions root. The root holds a login element
     * with username, password and app, the app being the package name. It also holds a catalogs
     * element with one catalog whose id attribute is the requested id and whose version is 1.0.
     * End tags must close in reverse order of the start tags.
     */
    private String
            buildSubscriptionXml(User user, String id, Activity activity)
            throws IOException
    {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", Boolean.TRUE);

        // subscriptions
        serializer.startTag("", "subscriptions");

        // login
        serializer.startTag("", "login");

        // username
        serializer.startTag("", "username");
        serializer.text(user.getUserName());
        serializer.endTag("", "username");

        // password
        serializer.startTag("", "password");
        serializer.text(user.getPassword());
        serializer.endTag("", "password");

        // app
        serializer.startTag("", "app");
        serializer.text(activity.getApplication().getPackageName());
        serializer.endTag("", "app");

        // login
        serializer.endTag("", "login");

        // catalogs
        serializer.startTag("", "catalogs");

        // catalog
        serializer.startTag("", "catalog");
        // validateSubscription compares the server's reply against this same id.
        serializer.attribute("", "id", id);
        serializer.attribute("", "version", "1.0");
        serializer.endTag("", "catalog");

        // catalogs
        serializer.endTag("", "catalogs");

        // subscriptions
        serializer.endTag("", "subscriptions");

        serializer.endDocument();

        return writer.toString();
    }

    /**
     * Starts a one-time purchase for a product whose details loadProductDetails has cached.
     * Without a ready billing connection or cached details it only logs and returns, posting no
     * event.
     */
    @Override
    public void subscribe(final String productId,
                          final Activity activity)
    {
        if (!billingReady)
        {
            Log.d("SELTATEC", "in-app billing setup not complete - skipping transaction");
            return;
        }

        if (!skuDetails.containsKey(productId))
        {
            Log.e("SELTATEC", "-----> sku details not found - skipping transaction");
            return;
        }
        Log.d("SELTATEC", "------> trying to purchase: " + productId);
        final StoreTransactionEvent event = new StoreTransactionEvent();
        event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SINGLE_ISSUE_INITIATED);
        event.setProductId(productId);
        // Posted synchronously on the caller's thread before the flow launches, unlike the success
        // events, which go through the main handler.
        EventBus.getDefault().post(event);
        final SkuDetails details = skuDetails.get(productId);
        final BillingFlowParams purchaseParams =
                    BillingFlowParams.newBuilder().setSkuDetails(details).build();
        // processing will be continued in onPurchasesUpdated() callback
        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    @Override
    public void restorePurchases()
    {

    }

    /**
     * Must run before any other billing call. The connection result arrives in
     * onBillingSetupFinished. enablePendingPurchases allows purchases in PENDING state, which
     * grantPurchase leaves ungranted.
     */
    @Override
    public void init(Activity activity, String publicKey)
    {
        this.publicKey = publicKey;
        billingClient =
                BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this)
                        .build();
        billingClient.startConnection(this);
    }

    /**
     * Queries the given SKUs as in-app products, and SkuDetailsCallback fills skuDetails with the
     * results. If building or sending the query throws, for example before init has created
     * billingClient, the listener receives null on the main thread instead of the map. Listeners
     * must therefore accept both null and the map.
     */
    @Override
    public void loadProductDetails(List<String> sku, ProductType type, ProductDataUpdateListener productDataUpdateListener)
    {
        Log.d(TAG, "-----> in fetchProductDataUpdate");
        try
        {
            SkuDetailsParams.Builder params =
                    SkuDetailsParams.newBuilder();
            params.setSkusList(sku)
                    .setType("inapp");
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsCallback(this, sku, productDataUpdateListener));
        }
        catch (Exception ex)
        {
            Log.e("SELTATEC", "----> could not retrieve sku details for ids "+sku, ex);
            if (productDataUpdateListener != null)
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        productDataUpdateListener.onProductDataUpdated(null);
                    }
                });
            }
        }
    }

    /**
     * Sends the subscription XML as form field data to the UrlSubscriptions address using the
     * config's credentials, and handles the reply asynchronously. A transport failure or an
     * unsuccessful reply posts an error event. A validation for this id with access marks the book
     * paid and posts a success event. Each of these outcomes runs onComplete.
     */
    @Override
    public void validateSubscription(final User user, final String id, final Activity activity, final Runnable onComplete)
    {

	    final String url = config.optString("UrlSubscriptions", null);
        try
        {
            String xml = buildSubscriptionXml(user, id, activity);
            // The same url is given to createRetrofit and again through @Url as the request
            // target.
            RetrofitBuilder.createRetrofit(url,
                    config.getString("Username"),
                    config.getString("Password"))
                    .create(DefaultStoreProviderService.class)
                    .validateSubscriptions(url, xml)
                    .enqueue(new Callback<DefaultValidateSubscriptionsResponse>()
            {
                @Override
                public void onFailure(Call<DefaultValidateSubscriptionsResponse> call, Throwable t)
                {
                    Log.d("SELTATEC", "error during subscription validation: "+t.getMessage());
                    t.printStackTrace();
                    final StoreTransactionEvent event = new StoreTransactionEvent();
                    event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                    event.setProductId(id);
                    event.setMessage("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter noch einmal.\n" +
                            "Fehlermeldung: "+t.getMessage());
                    // The event is queued on the main handler while onComplete below is called
                    // directly, so onComplete can run before listeners receive the event.
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            EventBus.getDefault().post(event);
                        }
                    });
                    if (onComplete != null)
                    {
                        onComplete.run();
                    }
                }

                @Override
                public void onResponse(Call<DefaultValidateSubscriptionsResponse> call, Response<DefaultValidateSubscriptionsResponse> response)
                {
                    // Requires both an HTTP success status and the body's own success flag.
                    if (response.isSuccessful() && response.body().success)
                    {
                        Log.d("SELTATEC", "subscription request success, catalogs: "+response.body().validationList.validations.size());
                        // Entries are handled in order. Each entry whose id differs or whose
                        // access is false posts a denial event and runs onComplete. The first
                        // matching entry with access posts success and returns. With entries (x9,
                        // denied) then (a1, granted) and id a1, a denial and then a success are
                        // posted, and onComplete runs twice.
                        for (DefaultValidateSubscriptionsResponse.DefaultSubscriptionValidationList.DefaultSubscriptionValidation validation : response.body().validationList.validations)
                        {
                            // The validation id is lowercased before comparison but id is not, so
                            // validation "AB12" matches requested id "ab12" but never "AB12".
                            if (!validation.id.toLowerCase().equals(id) || !validation.access)
                            {
                                Log.d("SELTATEC", "subscription access denied");
                                // access to requested catalog id denied
                                final StoreTransactionEvent event = new StoreTransactionEvent();
                                event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                                event.setProductId(id);
                                event.setMessage("Sie k\u00f6nnen derzeit leider noch nicht auf diesen Titel zugreifen.\n"
                                        + "Bitte erwerben Sie den Titel im Einzelkauf oder im Rahmen "
                                        + "eines Abonnements.");
                                EventBus.getDefault().post(event);
                                if (onComplete != null) {
                                    onComplete.run();
                                }
                            } else
                            {
                                // access to requested catalog id granted
                                // set book to paid = true
                                final Realm realm = Realm.getDefaultInstance();
                                final Book book = realm.where(Book.class).equalTo("id", id).findFirst();
                                if (book != null)
                                {
                                    realm.executeTransaction(new Realm.Transaction() {
                                        @Override
                                        public void execute(Realm realm)
                                        {
                                            book.setPaid(true);
                                            // mark book for download if not downloaded
                                            if (book.getInstallationState() == Book.InstallationState.NONE.getValue())
                                            {
                                                book.setInstallationState(Book.InstallationState.DOWNLOADPENDING.getValue());
                                            }
                                        }
                                    });
                                }
                                // Closed whether or not the book was found.
                                realm.close();

                                final StoreTransactionEvent event = new StoreTransactionEvent();
                                event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_SUCCESS);
                                event.setProductId(id);
                                // Success is posted even when no local book has this id.
                                EventBus.getDefault().post(event);
                                if (onComplete != null) {
                                    onComplete.run();
                                }

                                // end
                                return;
                            }
                        }
                    } else
                    {
                        // Unsuccessful replies post a generic error event directly rather than
                        // through the main handler.
                        Log.d("SELTATEC", "error during subscription validation");
                        final StoreTransactionEvent event = new StoreTransactionEvent();
                        event.setType(StoreTransactionEvent.StoreEventType.PURCHASE_SUBSCRIPTION_ERROR);
                        event.setProductId(id);
                        event.setMessage("Es ist ein Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter noch einmal.\n");
                        EventBus.getDefault().post(event);
                        if (onComplete != null) {
                            onComplete.run();
                        }
                    }
                }
            });
        } catch (final Exception e)
        {
            Log.d("SELTATEC", "error validating subscription access: "+ Log.getStackTraceString(e));
        }
   }

    /**
     * Fetches owned in-app purchases and sends the result through onPurchasesQueried to
     * processPurchases. Called after each successful setup; needs billingClient from init.
     */
    public void queryPurchases()
    {
        Log.d(TAG, "-----> queryPurchasesAsync");
        billingClient.queryPurchasesAsync("inapp", (billingResult, purchases) -> onPurchasesQueried(billingResult, purchases));
    }

}
