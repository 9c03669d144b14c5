/*
 * Maps the news slider XML onto plain objects through Simple XML annotations: the root holds one
 * required feed, and the feed holds its item elements directly. Each item is read field by field
 * from child elements as text, except position, which is read as an int. Nothing here parses dates
 * or colours, and type stays plain text.
 */
package de.seltatec.android.core.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple XML model of the news slider feed read by NewsSliderParser. Unknown elements are
 * ignored.
 * <pre>
 * &lt;newsslider&gt;
 *   &lt;feed&gt;
 *     &lt;item&gt;
 *       &lt;id&gt;s1&lt;/id&gt; &lt;position&gt;1&lt;/position&gt;
 *       &lt;type&gt;EDITION&lt;/type&gt;                   (EDITION, CURRENTEDITION, NEWSLETTER, else text)
 *       &lt;title&gt;Neu:&lt;br&gt;Heft 3&lt;/title&gt;         (markup escaped: &amp;lt;br&amp;gt;)
 *       &lt;category/&gt; &lt;color&gt;#1565C0&lt;/color&gt; &lt;imageUrl/&gt; &lt;imageBackgroundUrl/&gt;
 *       &lt;buttonTitle/&gt; &lt;objectId&gt;e1&lt;/objectId&gt;
 *       &lt;validFrom&gt;2024-01-01T00:00:00+0100&lt;/validFrom&gt;
 *       &lt;validTo&gt;2099-12-31T00:00:00+0100&lt;/validTo&gt;
 *     &lt;/item&gt;
 *   &lt;/feed&gt;
 * &lt;/newsslider&gt;
 * </pre>
 */
@Root(name = "newsslider", strict = false)
public class NewsSliderParserResponse {

    /**
     * Required: a document without feed fails the parse.
     */
    @Element(name = "feed")
    private Feed feed;

    public Feed getFeed() {
        return feed;
    }

    @Root(strict = false)
    public static class Feed {

        /**
         * Keeps this empty list when the feed has no item, so getItems is not null in that case.
         */
        @ElementList(entry = "item", inline = true, required = false)
        private List<FeedItem> items = new ArrayList<>();

        public List<FeedItem> getItems() {
            return items;
        }
    }

    @Root(name = "item", strict = false)
    public static class FeedItem {

        /**
         * The only required child of an item; an item without id fails the parse.
         */
        @Element(name = "id")
        private String id;

        /**
         * Primitive, so a missing position reads as 0; text that is not an integer fails the
         * parse.
         */
        @Element(name = "position", required = false)
        private int position;

        /**
         * Initialized so a missing type is not null; a value outside the listed names is kept as
         * given.
         */
        @Element(name = "type", required = false)
        private String type = "";

        /**
         * The XML parser unescapes entities, so the example title arrives as Neu:<br>Heft 3 with a
         * literal br tag in the string.
         */
        @Element(name = "title", required = false)
        private String title;

        @Element(name = "category", required = false)
        private String category;

        @Element(name = "color", required = false)
        private String color;

        @Element(name = "imageUrl", required = false)
        private String imageUrl;

        @Element(name = "imageBackgroundUrl", required = false)
        private String imageBackgroundUrl;

        @Element(name = "buttonTitle", required = false)
        private String buttonTitle;

        @Element(name = "objectId", required = false)
        private String objectId;

        /**
         * Dates stay text such as 2024-01-01T00:00:00+0100; unlike the channel index's dateTime,
         * the example has no milliseconds.
         */
        @Element(name = "validFrom", required = false)
        private String validFrom;

        @Element(name = "validTo", required = false)
        private String validTo;

        public String getId() {
            return id;
        }

        public int getPosition() {
            return position;
        }

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getCategory() {
            return category;
        }

        public String getColor() {
            return color;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getImageBackgroundUrl() {
            return imageBackgroundUrl;
        }

        public String getButtonTitle() {
            return buttonTitle;
        }

        public String getObjectId() {
            return objectId;
        }

        public String getValidFrom() {
            return validFrom;
        }

        public String getValidTo() {
            return validTo;
        }
    }
}
