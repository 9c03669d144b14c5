package de.seltatec.android.core.search.books;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the online book search:
 * <pre>
 * &lt;searchResult total="2"&gt;
 *   &lt;hit type="book" bookId="id" title="book title"&gt;subtitle&lt;/hit&gt;
 *   &lt;hit type="page" bookId="id" title="book title" page="12"&gt;text around the match&lt;/hit&gt;
 * &lt;/searchResult&gt;
 * </pre>
 * total counts the hits of all pages.
 */
@Root(name = "searchResult", strict = false)
public class BookSearchOnlineResponse {

    @Attribute(name = "total", required = false)
    public int total;

    @ElementList(entry = "hit", inline = true, required = false)
    public List<Hit> hits = new ArrayList<>();

    @Root(name = "hit", strict = false)
    public static class Hit {

        /** "book" or "page". */
        @Attribute(name = "type")
        public String type;

        @Attribute(name = "bookId")
        public String bookId;

        @Attribute(name = "title", required = false)
        public String title;

        @Attribute(name = "page", required = false)
        public String page;

        @Text(required = false)
        public String text;
    }
}
