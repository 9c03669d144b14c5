// Stand-in for the publisher's login web service: GET /login/<user>/<password>?checksum=... checks the
// checksum (as the app's WebserviceAccessValidator signs the URL, with the phrase of
// login/webservice.properties) and the users of login/users.properties, and answers the login result
// in the XML that DefaultLoginParser reads, or with ?format=sonepar in SoneparLoginParser's format.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LoginHandler implements HttpHandler
{
    private static final String SONEPAR_ROOT = "de.idon.seltatec.custom.sonepar.model.CustomerLoginResult";

    private final ContentServer server;

    public LoginHandler(ContentServer server)
    {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        // /login/<user>/<password>
        String[] segments = exchange.getRequestURI().getRawPath().substring("/login/".length()).split("/");
        String rawQuery = exchange.getRequestURI().getRawQuery();
        List<String[]> parameters = new ArrayList<>();
        String checksum = null;
        boolean sonepar = false;
        if (rawQuery != null)
            for (String parameter : rawQuery.split("&"))
            {
                if (parameter.isEmpty())
                    continue;
                int equals = parameter.indexOf('=');
                String name = decode(equals < 0 ? parameter : parameter.substring(0, equals));
                String value = equals < 0 ? "" : decode(parameter.substring(equals + 1));
                if (name.equals("checksum"))
                    checksum = value;
                else
                    parameters.add(new String[] { name, value });
                if (name.equals("format") && value.equals("sonepar"))
                    sonepar = true;
            }

        if (segments.length != 2)
        {
            answer(exchange, 404, sonepar, null, "Unbekannte Anfrage.");
            return;
        }
        String user = decode(segments[0]);
        String password = decode(segments[1]);

        // signed as WebserviceAccessValidator signs: the URL's own query parameters when it has
        // some, else the last path segments as username and password; then "code" and the phrase
        StringBuilder signed = new StringBuilder();
        if (parameters.isEmpty())
            signed.append("username").append(user).append("password").append(password);
        else
            for (String[] parameter : parameters)
                signed.append(parameter[0]).append(parameter[1]);
        signed.append("code").append(load("webservice.properties").getProperty("phrase"));
        if (!md5(signed.toString()).equals(checksum))
        {
            answer(exchange, 200, sonepar, null, "Die Anfrage konnte nicht überprüft werden.");
            return;
        }

        // users.properties: user=password;permission,permission
        String entry = load("users.properties").getProperty(user);
        int separator = entry == null ? -1 : entry.indexOf(';');
        String known = entry == null ? null : separator < 0 ? entry : entry.substring(0, separator);
        if (known == null || !known.equals(password))
        {
            answer(exchange, 200, sonepar, null, "Benutzername oder Passwort ist falsch.");
            return;
        }
        List<String> permissions = new ArrayList<>();
        if (separator >= 0)
            for (String permission : entry.substring(separator + 1).split(","))
                if (!permission.trim().isEmpty())
                    permissions.add(permission.trim());
        answer(exchange, 200, sonepar, permissions, null);
    }

    /** A null permission list answers a failed login with the error message. */
    private static void answer(HttpExchange exchange, int status, boolean sonepar, List<String> permissions, String errorMessage)
            throws IOException
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        xml.append('<').append(sonepar ? SONEPAR_ROOT : "login").append('>');
        xml.append("<success>").append(permissions != null).append("</success>");
        if (permissions != null)
        {
            xml.append("<permissions>");
            for (String permission : permissions)
                if (sonepar)
                    xml.append("<permission><key>").append(escape(permission)).append("</key><value>1</value></permission>");
                else
                    xml.append("<permission>").append(escape(permission)).append("</permission>");
            xml.append("</permissions>");
        }
        else
            xml.append("<errorMessage>").append(escape(errorMessage)).append("</errorMessage>");
        xml.append("</").append(sonepar ? SONEPAR_ROOT : "login").append(">\n");
        ContentServer.send(exchange, status, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Properties load(String name) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(new File(server.getDataDir(), "login"), name)))
        {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    private static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String decode(String text)
    {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /** MD5 of the UTF-8 bytes as 32 lower-case hex digits, as the app's MD5Utils makes it. */
    static String md5(String text)
    {
        try
        {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
