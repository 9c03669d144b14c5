/*
 * Gson mapping for the product search response: a list of products, each with text fields, an
 * image URL and hotspots naming an edition and a page. searchProducts turns each entry into a
 * Product and its hotspots into related books.
 */
package de.seltatec.android.basket;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ProductSearchOnlineResult {

    /**
     * Starts as an empty list, so a response without this key is iterated without a null check.
     */
    @SerializedName("products")
    @Expose
    public List<ProductSearchOnlineResultEntry> products = new ArrayList<>();

    public static class ProductSearchOnlineResultEntry {
        @SerializedName("articlenumber")
        @Expose
        public String articleNumber;

        @SerializedName("title")
        @Expose
        public String title;

        @SerializedName("shortText")
        @Expose
        public String shortText;

        @SerializedName("longText")
        @Expose
        public String longText;

        @SerializedName("image")
        @Expose
        public String image;

        /**
         * Also starts empty. The caller merges consecutive hotspots of the same edition into a
         * single book.
         */
        @SerializedName("hotspots")
        @Expose
        public List<ProductSearchOnlineResultHotspot> hotspots = new ArrayList<>();
    }

    public static class ProductSearchOnlineResultHotspot {
        @SerializedName("editionCustomId")
        @Expose
        public String editionCustomId;

        @SerializedName("editionTitle")
        @Expose
        public String editionTitle;

        @SerializedName("editionImage")
        @Expose
        public String editionImage;

        /**
         * A primitive field, so an absent value reads as 0.
         */
        @SerializedName("pageIndex")
        @Expose
        public int pageIndex;
    }
}
