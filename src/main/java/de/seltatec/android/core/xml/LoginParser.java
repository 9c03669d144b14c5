package de.seltatec.android.core.xml;

import de.seltatec.android.model.User;

/**
 * Parses the answer of the login web service. Implementations are created by reflection (config
 * key APIClass) with a public constructor taking the response InputStream.
 */
public interface LoginParser {

    /**
     * Returns the logged-in user with its permissions, or throws an Exception whose message tells
     * the user why the login failed.
     */
    User parseLogin() throws Exception;
}
