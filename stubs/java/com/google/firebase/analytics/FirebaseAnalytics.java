// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics): not served, and
// Google's servers cannot be reached from here. Events logged while collection is enabled are kept
// in memory (getLoggedEvents) instead of being sent; nothing leaves the device.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics
{
    private static FirebaseAnalytics instance;

    private final List<LoggedEvent> loggedEvents = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private boolean analyticsCollectionEnabled = true;

    private FirebaseAnalytics()
    {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context)
    {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params)
    {
        if (analyticsCollectionEnabled)
            loggedEvents.add(new LoggedEvent(name, params == null ? new Bundle() : new Bundle(params)));
    }

    public synchronized void setUserProperty(String name, String value)
    {
        userProperties.put(name, value);
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled)
    {
        analyticsCollectionEnabled = enabled;
    }

    /**
     * Stand-in only: the events logged while collection was enabled, oldest first.
     */
    public synchronized List<LoggedEvent> getLoggedEvents()
    {
        return Collections.unmodifiableList(new ArrayList<>(loggedEvents));
    }

    /**
     * Stand-in only: the user properties set so far.
     */
    public synchronized Map<String, String> getUserProperties()
    {
        return Collections.unmodifiableMap(new HashMap<>(userProperties));
    }

    /**
     * Stand-in only: whether collection is currently enabled.
     */
    public synchronized boolean isAnalyticsCollectionEnabled()
    {
        return analyticsCollectionEnabled;
    }

    public static final class LoggedEvent
    {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params)
        {
            this.name = name;
            this.params = params;
        }
    }

    public static class Param
    {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String SCREEN_NAME = "screen_name";
    }

    public static class Event
    {
        public static final String SELECT_CONTENT = "select_content";
    }
}
