/*
 * Reports reader activity to Firebase Analytics. init fetches the analytics instance, sets a user
 * property and turns collection on. disableCollection turns collection off, and fetches the
 * instance itself when init has not run. logHotspot, logPageView and logScan each log a
 * SELECT_CONTENT event whose bundle holds a content type naming the kind of event and an item
 * name; the first two also carry the book id as item id. trackPageView logs a screen_view event
 * carrying only the screen name. Every log method uses the instance set by init or
 * disableCollection, so one of them must run first.
 */
package de.seltatec.android.statistics.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.Hotspot;
import de.seltatec.android.statistics.StatisticsProvider;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class FirebaseStatisticsProvider extends StatisticsProvider {

    /**
     * Null until init or disableCollection runs; the log methods use it without a null check.
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        firebaseAnalytics.setUserProperty("allow_personalized_ads", "false");
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    @Override
    public void logHotspot(Book book, int page, Hotspot hotspot)
    {
        String hotspotId = hotspot.getId();
        // A hotspot without an id logs nothing at all.
        if (hotspotId == null) {
            return;
        }
        // The label is bookId|page|hotspotId, plus |statisticLabel when StringUtils.isNotBlank accepts it.
        // For example, book "b1", page 12, hotspot "h7" and label "x" give "b1|12|h7|x".
        String label = book.getId()+ "|" + page + "|" + hotspotId;
        String hotspotLabel = hotspot.getStatisticLabel();
        if (StringUtils.isNotBlank(hotspotLabel)) {
            label += "|"+hotspotLabel;
        }
        String categoryStr = hotspot.getStatisticCategory();
        String category;
        // The hotspot's own category becomes a suffix, so "quiz" gives "Hotspot-quiz", while null,
        // empty or whitespace-only gives plain "Hotspot".
        if (StringUtils.isNotBlank(categoryStr)) {
            category = "Hotspot-" + categoryStr;
        } else {
            category = "Hotspot";
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book.getId());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void logPageView(Book book, int page)
    {
        String category = "Seitenaufruf";

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, book.getId());
        // Page views are named title|page, so a book titled "Atlas" on page 3 gives "Atlas|3".
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, book.getTitle() + "|" + page);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void logScan(String isbn) {
        String category = "Scan";

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, isbn);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    public void trackPageView(String screenName, URL url)
    {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);

        firebaseAnalytics.logEvent("screen_view", bundle);
    }

    public void disableCollection(Context ctx) {
        // Lets collection be switched off even when init was never called.
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
        }
        firebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }

}
