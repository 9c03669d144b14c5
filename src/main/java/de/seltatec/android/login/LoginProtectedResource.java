package de.seltatec.android.login;

/**
 * Marks content whose access depends on the logged-in user.
 */
public interface LoginProtectedResource
{
}
