/*
 * Retrofit endpoint that looks up products by barcode for one app, with both values filling URL
 * path segments.
 */
package de.seltatec.android.basket;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface ProductSearchOnlineService {

    @GET("backend/app/{appId}/productsearch/barcode/{articlenumber}")
    Call<ProductSearchOnlineResult> searchByBarcode(@Path("appId") String appId, @Path("articlenumber") String articlenumber);

}
