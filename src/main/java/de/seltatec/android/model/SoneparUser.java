package de.seltatec.android.model;

/**
 * User from the key/value login response (SoneparLoginParser), whose permissions carry their own
 * values instead of "1".
 */
public class SoneparUser extends User
{
}
