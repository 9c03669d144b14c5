/*
 * Retrofit interface that sends a GET to a caller-given URL and returns a String.
 */
package de.seltatec.android.common.retrofit;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface ScalarService {
    @GET
    Call<String> fetchText(@Url String url);
}
