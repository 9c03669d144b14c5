/*
 * Signs a user in by fetching a configured URL and reading the response with a parser class named
 * in the provider's JSON config. The parsed User is kept in memory until the next login or logout,
 * and a null parse result clears it. logout also clears the user and notifies observers. The login
 * dialog is built by reflection from the provider class name.
 */
package de.seltatec.android.login;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import de.seltatec.android.core.xml.LoginParser;
import de.seltatec.android.model.User;
import de.seltatec.android.view.login.LoginDialogFragment;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class DefaultLoginProvider extends LoginProvider
{

    /**
     * Der angemeldete Nutzer
     */
    protected User user;

    public DefaultLoginProvider()
    {

    }

    /**
     * Gibt den gerade angemeldeten Nutzer zurück. Ist keiner angemeldet, wird null zurückgegeben.
     */
    @Override
    public User getUser()
    {
        return user;
    }

    @Override
    public void login(Map<String, Object> config) throws Exception
    {
        // The map holds the per-call url, username and password and is separate from the JSON
        // config field read below.
        URL url = new URL((String) config.get("url"));

        String identifier = (String) config.get("username");
        String password = (String) config.get("password");

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        connection.setUseCaches(false);
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);

        InputStream response;

        try {
            // For a not-found status HttpURLConnection throws FileNotFoundException here, so the
            // error body goes to the parser instead.
            response = connection.getInputStream();
        } catch (FileNotFoundException e) {
            response = connection.getErrorStream();
        }

        // "APIClass" must name a LoginParser with a public InputStream constructor; otherwise
        // reflection throws out of login.
        Class cls = Class.forName(this.config.getString("APIClass"));
        LoginParser parser = (LoginParser) cls.getConstructor(InputStream.class).newInstance(response);

        User loginResult = parser.parseLogin();

        if (loginResult != null) {
            user = loginResult;
            user.setUserName(identifier);
            user.setPassword(password);
        } else {
            user = null;
        }
    }

    @Override
    public void logout()
    {
        user = null;

        // Observable informs observers only after setChanged has been called.
        setChanged();
        notifyObservers();
    }

    @Override
    public void onConfigReceived(JSONObject config) {

    }

    @Override
    public void showLoginDialog(FragmentManager fragmentManager, Runnable successCallback) {
        try {
            // The provider class needs a static newInstance(int) that returns a
            // LoginDialogFragment; it is called with 0, and any failure is only logged.
            Class cls = Class.forName(this.getProviderClassName());
            Method m = cls.getMethod("newInstance", int.class);
            LoginDialogFragment loginDialog = (LoginDialogFragment) m.invoke(null, 0);
            loginDialog.setSuccessCallback(successCallback);
            loginDialog.show(fragmentManager, "loginDialog");
        } catch (Exception e) {
            Log.e("SELTATEC", "could not initiate login: " + Log.getStackTraceString(e));
        }
    }
}
