// Stand-in for the publisher's subscription service: POST /subscriptions (Basic auth with the content
// credentials) with the form field "data" = the XML the app's store providers build
// (<subscriptions><login><username/><password/><app/></login><catalogs><catalog id=".."/></catalogs>).
// It signs the user in against login/users.properties and answers each catalog's access from
// subscriptions/subscriptions.txt, as a validationList (one validation per catalog) and, for a
// request of one catalog, also as the single validation.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SubscriptionHandler implements HttpHandler
{
    private final ContentServer server;

    public SubscriptionHandler(ContentServer server)
    {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        if (!"POST".equals(exchange.getRequestMethod()))
        {
            ContentServer.send(exchange, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!server.authorized(exchange))
            return;

        String data = null;
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
            if (field.startsWith("data="))
                data = LoginHandler.decode(field.substring("data=".length()));
        Document request;
        try
        {
            request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
        }
        catch (Exception e)
        {
            answer(exchange, 400, "<success>false</success>");
            return;
        }
        String user = text(request, "username");
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(new File(server.getDataDir(), "login"), "users.properties")))
        {
            users.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String entry = users.getProperty(user, "");
        if (user.isEmpty() || !entry.split(";", -1)[0].equals(text(request, "password")))
        {
            System.out.println("content server: subscriptions refused user " + user);
            answer(exchange, 200, "<success>false</success>");
            return;
        }

        // subscriptions.txt: "user catalog access" lines
        Set<String> granted = new HashSet<>();
        for (String line : Files.readAllLines(new File(new File(server.getDataDir(), "subscriptions"), "subscriptions.txt").toPath()))
        {
            String[] columns = line.trim().split("\\s+");
            if (columns.length == 3 && !columns[0].startsWith("#") && columns[0].equals(user) && columns[2].equals("true"))
                granted.add(columns[1]);
        }
        NodeList catalogs = request.getElementsByTagName("catalog");
        StringBuilder list = new StringBuilder("<validationList>");
        String validation = "";
        for (int index = 0; index < catalogs.getLength(); index++)
        {
            String id = ((Element) catalogs.item(index)).getAttribute("id");
            validation = "<validation id=\"" + escape(id) + "\" access=\"" + granted.contains(id) + "\"/>";
            list.append(validation);
        }
        list.append("</validationList>");
        answer(exchange, 200, "<success>true</success>" + (catalogs.getLength() == 1 ? validation : "") + list);
    }

    private static String text(Document document, String tag)
    {
        NodeList nodes = document.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void answer(HttpExchange exchange, int status, String content) throws IOException
    {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<subscriptions>" + content + "</subscriptions>\n";
        ContentServer.send(exchange, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
