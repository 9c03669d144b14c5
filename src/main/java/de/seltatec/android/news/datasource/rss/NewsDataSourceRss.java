/*
 * Builds RSS news channels from a JSON config and refreshes them. The constructor walks
 * NewsCategories and each category's Channels. It turns each entry into a NewsChannel kept in
 * memory, writes that channel to Realm, and pairs it with a NewsChannelDataSourceRss initialised
 * with the stored id and the entry's Filter. refresh then asks every channel source to refresh,
 * subject to the interval check inherited from NewsDataSource.
 */
package de.seltatec.android.news.datasource.rss;

import android.util.Log;

import de.seltatec.android.core.configuration.ApplicationConfiguration;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.library.LibraryProvider;
import de.seltatec.android.news.datasource.NewsChannelDataSource;
import de.seltatec.android.news.datasource.NewsDataSource;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsDataSourceRss extends NewsDataSource {

	private ArrayList<NewsChannel> channels = new ArrayList<>();
	private ArrayList<NewsChannelDataSource> channelDataSources = new ArrayList<>();


	/**
	 * Every key read below is required: getJSONArray, getString, getInt and getBoolean throw
	 * JSONException if a key is missing or has the wrong type. Channels handled before such a
	 * failure are already written to Realm.
	 */
	public NewsDataSourceRss(JSONObject config, LibraryProvider libraryProvider, ApplicationConfiguration configuration) throws JSONException {
		super(config,configuration);

		JSONArray newsCategories = config.getJSONArray("NewsCategories");
		for (int i=0; i<newsCategories.length(); i++) {
			JSONObject newsCategoryObject = (JSONObject)newsCategories.get(i);
			JSONArray channelObjects = newsCategoryObject.getJSONArray("Channels");

			for (int i2=0; i2<channelObjects.length(); i2++) {

				JSONObject channelObject = (JSONObject)channelObjects.get(i2);

				NewsChannel newsChannel = new NewsChannel();

				// set base attributes
				newsChannel.setId(channelObject.getString("Id"));
				newsChannel.setTitle(channelObject.getString("Title"));

				// Enum valueOf throws IllegalArgumentException unless Type and Sorting exactly
				// match a constant name; the channel stores the constant's getValue result, not
				// the name.
				newsChannel.setChannelType(NewsChannel.ChannelType.valueOf(channelObject.getString("Type")).getValue());
				newsChannel.setPosition(channelObject.getInt("Position")); 
				newsChannel.setSorting(NewsChannel.Sorting.valueOf(channelObject.getString("Sorting")).getValue()); 
				newsChannel.setNumberOfDashboardItems(channelObject.getInt("NumberOfDashboardItems")); 
				newsChannel.setRequiresGlobalSubscription(channelObject.getBoolean("RequiresGlobalSubscription")); 
				newsChannel.setUrl(channelObject.getString("Url")); 
				
				// The list holds the unmanaged object, not the Realm copy, so it can be read
				// without an open Realm.
				channels.add(newsChannel);
				
				// Each channel uses its own Realm instance and transaction; copyToRealmOrUpdate
				// replaces a stored channel with the same primary key, so loading the same config
				// twice updates channels instead of duplicating them.
				Realm realm = Realm.getDefaultInstance();
				realm.beginTransaction();
				NewsChannel realmNewschannel = realm.copyToRealmOrUpdate(newsChannel);	
				realm.commitTransaction();
				// The id is read while the instance is open; a managed object is unusable after close.
				String realmNewschannelId = realmNewschannel.getId();
				realm.close();
			
				// Sources are added in config order, matching the order of the channels list.
				NewsChannelDataSource newsChannelDataSource = new NewsChannelDataSourceRss();
				newsChannelDataSource.init(realmNewschannelId, channelObject.getString("Filter"),configuration) ;
				channelDataSources.add(newsChannelDataSource);

			}

		}
	}


	@Override
	public ArrayList<NewsChannel> getChannels() {
		return channels;
	}


	@Override
	public void refresh(boolean refreshParam) {
		if (!isRefreshNeeded(refreshParam)) {
		Log.i("SELTATEC","skipped news synchronisation because of refresh interval");
		return;
		}


		// lastRefreshed is set only after every channel source refreshes without throwing. An
		// exception stops the loop at that channel, leaves lastRefreshed unchanged, and lets the
		// next call run again regardless of the interval.
		try {

			for (NewsChannelDataSource channelDataSource : channelDataSources)  {
				channelDataSource.refresh();
			}
			lastRefreshed =  new Date();			
		} catch (Exception e) {
			Log.d("SELTATEC","error refreshing newschannels: " +e.getMessage());
			e.printStackTrace();
		}
	}



}
