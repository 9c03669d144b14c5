// Stand-in for the publisher's online book search: GET /search?query=&offset=&limit= (content
// credentials) searches, ignoring case, the titles of the active editions valid today in content/channelindex.xml
// (one book hit each) and the page texts in search/pages.txt (lines "book id<TAB>page<TAB>text"; one
// page hit for every place the query occurs, with the text around it) and answers one page of hits as
// <searchResult total="N"><hit type="book|page" bookId=".." title=".." [page=".."]>text</hit></searchResult>.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SearchHandler implements HttpHandler
{
    /** Characters of page text shown before and after the match. */
    private static final int CONTEXT_BEFORE = 40;
    private static final int CONTEXT_AFTER = 80;

    private final ContentServer server;

    public SearchHandler(ContentServer server)
    {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        if (!server.authorized(exchange))
            return;
        Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
        String query = parameters.getOrDefault("query", "").trim().toLowerCase(Locale.GERMAN);
        int offset = number(parameters.get("offset"), 0);
        int limit = number(parameters.get("limit"), 20);

        Map<String, String[]> editions = editions();
        List<String> hits = new ArrayList<>();
        if (!query.isEmpty())
        {
            for (Map.Entry<String, String[]> edition : editions.entrySet())
                if (edition.getValue()[0].toLowerCase(Locale.GERMAN).contains(query))
                    hits.add(hit("book", edition.getKey(), edition.getValue()[0], null, edition.getValue()[1]));
            for (String line : Files.readAllLines(new File(server.getDataDir(), "search/pages.txt").toPath(), StandardCharsets.UTF_8))
            {
                String[] fields = line.split("\t", 3);
                if (line.startsWith("#") || fields.length < 3 || !editions.containsKey(fields[0]))
                    continue;
                String text = fields[2].toLowerCase(Locale.GERMAN);
                for (int at = text.indexOf(query); at >= 0; at = text.indexOf(query, at + query.length()))
                    hits.add(hit("page", fields[0], editions.get(fields[0])[0], fields[1], excerpt(fields[2], at, query.length())));
            }
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<searchResult total=\"")
                .append(hits.size()).append("\">\n");
        for (int index = Math.max(0, offset); index < hits.size() && index < offset + limit; index++)
            xml.append(hits.get(index));
        xml.append("</searchResult>\n");
        ContentServer.send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Id → {title, subtitle} of the active editions of the channel index, in its order. */
    private Map<String, String[]> editions() throws IOException
    {
        Map<String, String[]> editions = new LinkedHashMap<>();
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        try
        {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(server.getDataDir(), "content/channelindex.xml")).getDocumentElement();
            Element list = child(root, "editions");
            for (Node node = list == null ? null : list.getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (!(node instanceof Element) || !"edition".equals(node.getNodeName()))
                    continue;
                Element edition = (Element) node;
                String status = text(edition, "status");
                if (!status.isEmpty() && !status.equalsIgnoreCase("active"))
                    continue;
                // only what is on sale today: validFrom/validTo carry date="yyyyMMdd"
                String validFrom = date(edition, "validFrom");
                String validTo = date(edition, "validTo");
                if ((!validFrom.isEmpty() && validFrom.compareTo(today) > 0) || (!validTo.isEmpty() && validTo.compareTo(today) < 0))
                    continue;
                editions.put(text(edition, "id"), new String[] { text(edition, "title"), text(edition, "subtitle") });
            }
        }
        catch (Exception e)
        {
            throw new IOException("cannot read the channel index: " + e, e);
        }
        return editions;
    }

    private static Element child(Element parent, String name)
    {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node instanceof Element && name.equals(node.getNodeName()))
                return (Element) node;
        return null;
    }

    private static String text(Element parent, String name)
    {
        Element child = child(parent, name);
        return child == null ? "" : child.getTextContent().trim();
    }

    private static String date(Element parent, String name)
    {
        Element child = child(parent, name);
        return child == null ? "" : child.getAttribute("date");
    }

    /** The page text around the match, cut at word ends, with "…" where text was left off. */
    private static String excerpt(String text, int at, int length)
    {
        int start = Math.max(0, at - CONTEXT_BEFORE);
        int end = Math.min(text.length(), at + length + CONTEXT_AFTER);
        if (start > 0 && text.indexOf(' ', start) >= 0 && text.indexOf(' ', start) < at)
            start = text.indexOf(' ', start) + 1;
        if (end < text.length() && text.lastIndexOf(' ', end) > at + length)
            end = text.lastIndexOf(' ', end);
        return (start > 0 ? "…" : "") + text.substring(start, end) + (end < text.length() ? "…" : "");
    }

    private static String hit(String type, String bookId, String title, String page, String text)
    {
        return "  <hit type=\"" + type + "\" bookId=\"" + escape(bookId) + "\" title=\"" + escape(title) + "\""
                + (page == null ? "" : " page=\"" + escape(page) + "\"") + ">" + escape(text) + "</hit>\n";
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parameters(String rawQuery)
    {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null)
            for (String pair : rawQuery.split("&"))
            {
                int equals = pair.indexOf('=');
                if (equals > 0)
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        return parameters;
    }

    private static int number(String text, int otherwise)
    {
        try
        {
            return text == null ? otherwise : Integer.parseInt(text);
        }
        catch (NumberFormatException e)
        {
            return otherwise;
        }
    }
}
