package de.seltatec.android.news.datasource.rss;

import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.news.datasource.NewsChannelDataSource;

/**
 * Feeds one stored NewsChannel from its RSS URL.
 */
public class NewsChannelDataSourceRss implements NewsChannelDataSource {

	private String channelId;

	@Override
	public void init(String channelId, String filter, ApplicationConfiguration configuration) {
		this.channelId = channelId;
	}

	/**
	 * Replaces the channel's stored articles with the feed's current items.
	 */
	@Override
	public void refresh() {
		new NewsParserRss().parseFeed(channelId);
	}
}
