package de.seltatec.android.store;

import de.seltatec.android.store.reponse.ValidateSubscriptionsResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface
        HerderStoreProviderService {

    /**
     * Takes the full target URL per call, with the XML sent as "data"; the answer holds one
     * validation.
     */
    @FormUrlEncoded
    @POST
    Call<ValidateSubscriptionsResponse> validateSubscriptions(@Url String url, @Field("data") String data);
}
