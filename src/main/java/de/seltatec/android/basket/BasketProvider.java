/*
 * Defines the shared contract for basket backends: product search by article number, product and
 * status popups, handling of scanned codes, and whether an internal basket exists. configure must
 * run before anything reads basketType or config, because both stay null until then, and
 * subclasses read config for their URLs and flags. The shared productSearchListener field lets
 * asynchronous callbacks and popup buttons report to whichever listener was registered last.
 */
package de.seltatec.android.basket;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import de.seltatec.android.domain.basket.Product;

import java.util.List;

import org.json.JSONObject;

public abstract class BasketProvider {

    /**
     * Sets the wording of the add button in detail popups; only configure assigns it.
     */
    public enum BasketType {
        BASKET,
        NOTEPAD,
    }

    public enum ProductStatusType {
        DONE,
        ERROR,
    }

    public interface ProductSearchListener {
        void onProductsFound(List<Product> products);
        void onSearchFailed();
        void onShowCatalog(Product product);
        void onOrderProduct(Product product);
        void onPopupShown();
    }

    protected BasketType basketType;
    protected JSONObject config;
    protected ProductSearchListener productSearchListener;

    public abstract void addToBasket(Product product);

    public abstract void searchProducts(String articleNumber, Context context, ProductSearchListener listener);
    public abstract void showProductDetail(Activity activity, View view, Product product, boolean fullView, boolean showCatalogBtn);
    public abstract void openProductUrl(Activity activity, Product product);
    public abstract void handleScannedCode(Activity activity, String code, ProductSearchListener listener);
    public abstract void showProductStatus(Activity activity, View view, String title, String message, String imageUrl, ProductStatusType statusType);
    public abstract boolean supportsInternalBasket();

    public void configure(JSONObject config) {
        this.config = config;

        // Only the exact, case-sensitive value "notepad" selects NOTEPAD. A missing key, "Notepad"
        // or any other string falls back to BASKET.
        String basketTypeStr = config.optString("BasketType", "basket");
        if (basketTypeStr.equals("notepad")) {
            basketType = BasketType.NOTEPAD;
        } else {
            basketType = BasketType.BASKET;
        }
    }

    public BasketType getBasketType() {
        return basketType;
    }
}
