/*
 * Parses a login result XML from the input stream into a User using Android's SAX helpers.
 * Listeners on the root element record success, collect each permission text into the user's
 * permission map and keep the error message; the one-element arrays let the anonymous listeners
 * write those values. After parsing, a success flag that is missing or not "true" throws an
 * exception carrying the server message, or a generic message if there is none.
 */
package de.seltatec.android.core.xml;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import de.seltatec.android.model.User;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class DefaultLoginParser implements LoginParser {

    private final InputStream input;

    public DefaultLoginParser(InputStream input) {
        this.input = input;
    }

    @Override
    public User parseLogin() throws Exception {

        final User user = new User();
        final boolean[] success = {false};
        final String[] errorMessage = {""};

        RootElement loginResult = new RootElement("login");

        loginResult.getChild("success").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Only the exact text "true" counts as success.
                boolean res = body.equals("true");
                success[0] = res;
            }
        });

        loginResult.getChild("permissions").getChild("permission").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Each permission name is stored as a key with the value "1"; a repeated name just
                // overwrites its entry.
                user.getPermissions().put(body, "1");
            }
        });

        loginResult.getChild("errorMessage").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                errorMessage[0] = body;
            }
        });

        // Parse errors are only logged; if success was not read before the error, the check below
        // throws.
        try {
            Xml.parse(input, Xml.Encoding.UTF_8, loginResult.getContentHandler());
        } catch (Throwable t) {
            Log.e("SELTATEC", "error parsing login result: " + Log.getStackTraceString(t));
        }

        if(!success[0]) {

            // When StringUtils.isBlank holds for the server message, a generic message is shown instead.
            if (StringUtils.isBlank(errorMessage[0])) {
                throw new Exception("Ihre Anmeldung war leider nicht erfolgreich. Bitte überprüfen Sie Ihre Anmeldedaten.");
            }
            else {
                throw new Exception(errorMessage[0]);
            }
        }

        return user;
    }
}
