package de.seltatec.android.news.datasource.rss;

import q8.b_2;

import u8.f_2;
import u8.y_2;

/**
 * Retrofit feed service. The caller passes the channel's full URL on each call.
 */
public interface RssService {
	
	@f_2
	b_2<RssResponse> fetchFeed(@y_2() String url);

}
