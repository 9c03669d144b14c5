package de.seltatec.android.domain.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * One feed item. The id is "channelId_itemId", so equal item ids in different channels don't
 * collide.
 */
public class NewsArticle extends RealmObject {

    @PrimaryKey
    @Getter
    @Setter
    private String id;

    @Getter
    @Setter
    private String title;

    @Getter
    @Setter
    private String shorttext;

    @Getter
    @Setter
    private String longtext;

    @Getter
    @Setter
    private Date publicationDate;

    /**
     * Without dates from the feed an article is valid from the epoch until 2200-01-01, the same
     * values the migration gives existing rows.
     */
    @Required
    @Getter
    @Setter
    private Date validFrom = new Date(1L);

    @Required
    @Getter
    @Setter
    private Date validTo = new Date(7258118400000L);

    @Getter
    @Setter
    private String externalUrl;

    @Getter
    @Setter
    private NewsChannel newsChannel;

    @Getter
    @Setter
    private String imageUrlSmall;

    @Getter
    @Setter
    private String imageUrlBig;

    @Getter
    @Setter
    private String videoUrl;

    /**
     * Location fields are filled only for EVENTS channels.
     */
    @Getter
    @Setter
    private String locationName;

    @Getter
    @Setter
    private String locationStreet;

    @Getter
    @Setter
    private String locationZip;

    @Getter
    @Setter
    private String locationCity;

    @Getter
    @Setter
    private double locationLatitude;

    @Getter
    @Setter
    private double locationLongitude;
}
