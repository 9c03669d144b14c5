/*
 * Parses a login result XML into a user object. It works like the default login parser, but uses a
 * long qualified root element and receives permissions as key and value pairs. Key and value texts
 * go into one-element buffers, and the end of each permission element puts the buffered pair into
 * the user's permission map. Parse errors are only logged; unless success was read as "true", an
 * exception is thrown with the server message or a generic one.
 */
package de.seltatec.android.core.xml;

import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import de.seltatec.android.model.SoneparUser;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

public class SoneparLoginParser implements LoginParser {

    private final InputStream input;

    public SoneparLoginParser(InputStream input) {
        this.input = input;
    }

    /**
     * These buffers hold the latest key and value until the enclosing permission element ends. As
     * fields, they keep their content between permissions and between calls.
     */
    private final String[] permissionKeys = new String[1];
    private final String[] permissionValues = new String[1];

    @Override
    public SoneparUser parseLogin() throws Exception {

        final SoneparUser user = new SoneparUser();
        final boolean[] success = {false};
        final String[] errorMessage = {""};

        RootElement loginResult = new RootElement("de.idon.seltatec.custom.sonepar.model.CustomerLoginResult");

        loginResult.getChild("success").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                // Only the exact text "true" counts as success.
                boolean res = body.equals("true");
                success[0] = res;
            }
        });

        loginResult.getChild("permissions").getChild("permission").getChild("key").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                permissionKeys[0] = body;
            }
        });

        loginResult.getChild("permissions").getChild("permission").getChild("value").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                permissionValues[0] = body;
            }
        });

        // Registered on the permission element itself, so it fires after the key and value
        // children have been read and pairs them.
        loginResult.getChild("permissions").getChild("permission").setEndElementListener(new EndElementListener() {

            @Override
            public void end() {
                user.getPermissions().put(permissionKeys[0], permissionValues[0]);
            }
        });

        loginResult.getChild("errorMessage").setEndTextElementListener(new EndTextElementListener() {

            @Override
            public void end(String body) {
                errorMessage[0] = body;
            }
        });


        // A parse error leaves success as it was; if success had not been read as true, the check
        // below throws.
        try {
            Xml.parse(input, Xml.Encoding.UTF_8, loginResult.getContentHandler());
        }
        catch(Throwable t) {
            Log.e("SELTATEC", "error parsing login result: " + Log.getStackTraceString(t));
        }

        if(!success[0]) {

            // When StringUtils.isBlank holds for the server message, a generic message is shown instead.
            if (StringUtils.isBlank(errorMessage[0])) {
                throw new Exception("Ihre Anmeldung war leider nicht erfolgreich. Bitte überprüfen Sie Ihre Anmeldedaten.");
            }
            else
            {
                throw new Exception(errorMessage[0]);
            }
        }

        return user;
    }
}
