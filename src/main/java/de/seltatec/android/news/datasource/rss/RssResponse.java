package de.seltatec.android.news.datasource.rss;

import lombok.Getter;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * An RSS 2.0 feed as read by the simple-xml converter. Besides the standard item elements it reads
 * content:encoded, several enclosures per item, the validity dates validFrom/validTo and, for
 * events, the location* elements. Dates stay text; NewsParserRss parses them. Unknown elements
 * are skipped.
 */
@Getter
@Root(name = "rss", strict = false)
public class RssResponse {

	@Element(name = "channel")
	private Channel channel;

	@Getter
	@Root(name = "channel", strict = false)
	public static class Channel {

		@ElementList(entry = "item", inline = true, required = false)
		private List<FeedItem> items;
	}

	@Getter
	@Root(name = "item", strict = false)
	public static class FeedItem {

		/**
		 * The item's guid, unique within its feed.
		 */
		@Element(name = "guid", required = false)
		private String id;

		@Element(name = "title", required = false)
		private String title;

		@Element(name = "description", required = false)
		private String description;

		@Element(name = "encoded", required = false)
		@Namespace(prefix = "content", reference = "http://purl.org/rss/1.0/modules/content/")
		private String content;

		@Element(name = "pubDate", required = false)
		private String pubDate;

		@Element(name = "validFrom", required = false)
		private String validFrom;

		@Element(name = "validTo", required = false)
		private String validTo;

		@Element(name = "link", required = false)
		private String link;

		@ElementList(entry = "enclosure", inline = true, required = false)
		private List<Enclosure> enclosures;

		@Element(name = "locationName", required = false)
		private String locationName;

		@Element(name = "locationStreet", required = false)
		private String locationStreet;

		@Element(name = "locationZip", required = false)
		private String locationZip;

		@Element(name = "locationCity", required = false)
		private String locationCity;

		@Element(name = "locationLatitude", required = false)
		private double locationLatitude;

		@Element(name = "locationLongitude", required = false)
		private double locationLongitude;

		@Getter
		@Root(name = "enclosure", strict = false)
		public static class Enclosure {

			@Attribute(name = "url", required = false)
			private String url;

			/**
			 * MIME type, e.g. "image/jpeg" or "video/mp4".
			 */
			@Attribute(name = "type", required = false)
			private String type;
		}
	}
}
