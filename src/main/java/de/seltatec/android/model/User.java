package de.seltatec.android.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A logged-in user: the credentials used for the login and the permissions the server granted,
 * each key mapped to its value ("1" grants).
 */
public class User
{
    private String userName;

    private String password;

    private final Map<String, String> permissions = new HashMap<String, String>();

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Never null; parsers add to it directly.
     */
    public Map<String, String> getPermissions()
    {
        return permissions;
    }

    /**
     * The user name, as request parameters (the channel index's "user") carry it.
     */
    @Override
    public String toString()
    {
        return userName;
    }
}
