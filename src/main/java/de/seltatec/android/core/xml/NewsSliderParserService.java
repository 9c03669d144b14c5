/*
 * Declares a Retrofit GET that fetches the news slider feed from a full URL given per call.
 */
package de.seltatec.android.core.xml;

import retrofit2.Call;
import retrofit2.http.Url;

import retrofit2.http.GET;

public interface NewsSliderParserService {

	@GET
	public Call<NewsSliderParserResponse> fetchNewsSlider(@Url String url);
}
