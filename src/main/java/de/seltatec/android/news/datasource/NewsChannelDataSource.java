package de.seltatec.android.news.datasource;

import de.seltatec.android.core.configuration.ApplicationConfiguration;

/**
 * Loads the content of one channel. Feed sources are set up once with init and fetched with
 * refresh; sources that load on request use load and clear. Each source overrides the pair it
 * uses, the other pair does nothing.
 */
public interface NewsChannelDataSource {

	default void init(String channelId, String filter, ApplicationConfiguration configuration) {
	}

	/**
	 * Fetches the channel now. A failure is thrown to the caller.
	 */
	default void refresh() throws Exception {
	}

	default NewsChannelDataSource load(String urlString, String channelId, ApplicationConfiguration configuration) {
		return this;
	}

	default void clear() {
	}
}
