/*
 * Declares a Retrofit GET whose full URL is given per call and whose body becomes the channel
 * index response.
 */
package de.seltatec.android.core.xml;

import retrofit2.Call;
import retrofit2.http.Url;

import retrofit2.http.GET;

public interface ChannelIndexParserService {

    @GET
    public Call<ChannelIndexParserResponse> fetchChannelIndex(@Url String url);
}
