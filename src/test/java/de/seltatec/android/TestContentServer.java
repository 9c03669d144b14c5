package de.seltatec.android;

import contentserver.ContentServer;

import java.io.File;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/**
 * JUnit rule: starts the content server stand-in (stubs/server, data from stubs/data) on a free
 * loopback port and points the running app's configuration at it, by rewriting in place every
 * string starting with http://localhost:8089 in the configuration's JSON (the same objects that
 * app.selectedConfiguration, the components' settings and the providers' configs hold). Stops the
 * server after the test. Use as {@code @Rule public final TestContentServer server = new TestContentServer();}
 */
public class TestContentServer extends ExternalResource
{
    public static final String SHIPPED = "http://localhost:8089";

    public ContentServer server;
    public int port;

    @Override
    protected void before() throws Throwable
    {
        server = new ContentServer(new File("stubs/data"));
        port = server.start(0);
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        for (Field field : app.configuration.getClass().getDeclaredFields())
            if (JSONObject.class.equals(field.getType()))
            {
                field.setAccessible(true);
                rewrite(field.get(app.configuration));
            }
    }

    @Override
    protected void after()
    {
        server.stop();
    }

    /** The server's address for a path, e.g. url("/content/channelindex.xml"). */
    public String url(String path)
    {
        return "http://localhost:" + port + path;
    }

    private void rewrite(Object value) throws Exception
    {
        if (value instanceof JSONObject)
        {
            JSONObject object = (JSONObject) value;
            for (String key : iterable(object.keys()))
                if (object.get(key) instanceof String && object.getString(key).startsWith(SHIPPED))
                    object.put(key, url(object.getString(key).substring(SHIPPED.length())));
                else
                    rewrite(object.get(key));
        }
        else if (value instanceof JSONArray)
        {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++)
                if (array.get(index) instanceof String && array.getString(index).startsWith(SHIPPED))
                    array.put(index, url(array.getString(index).substring(SHIPPED.length())));
                else
                    rewrite(array.get(index));
        }
    }

    private static <T> Iterable<T> iterable(java.util.Iterator<T> iterator)
    {
        java.util.List<T> list = new java.util.ArrayList<>();
        iterator.forEachRemaining(list::add);
        return list;
    }
}
