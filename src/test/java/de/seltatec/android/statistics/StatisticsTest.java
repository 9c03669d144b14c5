/*
 * Checks which statistics provider the application sets up and which Firebase Analytics events the
 * app and the Firebase provider log. The tests take the count of recorded events before acting,
 * then logged turns each newer event into its name followed by a fixed set of parameters, so whole
 * sequences compare as lists of strings. One test reruns the provider set-up with statistics
 * switched off; one drives MainActivity through several screens and a scan; one calls the
 * provider's hotspot and page-view methods directly.
 */
package de.seltatec.android.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.statistics.firebase.FirebaseStatisticsProvider;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.basket.internal.ProductSearchFragment;
import de.seltatec.android.view.news.NewsDetailActivity;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest
{
    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();

    @Test
    public void withStatisticsDisabledTheDefaultProviderIsUsedAndFirebaseCollectionIsOff() throws Exception
    {
        // switch statistics off in the app's configuration and run the app's provider set-up again, as at a start
        app.configuration.getStatisticsSettings().put("Enabled", false);
        // Cleared so the assertion sees the provider created by this set-up call.
        app.statisticsProvider = null;
        // The set-up method is private and is reached by reflection.
        ReflectionHelpers.callInstanceMethod(app, "initStatisticsProvider");
        assertTrue(app.statisticsProvider instanceof DefaultStatisticsProvider);
        assertFalse(FirebaseAnalytics.getInstance(app).isAnalyticsCollectionEnabled());
    }

    @Test
    public void firebaseProviderLogsOpeningTheShopANewsArticleAndAScan() throws Exception
    {
        // the shipped settings have LVBStatistics Enabled with the Firebase provider
        assertTrue(app.statisticsProvider instanceof FirebaseStatisticsProvider);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        assertTrue(analytics.isAnalyticsCollectionEnabled());
        // The personalised ads user property is set to the string false.
        assertEquals("false", analytics.getUserProperties().get("allow_personalized_ads"));
        // Events logged before this point, for instance during application start, are left out of
        // the comparison.
        int before = analytics.getLoggedEvents().size();

        // The expected list starts with the screen shown on start-up, then one screen_view per
        // screen opened below, in order.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout bar = activity.findViewById(R.id.component_bar);
        bar.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Stored first so the detail screen finds the article by the id passed to openNewsDetail.
        storeArticle("sommerfest");
        activity.openNewsDetail("sommerfest");
        Intent detail = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(NewsDetailActivity.class, detail).setup();

        bar.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ProductSearchFragment) activity.getCurrentFragment()).onScannedData("4012345000016");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("screen_view News", "screen_view Regal", "screen_view Newsdetailseite", "screen_view Scanner",
                "select_content Scan 4012345000016"), logged(analytics, before));
    }

    @Test
    public void hotspotsAndPageViewsAreLoggedWithTheLabelsTheProviderBuilds()
    {
        // A separate provider instance, initialised here, so the labels come from this class
        // alone.
        FirebaseStatisticsProvider provider = new FirebaseStatisticsProvider();
        provider.init(app);
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
        int before = analytics.getLoggedEvents().size();
        Book book = new Book();
        book.setId("kh-2024-01");
        book.setTitle("Kindermagazin 1/2024");
        Hotspot hotspot = new Hotspot();
        // Four calls below produce three events: the first hotspot has no id yet and logs nothing,
        // as the expected list starts with h7.
        provider.logHotspot(book, 12, hotspot);
        hotspot.setId("h7");
        provider.logHotspot(book, 12, hotspot);
        // With label and category set, the content type becomes Hotspot-Medien and the name gains
        // the label as a fourth pipe-separated part.
        hotspot.setStatisticLabel("Video");
        hotspot.setStatisticCategory("Medien");
        provider.logHotspot(book, 12, hotspot);
        // A page view is named from the title and page number rather than the id: Kindermagazin
        // 1/2024|3.
        provider.logPageView(book, 3);

        assertEquals(Arrays.asList("select_content Hotspot kh-2024-01 kh-2024-01|12|h7", "select_content Hotspot-Medien kh-2024-01 kh-2024-01|12|h7|Video",
                "select_content Seitenaufruf kh-2024-01 Kindermagazin 1/2024|3"), logged(analytics, before));
    }

    /** The events logged since the given count: name, then the parameters content type, item id, item name, screen name. */
    private static List<String> logged(FirebaseAnalytics analytics, int from)
    {
        List<String> logged = new ArrayList<>();
        // Only events from index from onwards are read; an empty list results if nothing new was
        // logged.
        for (FirebaseAnalytics.LoggedEvent event : analytics.getLoggedEvents().subList(from, analytics.getLoggedEvents().size()))
        {
            String text = event.name;
            for (String key : new String[] {"content_type", "item_id", "item_name", "screen_name"})
                text += event.params.containsKey(key) ? " " + event.params.getString(key) : "";
            logged.add(text);
        }
        return logged;
    }

    private static void storeArticle(String id)
    {
        Realm realm = Realm.getDefaultInstance();
        // copyToRealmOrUpdate also stores the referenced channel, and replaces an article with the
        // same id if one exists.
        realm.executeTransaction(r -> {
            NewsChannel channel = new NewsChannel();
            channel.setId("news");
            NewsArticle article = new NewsArticle();
            article.setId(id);
            article.setTitle("Sommerfest");
            article.setPublicationDate(new Date());
            article.setNewsChannel(channel);
            r.copyToRealmOrUpdate(article);
        });
        realm.close();
    }
}
