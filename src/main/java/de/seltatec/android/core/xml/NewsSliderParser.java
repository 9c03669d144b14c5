/*
 * Downloads the news slider feed and synchronizes it into the default Realm in one transaction.
 * Expired items are deleted first. Each feed item is then mapped to a NewsSliderItem and stored,
 * with its id recorded, if its validity has not ended. Finally, stored items whose ids were not in
 * this feed are removed and the transaction is committed.
 */
package de.seltatec.android.core.xml;

import android.util.Log;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.xml.NewsSliderParserResponse.FeedItem;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.domain.news.NewsSliderItem.SliderItemType;

import io.realm.Realm;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NewsSliderParser {

	/**
	 * A separate format per instance; the pattern expects seconds and a numeric time-zone offset.
	 */
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	
	public void parseNewsSlider(String url) {

		// No credentials are used; the full URL is also passed per call through @Url.
		Retrofit retrofit = RetrofitBuilder.createRetrofit(url, null, null);
		NewsSliderParserService service = retrofit.create(NewsSliderParserService.class);
        
        Call<NewsSliderParserResponse> call = service.fetchNewsSlider(url);
		
		try {
			
			Response<NewsSliderParserResponse> response = call.execute();

			// Returns before the Realm is opened.
			if(!response.isSuccessful()) {
				Log.d("SELTATEC", "error during news slider parsing");
				return;
			}
			
			Realm realm = Realm.getDefaultInstance();
			// An exception below cancels the open transaction, and the instance is closed in any case.
			try {
			
			final Set<String> ids = new HashSet<String>();
			
			realm.beginTransaction();
			
			// alle abgelaufenen loeschen
			realm.where(NewsSliderItem.class).lessThan("validTo", new Date()).findAll().deleteAllFromRealm();
			
			for(FeedItem item : response.body().getFeed().getItems()) {
				
				NewsSliderItem newsItem = new NewsSliderItem();
				newsItem.setId(item.getId());
				newsItem.setPosition(item.getPosition());


				// The type is compared case-insensitively, and unknown types fall back to TEXT.
				SliderItemType sliderItemType = SliderItemType.TEXT;

				if(item.getType().toUpperCase().equals("EDITION")) {
					sliderItemType = SliderItemType.EDITION;
				}
				else if(item.getType().toUpperCase().equals("CURRENTEDITION")) {
					sliderItemType = SliderItemType.CURRENTEDITION;
				}
				else if(item.getType().toUpperCase().equals("NEWSLETTER")) {
					sliderItemType = SliderItemType.NEWSLETTER;
				}

				newsItem.setSliderItemType(sliderItemType.getValue());
				
				String title = item.getTitle() == null ? "" : item.getTitle();
				// Line-break tags become newline characters, and a missing title is stored as
				// empty text.
				title = title.replaceAll("<br>", "\n");
				
				newsItem.setTitle(title);
				newsItem.setCategory(item.getCategory());
				newsItem.setColor(item.getColor());
				newsItem.setImageUrl(item.getImageUrl());
				newsItem.setImageBackgroundUrl(item.getImageBackgroundUrl());
				newsItem.setButtonTitle(item.getButtonTitle());
				newsItem.setObjectId(item.getObjectId());
				
				// Parse failures are ignored here.
				try {
					newsItem.setValidFrom(dateFormat.parse(item.getValidFrom()));
					newsItem.setValidTo(dateFormat.parse(item.getValidTo()));
				}
				catch(Exception e) {
					
				}
				
				
				// Only items valid until now or later are stored. Since expired items were deleted
				// above, an item that has already ended is neither kept nor added again.
				if(newsItem.getValidTo().compareTo(new Date()) >= 0) {					
					realm.insertOrUpdate(newsItem);
					ids.add(newsItem.getId());
				}
			}
			
			// remove items that are no longer in the feed
			if(ids.size() > 0) {
				realm.where(NewsSliderItem.class).not().in("id", ids.toArray(new String[ids.size()])).findAll().deleteAllFromRealm();
			}
			
			realm.commitTransaction();
			
			} finally {
				if(realm.isInTransaction()) {
					realm.cancelTransaction();
				}
				realm.close();
			}
			
		} catch (IOException e) {
			Log.d("SELTATEC", "general error during channelindex parsing");
			e.printStackTrace();
		}
	}
	
}
