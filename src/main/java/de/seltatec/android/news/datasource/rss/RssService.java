/*
 * A Retrofit interface whose single call fetches an RSS feed from a full URL supplied with each
 * request.
 */
package de.seltatec.android.news.datasource.rss;

import retrofit2.Call;

import retrofit2.http.GET;
import retrofit2.http.Url;

public interface RssService {
	
	@GET
	Call<RssResponse> fetchFeed(@Url String url);

}
