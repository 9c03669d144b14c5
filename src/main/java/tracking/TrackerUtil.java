package tracking;

import de.seltatec.android.SeltatecAndroidApplication;

import java.net.URL;

/**
 * Static tracking calls for code that has no application at hand. They forward to the
 * application's statistics provider; the application registers itself at start.
 */
public class TrackerUtil {

    private static SeltatecAndroidApplication application;

    public static void setApplication(SeltatecAndroidApplication app) {
        application = app;
    }

    /**
     * A visit of a main screen (content of the main activity); url may be null.
     */
    public static void trackMainActivityContent(String screenName, URL url) {
        application.statisticsProvider.trackPageView(screenName, url);
    }

    /**
     * A code read by the scanner.
     */
    public static void trackScannedCode(String code) {
        application.statisticsProvider.logScan(code);
    }
}
