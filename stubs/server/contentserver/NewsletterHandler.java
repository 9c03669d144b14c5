// Stand-in for the publisher's newsletter sign-up: GET /newsletter?email=..&liste=..&checksum=..
// checks the list and the checksum (MD5 of "email" + address + "liste" + list + "code" + key, as the
// app's NewsletterDialogFragment makes it, with the key and lists of newsletter/newsletter.properties),
// records the address for its list and answers "OK", or an error text.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class NewsletterHandler implements HttpHandler
{
    private final ContentServer server;

    /** The recorded addresses of each list, in the order they signed up. */
    private final Map<String, List<String>> subscribers = new LinkedHashMap<>();

    public NewsletterHandler(ContentServer server)
    {
        this.server = server;
    }

    public synchronized List<String> getSubscribers(String list)
    {
        return new ArrayList<>(subscribers.getOrDefault(list, new ArrayList<>()));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        Map<String, String> parameters = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null)
            for (String parameter : rawQuery.split("&"))
            {
                int equals = parameter.indexOf('=');
                if (equals > 0)
                    parameters.put(LoginHandler.decode(parameter.substring(0, equals)), LoginHandler.decode(parameter.substring(equals + 1)));
            }
        String email = parameters.getOrDefault("email", "");
        String list = parameters.getOrDefault("liste", "");

        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(new File(server.getDataDir(), "newsletter"), "newsletter.properties")))
        {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }

        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            answer(exchange, 400, "Ungültige E-Mail-Adresse");
        else if (!Arrays.asList(settings.getProperty("lists", "").split(",")).contains(list))
            answer(exchange, 404, "Unbekannter Newsletter");
        else if (!LoginHandler.md5("email" + email + "liste" + list + "code" + settings.getProperty("key")).equals(parameters.get("checksum")))
            answer(exchange, 403, "Ungültige Prüfsumme");
        else
        {
            synchronized (this)
            {
                List<String> addresses = subscribers.computeIfAbsent(list, key -> new ArrayList<>());
                if (!addresses.contains(email))
                    addresses.add(email);
            }
            System.out.println("content server: newsletter " + list + " sign-up of " + email);
            answer(exchange, 200, "OK");
        }
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException
    {
        ContentServer.send(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }
}
