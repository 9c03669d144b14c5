/*
 * Base class for news sources. Subclasses supply their channels and a refresh, and share a
 * time-based check that decides whether a refresh is due.
 */
package de.seltatec.android.news.datasource;

import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.domain.news.NewsChannel;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public abstract class NewsDataSource {

	protected ApplicationConfiguration configuration;

	public NewsDataSource(JSONObject config, ApplicationConfiguration configuration) {
		this.configuration = configuration;
	}
	public abstract ArrayList<NewsChannel> getChannels();



	protected int refreshIntervalMinutes = 30;
	protected Date lastRefreshed;
	/**
	 * Returns true when forced, when lastRefreshed is null, or when at least
	 * refreshIntervalMinutes have passed. With the default of 30, that is 1,800,000 ms, so 29
	 * minutes after the last refresh it returns false and at 30 minutes it returns true.
	 * Subclasses must set lastRefreshed themselves after a refresh.
	 */
	protected boolean isRefreshNeeded(boolean refreshParam) {
		if (refreshParam)  {
			return true;
		}
		if ( lastRefreshed == null ||  
				(new Date().getTime() - lastRefreshed.getTime() >= 60 * 1000 * refreshIntervalMinutes ) ) {
			return true;			
		}
		return false;
	}

	
	public abstract void refresh(boolean refreshParam);

}
