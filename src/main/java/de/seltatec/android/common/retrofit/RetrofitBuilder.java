/*
 * Builds a Retrofit instance that decodes responses with the Simple XML converter and answers HTTP
 * auth challenges with Basic credentials. The base URL keeps only the scheme and host part of the
 * given server address.
 */
package de.seltatec.android.common.retrofit;

import okhttp3.OkHttpClient;
import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.Credentials;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

public class RetrofitBuilder {

    public static Retrofit createRetrofit(String serverUrl, final String username, final String password) {
        // OkHttp calls the authenticator after a 401 challenge. Returning null when the failed
        // request already had an Authorization header stops an endless retry with the same
        // rejected credentials.
        OkHttpClient client = new OkHttpClient.Builder()
                .authenticator(new Authenticator() {
                    @Override
                    public Request authenticate(Route route, Response response) {
                        // the request already carried credentials: give up
                        if (response.request().header("Authorization") != null)
                            return null;

                        String credential = Credentials.basic(username, password);
                        return response.request().newBuilder().header("Authorization", credential).build();
                    }
                })
                .build();

        String serverUrlPrefix = "http://";
        if (!serverUrl.startsWith(serverUrlPrefix))
            serverUrlPrefix = "https://";

        String baseUrl = serverUrlPrefix
                + StringUtils.substringBefore(StringUtils.removeStart(serverUrl, serverUrlPrefix), "/")
                + "/";

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(SimpleXmlConverterFactory.create())
                .build();
    }
}
