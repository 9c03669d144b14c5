package de.seltatec.android.domain.news;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

/**
 * One configured news feed. Type and sorting are stored as the int values of their enums, so
 * renumbering a constant changes how stored channels read back.
 */
public class NewsChannel extends RealmObject {

    /**
     * The config's "Type" names one of these constants; NEWS is a plain feed.
     */
    public enum ChannelType {
        NEWS(0),
        EVENTS(1),
        YOUTUBE(2),
        FACEBOOK(3),
        WEBINARS(4);

        private int value;

        ChannelType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Sorting {
        ASCENDING(0),
        DESCENDING(1);

        private int value;

        Sorting(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @PrimaryKey
    @Getter
    @Setter
    private String id;

    @Getter
    @Setter
    private String title;

    @Getter
    @Setter
    private int channelType;

    @Getter
    @Setter
    private int position;

    @Getter
    @Setter
    private int sorting;

    @Getter
    @Setter
    private int numberOfDashboardItems;

    @Getter
    @Setter
    private boolean requiresGlobalSubscription;

    @Getter
    @Setter
    private String url;

    /**
     * Holds only the articles that were still valid when the feed was last read.
     */
    @Getter
    @Setter
    private RealmList<NewsArticle> newsArticles = new RealmList<>();

    /**
     * Count of all matching articles, set on a display copy when the list is capped.
     */
    @Ignore
    @Getter
    @Setter
    private int numberOfArticles;
}
