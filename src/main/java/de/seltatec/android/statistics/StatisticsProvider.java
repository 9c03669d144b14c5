package de.seltatec.android.statistics;

import android.content.Context;

import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.hotspots.Hotspot;

import java.net.URL;

/**
 * Base of the statistics backends. The app creates the provider named in LVBStatistics (or
 * DefaultStatisticsProvider) and calls init once before any tracking call.
 */
public abstract class StatisticsProvider {

    public abstract void init(Context context);

    /**
     * A tap on a hotspot on the given page of a book.
     */
    public abstract void logHotspot(Book book, int page, Hotspot hotspot);

    public abstract void logPageView(Book book, int page);

    /**
     * A code read by the scanner.
     */
    public abstract void logScan(String code);

    /**
     * A visit of the named screen; url may be null.
     */
    public abstract void trackPageView(String screenName, URL url);
}
