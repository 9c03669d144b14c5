/*
 * Downloads one channel's RSS feed and replaces that channel's stored articles in Realm. parseFeed
 * looks up the channel by id and fetches its URL synchronously with Retrofit. On a successful
 * response it deletes the channel's articles and creates one NewsArticle per feed item inside a
 * single transaction, filling text, dates, link, media and, for events, location fields. Any
 * exception cancels the open transaction, so the delete and the inserts are kept or dropped
 * together.
 */
package de.seltatec.android.news.datasource.rss;

import android.util.Log;

import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;

import io.realm.Realm;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import retrofit2.Call;
import retrofit2.Response;

public class NewsParserRss {
	/**
	 * SimpleDateFormat keeps parse state, so one parser instance must not run parseFeed on several
	 * threads at once. The Z pattern expects offsets like +0000, which is why a trailing Z is
	 * replaced before parsing.
	 */
	private final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	/**
	 * Locale.ENGLISH lets English day and month names parse whatever the device locale is.
	 */
	private final SimpleDateFormat rfcDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);

	public void parseFeed(String channelId) {

		// Closed in the finally below, which first cancels a transaction an exception left open.
		Realm realm = Realm.getDefaultInstance();
		try {
			// get channel to parse
			NewsChannel newsChannel = 	realm.where(NewsChannel.class)
					.equalTo("id", channelId)
					.findFirst();
			// fetch Data 
			Call<RssResponse> call = RetrofitBuilder.createRetrofit(newsChannel.getUrl(), null, null).create(
					RssService.class).fetchFeed(newsChannel.getUrl());
			Response<RssResponse> response;
			// The request runs on the calling thread and blocks until the response arrives.
			response = call.execute();
			if (!response.isSuccessful()) {
				Log.d("SELTATEC", "error during feed parsing" );				
			} else {

				// delete all existing articles
				realm.beginTransaction();
				// Deleting first, in the same transaction, frees the article ids so the items
				// below can reuse them.
				realm.where(NewsArticle.class).equalTo("newsChannel.id", channelId).findAll().deleteAllFromRealm();
				
				for	(RssResponse.FeedItem feedItem : response.body().getChannel().getItems())  {	

					String articleId = feedItem.getId(); 
					// The primary key joins channel and item id, so item 42 in channel news
					// becomes news_42; two items with the same id in one feed make createObject
					// throw, and the whole transaction is cancelled.
					NewsArticle newsArticle = realm.createObject(NewsArticle.class, channelId + "_" + articleId);

					newsArticle.setTitle(StringUtils.normalizeSpace(feedItem.getTitle()));
					// Short text falls back to content, and long text below falls back to
					// description, so an item with only content gets it as both texts.
					String shortText = StringUtils.isNotEmpty(feedItem.getDescription()) ? feedItem.getDescription() : "";
					if ( StringUtils.isEmpty(shortText)  &&  StringUtils.isNotEmpty(feedItem.getContent())) {
						shortText = feedItem.getContent();
					}
					newsArticle.setShorttext(shortText);

					String longText = StringUtils.isNotEmpty(feedItem.getContent()) ? feedItem.getContent() : "";
					if ( StringUtils.isEmpty(longText)  &&  StringUtils.isNotEmpty(feedItem.getDescription())) {
						longText = feedItem.getDescription();
					}
					newsArticle.setLongtext(longText);

					// date - now parse
					Date date = null;
					// A missing pubDate becomes an empty string, which neither format parses.
					String dateStr = StringUtils.defaultString(feedItem.getPubDate()).replaceAll("Z$", "+0000");
					// The ISO form is tried first, then the RFC 822 style used by RSS pubDate. If
					// both fail, or the item has none, the date stays null and the article is still stored.
					try {
						date = isoDateFormat.parse(dateStr);
					}  catch (ParseException e1) {		
						try {
							date = rfcDateFormat.parse(dateStr);
						}  catch (ParseException e2) {		
							Log.e("SELTATEC","could not parse date: " + feedItem.getPubDate());
							e2.printStackTrace();
						}
					}
					newsArticle.setPublicationDate(date);  

					// Validity dates use only the ISO form. Any exception here is ignored: a null
					// validTo stops both setters, while an unparseable validTo leaves only
					// validFrom set.
					try {
						String dateFromStr = feedItem.getValidFrom().replaceAll("Z$", "+0000");
						String dateToStr = feedItem.getValidTo().replaceAll("Z$", "+0000");
						newsArticle.setValidFrom(isoDateFormat.parse(dateFromStr)); 
						newsArticle.setValidTo(isoDateFormat.parse(dateToStr));
					} catch (Exception e) {
					}

					newsArticle.setExternalUrl(feedItem.getLink());

					newsArticle.setNewsChannel(newsChannel);

					// parse media
					if (feedItem.getEnclosures() != null) {			
						// Only the first image/jpeg and the first video/mp4 enclosure count; the
						// image URL serves as both small and big image, and the loop stops once
						// both are found.
						boolean imageFound = false;
						boolean videoFound = false;
						for	(RssResponse.FeedItem.Enclosure enclosure : feedItem.getEnclosures())  {
							if (enclosure.getType() != null && enclosure.getUrl() != null) {
								if (enclosure.getType().equals("image/jpeg") && !imageFound) {
									newsArticle.setImageUrlSmall(enclosure.getUrl());
									newsArticle.setImageUrlBig(enclosure.getUrl());
									imageFound = true;
								}
								if (enclosure.getType().equals("video/mp4") && !videoFound) {
									newsArticle.setVideoUrl(enclosure.getUrl());
									videoFound =true; 
								}
							}

							if (imageFound && videoFound) {
								break;
							}
						}
					} 
					
					// For YouTube channels the item link becomes the video URL, replacing any
					// video taken from an enclosure.
					if (newsChannel.getChannelType() == NewsChannel.ChannelType.YOUTUBE.getValue()) {
						newsArticle.setVideoUrl(newsArticle.getExternalUrl());
					}

					if (newsChannel.getChannelType() == NewsChannel.ChannelType.EVENTS.getValue()) {
						newsArticle.setLocationName(feedItem.getLocationName());
						newsArticle.setLocationStreet(feedItem.getLocationStreet());
						newsArticle.setLocationZip(feedItem.getLocationZip());
						newsArticle.setLocationCity(feedItem.getLocationCity());
						newsArticle.setLocationLatitude(feedItem.getLocationLatitude());
						newsArticle.setLocationLongitude(feedItem.getLocationLongitude());
					}

					
					// we only keep valid articles
					if (newsArticle.getValidTo().compareTo(new Date()) >= 0) {
						newsChannel.getNewsArticles().add(newsArticle);
					}


				}	

				// Committed only after every item is processed; the delete and all the inserts
				// land together.
				realm.commitTransaction();

			}

		} catch (Exception e) {
			Log.d("SELTATEC", "general error during feed parsing" );
			e.printStackTrace();
		} finally {
			// A transaction is open here only if an exception came after beginTransaction; the
			// unsuccessful-response path never starts one.
			if (realm.isInTransaction()) {
				realm.cancelTransaction();
			}
			realm.close(); 
		}					
	}
}
