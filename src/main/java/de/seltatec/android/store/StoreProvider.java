package de.seltatec.android.store;

import android.app.Activity;

import com.android.billingclient.api.SkuDetails;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.User;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of the store providers. The application creates the provider named in the configuration
 * and passes its parameters (with the content credentials) through setConfig; init must run with
 * an activity before any purchase call.
 */
public abstract class StoreProvider
{
    public enum ProductType {
        DEFAULT
    }

    /**
     * Receives the product details known to the store, by product id. The map may be null when
     * the store could not be asked.
     */
    public interface ProductDataUpdateListener {
        void onProductDataUpdated(Map<String, SkuDetails> productData);
    }

    protected JSONObject config;

    public void setConfig(JSONObject config)
    {
        this.config = config;
    }

    public abstract boolean isPurchased(Book book);

    /**
     * Starts the purchase of the product; the outcome arrives as StoreTransactionEvent.
     */
    public abstract void subscribe(String productId, Activity activity);

    public abstract void restorePurchases();

    public abstract void init(Activity activity, String publicKey);

    public abstract void loadProductDetails(List<String> productIds, ProductType type, ProductDataUpdateListener productDataUpdateListener);

    /**
     * Asks whether the user's subscriptions give access to the book with the given id; the
     * outcome arrives as StoreTransactionEvent, then onComplete runs.
     */
    public abstract void validateSubscription(User user, String id, Activity activity, Runnable onComplete);
}
