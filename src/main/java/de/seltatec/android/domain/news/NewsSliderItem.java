package de.seltatec.android.domain.news;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * One slide of the news slider. The type is stored as the int value of its enum.
 */
public class NewsSliderItem extends RealmObject {

    public enum SliderItemType {
        TEXT(0),
        EDITION(1),
        CURRENTEDITION(2),
        NEWSLETTER(3);

        private int value;

        SliderItemType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Getter
    @Setter
    private int sliderItemType;

    @PrimaryKey
    @Required
    @Getter
    @Setter
    private String id = "";

    @Getter
    @Setter
    private int position;

    @Getter
    @Setter
    private String category;

    @Required
    @Getter
    @Setter
    private String title = "";

    /**
     * Background colour as text that Color.parseColor reads, e.g. "#ff0000".
     */
    @Getter
    @Setter
    private String color;

    @Getter
    @Setter
    private String imageUrl;

    @Getter
    @Setter
    private String imageBackgroundUrl;

    @Getter
    @Setter
    private String buttonTitle;

    /**
     * A book id or an http(s) URL that a tap opens.
     */
    @Getter
    @Setter
    private String objectId;

    /**
     * Without dates from the feed an item is valid from the epoch until 2200-01-01, the same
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
}
