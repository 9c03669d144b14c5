package de.seltatec.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.core.xml.NewsSliderParser;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.domain.news.NewsSliderItem;
import de.seltatec.android.news.datasource.rss.NewsDataSourceRss;

import io.realm.Realm;
import io.realm.Sort;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the RSS and slider parsers, on the content server's feeds. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

    @Rule
    public final TestContentServer server = new TestContentServer();

    private final Realm realm = Realm.getDefaultInstance();

    private static Date date(String iso) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(iso);
    }

    private NewsArticle article(String id) {
        return realm.where(NewsArticle.class).equalTo("id", id).findFirst();
    }

    @Test
    public void feedItemsKeepTheirDatesFirstJpegAndMp4AndEventLocations() throws Exception {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        new NewsDataSourceRss(app.getAppComponent(0).getSettings(), app.libraryProvider, app.configuration).refresh(false);

        // RFC 822 and ISO dates (also with "Z"); the first JPEG is the image, a PNG before it doesn't count
        assertEquals(date("2025-03-10T09:00:00+0100"), article("news_n106").getPublicationDate());
        assertEquals(date("2025-02-20T08:30:00+0000"), article("news_n105").getPublicationDate());
        assertTrue(article("news_n106").getImageUrlBig().endsWith("/news/images/garten.jpg"));
        assertNull(article("news_n106").getVideoUrl());
        assertTrue(article("news_n104").getVideoUrl().endsWith("/news/video/clip.mp4"));
        // a YouTube item's link is its video, over an MP4 enclosure too; without validity dates it stays valid
        assertEquals("https://www.youtube.com/watch?v=Fng3rSp1e1e", article("videos_v3").getVideoUrl());
        assertTrue(article("videos_v3").getValidTo().after(date("2199-12-31T00:00:00+0000")));
        assertEquals("79098", article("events_e3").getLocationZip());
        assertEquals(47.9961, article("events_e3").getLocationLatitude(), 1e-9);

        // an expired item is stored but not listed in its channel
        assertEquals(date("2024-12-24T23:59:59+0100"), article("news_n090").getValidTo());
        assertEquals(7, realm.where(NewsChannel.class).equalTo("id", "news").findFirst().getNewsArticles().size());
    }

    @Test
    public void sliderKeepsTheFeedsCurrentItemsAndDropsExpiredAndVanishedOnes() throws Exception {
        realm.executeTransaction(r -> {
            NewsSliderItem vanished = new NewsSliderItem();
            vanished.setId("slide-old");
            r.insertOrUpdate(vanished);
        });
        new NewsSliderParser().parseNewsSlider(server.url("/news/slider.xml"));

        List<String> ids = new ArrayList<>();
        for (NewsSliderItem item : realm.where(NewsSliderItem.class).sort("position", Sort.ASCENDING).findAll())
            ids.add(item.getId());
        // the item that ended in 2024 and the one no longer in the feed are gone; the one from 2099 waits
        assertEquals(List.of("slide-heft", "slide-newsletter", "slide-web", "slide-archiv", "slide-sommer"), ids);
        NewsSliderItem edition = realm.where(NewsSliderItem.class).equalTo("id", "slide-heft").findFirst();
        assertEquals(NewsSliderItem.SliderItemType.CURRENTEDITION.getValue(), edition.getSliderItemType());
        assertEquals(date("2099-12-31T23:59:59+0100"), edition.getValidTo());
    }
}
