package de.seltatec.android.statistics;

import android.content.Context;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.Hotspot;

import java.net.URL;

/**
 * Used when no statistics provider is configured or enabled: nothing is recorded or sent.
 */
public class DefaultStatisticsProvider extends StatisticsProvider {

    @Override
    public void init(Context context) {
    }

    @Override
    public void logHotspot(Book book, int page, Hotspot hotspot) {
    }

    @Override
    public void logPageView(Book book, int page) {
    }

    @Override
    public void logScan(String code) {
    }

    @Override
    public void trackPageView(String screenName, URL url) {
    }
}
