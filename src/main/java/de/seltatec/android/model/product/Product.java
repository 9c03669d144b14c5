/*
 * Holds a product's SKU and name behind getters and declares the three stock states a product can
 * be in.
 */
package de.seltatec.android.model.product;

public class Product implements Cloneable {
    private String sku;
    private String name;

    public enum ProductStockState {
        ProductStockStateUnknown,
        ProductStockStateAvailable,
        ProductStockStateNotAvailable
    }

    public String getSku() {
        return sku;
    }

    public String getName() {
        return name;
    }
}
