// Stand-in for the publisher's web services the app talks to (content/channel index with covers and
// books behind Basic auth, news feeds, imprint, terms, account pages, and the handlers other areas
// register): one JDK HttpServer on loopback that does its work from the files in stubs/data.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer
{
    private final File dataDir;
    private final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public ContentServer(File dataDir)
    {
        this.dataDir = dataDir;
        HttpHandler files = this::serveFile;
        register("/content/", exchange -> {
            if (authorized(exchange))
                serveFile(exchange);
        });
        register("/news/", files);
        register("/imprint.html", files);
        register("/terms.html", files);
        register("/register", files);
        register("/reset-password", files);
        register("/search", new SearchHandler(this));
        register("/products/", new ProductHandler(this));
        register("/login/", new LoginHandler(this));
        register("/newsletter", new NewsletterHandler(this));
        register("/subscriptions", new SubscriptionHandler(this));
    }

    /** Adds a handler for every request path starting with path (the longest registered prefix wins). */
    public void register(String path, HttpHandler handler)
    {
        handlers.put(path, handler);
        if (server != null)
            server.createContext(path, logged(handler));
    }

    public File getDataDir()
    {
        return dataDir;
    }

    /** The handler registered for exactly this path (tests read what a handler recorded). */
    public HttpHandler getHandler(String path)
    {
        return handlers.get(path);
    }

    /** Starts listening on loopback; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (Map.Entry<String, HttpHandler> entry : handlers.entrySet())
            server.createContext(entry.getKey(), logged(entry.getValue()));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "content-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop()
    {
        if (server != null)
            server.stop(0);
        if (executor != null)
            executor.shutdownNow();
        server = null;
    }

    private static HttpHandler logged(HttpHandler handler)
    {
        return exchange -> {
            try
            {
                handler.handle(exchange);
            }
            catch (RuntimeException | IOException e)
            {
                System.out.println("content server: " + exchange.getRequestURI() + " failed: " + e);
                if (exchange.getResponseCode() == -1)
                    send(exchange, 500, "text/plain", "server error".getBytes(StandardCharsets.UTF_8));
            }
            finally
            {
                System.out.println("content server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                        + " -> " + exchange.getResponseCode());
                exchange.close();
            }
        };
    }

    /**
     * Checks the request's Basic auth against content-credentials.properties (user=password lines);
     * answers 401 itself when it fails.
     */
    public boolean authorized(HttpExchange exchange) throws IOException
    {
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "content-credentials.properties")))
        {
            users.load(in);
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Basic "))
        {
            String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            if (colon > 0 && pair.substring(colon + 1).equals(users.getProperty(pair.substring(0, colon))))
                return true;
        }
        if (header != null)
            System.out.println("content server: refused credentials for " + exchange.getRequestURI());
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"content\"");
        send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
        return false;
    }

    /** Serves dataDir/<request path>, or <request path>.html when only that exists. */
    public void serveFile(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        File file = new File(dataDir, path);
        if (!file.isFile())
            file = new File(dataDir, path + ".html");
        if (path.contains("..") || !file.isFile())
        {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = contentType(file.getName());
        if (type.startsWith("text/"))
            body = withOwnAddress(exchange, new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, type, body);
    }

    /**
     * The data files name the server as http://localhost:8089 (the shipped settings' address);
     * like a real server, this answers with the address it was reached at (the Host header).
     */
    public static String withOwnAddress(HttpExchange exchange, String text)
    {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? text : text.replace("http://localhost:8089", "http://" + host);
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head)
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".xml"))
            return "text/xml; charset=utf-8";
        if (name.endsWith(".html"))
            return "text/html; charset=utf-8";
        if (name.endsWith(".json"))
            return "application/json; charset=utf-8";
        if (name.endsWith(".png"))
            return "image/png";
        if (name.endsWith(".jpg"))
            return "image/jpeg";
        if (name.endsWith(".pdf"))
            return "application/pdf";
        if (name.endsWith(".zip"))
            return "application/zip";
        return "application/octet-stream";
    }

    /** java contentserver.ContentServer [port (8089)] [data dir (stubs/data)] */
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/data");
        int actual = new ContentServer(dataDir).start(port);
        System.out.println("content server on http://localhost:" + actual + "/ serving " + dataDir.getAbsolutePath());
    }
}
