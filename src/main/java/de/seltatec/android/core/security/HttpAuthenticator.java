package de.seltatec.android.core.security;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers every java.net authentication request with the content credentials of the
 * configuration. Other code also reads the credentials through getPasswordAuthentication to send
 * them itself (Basic auth header for DownloadManager and Retrofit).
 */
public class HttpAuthenticator extends Authenticator {

    private final String username;
    private final String password;

    public HttpAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(username, password.toCharArray());
    }
}
