// Stand-in for the publisher's product search web service (the scanner's "UrlProductSearch" and
// "UrlProductDetail"): answers from stubs/data/products/products.xml. A product is found by its
// barcode or its article number; it names the books (editions) it appears in, with their pages.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProductHandler implements HttpHandler
{
    /** GET /products/backend/app/{appId}/productsearch/barcode/{code} */
    private static final Pattern SEARCH = Pattern.compile("/products/backend/app/[^/]+/productsearch/barcode/([^/]+)");
    /** GET /products/detail/{articleNumber} */
    private static final Pattern DETAIL = Pattern.compile("/products/detail/([^/]+)");

    private final ContentServer server;

    public ProductHandler(ContentServer server)
    {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Matcher search = SEARCH.matcher(path);
        Matcher detail = DETAIL.matcher(path);
        if (search.matches())
            search(exchange, search.group(1));
        else if (detail.matches())
            detail(exchange, detail.group(1));
        else
            server.serveFile(exchange);
    }

    /** Answers {"products": [...]} with every product whose barcode or article number is the code (none: an empty list). */
    private void search(HttpExchange exchange, String code) throws IOException
    {
        StringBuilder json = new StringBuilder("{\"products\":[");
        NodeList products = products().getElementsByTagName("product");
        String separator = "";
        for (int index = 0; index < products.getLength(); index++)
        {
            Element product = (Element) products.item(index);
            if (!code.equals(product.getAttribute("barcode")) && !code.equals(product.getAttribute("articlenumber")))
                continue;
            json.append(separator).append("{\"articlenumber\":").append(quote(product.getAttribute("articlenumber")))
                    .append(",\"title\":").append(quote(text(product, "title")))
                    .append(",\"shortText\":").append(quote(text(product, "shortText")))
                    .append(",\"longText\":").append(quote(text(product, "longText")))
                    .append(",\"image\":").append(quote(text(product, "image")))
                    .append(",\"hotspots\":[");
            NodeList hotspots = product.getElementsByTagName("hotspot");
            for (int hotspotIndex = 0; hotspotIndex < hotspots.getLength(); hotspotIndex++)
            {
                Element hotspot = (Element) hotspots.item(hotspotIndex);
                json.append(hotspotIndex == 0 ? "" : ",")
                        .append("{\"editionCustomId\":").append(quote(hotspot.getAttribute("edition")))
                        .append(",\"editionTitle\":").append(quote(hotspot.getAttribute("title")))
                        .append(",\"editionImage\":").append(quote(hotspot.getAttribute("image")))
                        .append(",\"pageIndex\":").append(Integer.parseInt(hotspot.getAttribute("page")))
                        .append('}');
            }
            json.append("]}");
            separator = ",";
        }
        json.append("]}");
        ContentServer.send(exchange, 200, "application/json; charset=utf-8",
                ContentServer.withOwnAddress(exchange, json.toString()).getBytes(StandardCharsets.UTF_8));
    }

    /** The product's page in the shop: title, article number, image and description; 404 for an unknown article. */
    private void detail(HttpExchange exchange, String articleNumber) throws IOException
    {
        NodeList products = products().getElementsByTagName("product");
        for (int index = 0; index < products.getLength(); index++)
        {
            Element product = (Element) products.item(index);
            if (articleNumber.equals(product.getAttribute("articlenumber")))
            {
                String html = "<html><head><meta charset=\"utf-8\"><title>" + escape(text(product, "title")) + "</title></head><body>"
                        + "<h1>" + escape(text(product, "title")) + "</h1><p>Artikelnummer: " + escape(articleNumber) + "</p>"
                        + "<img src=\"" + escape(text(product, "image")) + "\"/><p>" + escape(text(product, "longText")) + "</p></body></html>";
                ContentServer.send(exchange, 200, "text/html; charset=utf-8",
                        ContentServer.withOwnAddress(exchange, html).getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        ContentServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private Document products() throws IOException
    {
        try
        {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(server.getDataDir(), "products/products.xml"));
        }
        catch (Exception e)
        {
            throw new IOException("cannot read products.xml", e);
        }
    }

    private static String text(Element product, String tag)
    {
        NodeList nodes = product.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    private static String quote(String value)
    {
        if (value == null)
            return "null";
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray())
        {
            if (c == '"' || c == '\\')
                quoted.append('\\').append(c);
            else if (c < 0x20)
                quoted.append(String.format("\\u%04x", (int) c));
            else
                quoted.append(c);
        }
        return quoted.append('"').toString();
    }

    private static String escape(String value)
    {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
