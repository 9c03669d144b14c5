package de.seltatec.android.login;

import androidx.fragment.app.FragmentManager;

import de.seltatec.android.model.User;

import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

/**
 * Observable base for login providers. config and providerClassName are set from outside after
 * construction.
 */
public abstract class LoginProvider extends Observable
{
    protected String providerClassName;

    protected JSONObject config;

    public static enum PriceDisplayType {
        PriceDisplayNetto,
        PriceDisplayBrutto,
        PriceDisplayNone
    };

    public String getProviderClassName()
    {
        return providerClassName;
    }

    public JSONObject getConfig()
    {
        return config;
    }

    /**
     * Gibt den gerade angemeldeten Nutzer zurück. Ist keiner angemeldet, wird null zurückgegeben.
     */
    public abstract User getUser();

    /**
     * False when the key is absent. setConfig must have been called first, or this throws
     * NullPointerException.
     */
    public boolean isUpstream()
    {
        return config.optBoolean("Upstream", false);
    }

    /**
     * True when the login goes through DocCheck (key "DocCheck", false when absent); the login
     * dialog then shows its DocCheck variant.
     */
    public boolean isDocCheckEnabled()
    {
        return config.optBoolean("DocCheck", false);
    }

    public abstract void login(Map<String, Object> config) throws Exception;

    public abstract void logout();

    /**
     * Without setChanged, Observable's notifyObservers does not reach any observer.
     */
    public void notifyChanged()
    {
        setChanged();
        notifyObservers();
    }

    public void setProviderClassName(String providerClassName)
    {
        this.providerClassName = providerClassName;
    }

    public abstract void onConfigReceived(JSONObject config);

    public void setConfig(JSONObject config)
    {
        this.config = config;
    }

    public abstract void showLoginDialog(FragmentManager fragmentManager, Runnable successCallback);
}
