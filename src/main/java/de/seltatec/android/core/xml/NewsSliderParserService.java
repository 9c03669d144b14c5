package de.seltatec.android.core.xml;

import retrofit2.Call;
import retrofit2.http.Url;

import u8.f_2;

public interface NewsSliderParserService {

	@f_2
	public Call<NewsSliderParserResponse> fetchNewsSlider(@Url String url);
}
