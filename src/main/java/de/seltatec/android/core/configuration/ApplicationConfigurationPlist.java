/*
 * Parses a configuration JSON string once and answers each query by looking up one top-level key.
 * Getters return null when their key is absent or holds the wrong type. Most of them log under the
 * SELTATEC tag, while getInitialAppMessage, getStartDialog and getTermsAndConditions return null
 * silently. getPrivacyStatement and getStartMessage build on getTermsAndConditions and
 * getStartDialog to pick a text by language, falling back to the first entry.
 */
package de.seltatec.android.core.configuration;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationConfigurationPlist
        implements ApplicationConfiguration {

    private JSONObject json;

    /**
     * Throws JSONException at once if the text is not a JSON object, so every built instance holds
     * a parsed object.
     */
    public ApplicationConfigurationPlist(String configuration) throws JSONException {
        this.json = new JSONObject(configuration);
    }

    @Override
    public JSONArray getSupportedHotspots() {
        try {
            return json.getJSONArray("SupportedHotspots");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading supported hotspots from configuration file: " + e.getMessage());
            return null;
        }
    }


    @Override
    public JSONObject getShareMenuSettings() {
        try {
            return json.getJSONObject("LVBShareMenu");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading share menu settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONArray getAppLanguages() {
        try {
            return json.getJSONArray("LVBApplicationLanguages");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading app languages from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getLoginProvider() {
        try {
            // The has() check makes an absent provider yield null with no error log. A present
            // value that is not an object still ends in the catch and is logged. The basket,
            // default user and download getters follow the same pattern.
            if (json.has("LVBLoginProvider"))
                return json.getJSONObject("LVBLoginProvider");
            else
                return null;
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading login settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getPrivacyStatement(String language) {
        // Expects LVBTermsAndConditions to hold a PrivacyStatements array whose first element is
        // an object. That entry's Text, or "" if it has none, is the default answer.
        JSONArray privacyStatements = getTermsAndConditions().optJSONArray("PrivacyStatements");
        String statement = privacyStatements.optJSONObject(0).optString("Text", "");

        // With a single entry the language is not compared at all. Otherwise the first entry whose
        // Language equals the argument wins. With entries de and en, "en" gives the second Text,
        // while "fr" keeps the first.
        if (privacyStatements.length() > 1) {
            for (int i=0; i < privacyStatements.length(); i++) {
                JSONObject obj = privacyStatements.optJSONObject(i);
                if (obj.optString("Language").equals(language)) {
                    statement = obj.optString("Text", "");
                    break;
                }
            }
        }
        return statement;
    }

    @Override
    public JSONObject getStatisticsSettings() {
        try {
            return json.getJSONObject("LVBStatistics");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading statistics settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getInitialAppMessage() {
        try {
            return json.getJSONObject("LVBInitialAppMessage");
        } catch(Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject getBasketProvider() {
        try {
            if (json.has("LVBBasketProvider"))
                return json.getJSONObject("LVBBasketProvider");
            else
                return null;
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading basket settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONArray getAppComponents() {
        try {
            return json.getJSONArray("LVBAppComponents");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading app components from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getStartDialog() {
        try {
            return json.getJSONObject("LVBStartDialog");
        } catch(Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject getStoreProvider() {
        try {
            return json.getJSONObject("LVBStoreProvider");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading store provider settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getDefaultUser() {
        try {
            if (json.has("LVBDefaultUser"))
                return json.getJSONObject("LVBDefaultUser");
            else
                return null;
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading default user settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getStartMessage(String language) {
        // Same selection as getPrivacyStatement, applied to the StartMessages array inside
        // LVBStartDialog.
        JSONArray startMessages = getStartDialog().optJSONArray("StartMessages");
        String message = startMessages.optJSONObject(0).optString("Text", "");

        if (startMessages.length() > 1) {
            for (int i=0; i < startMessages.length(); i++) {
                JSONObject obj = startMessages.optJSONObject(i);
                if (obj.optString("Language").equals(language)) {
                    message = obj.optString("Text", "");
                    break;
                }
            }
        }
        return message;
    }

    @Override
    public JSONObject getDownloadProvider() {
        try {
            if (json.has("LVBDownloadProvider"))
                return json.getJSONObject("LVBDownloadProvider");
            else
                return null;
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading download settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public String getSharedSecret() {
        try {
            // A missing key is logged and gives null, so callers must handle a null secret.
            return json.getString("LVBPhrase");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading shared secret from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getImprint() {
        try {
            return json.getJSONObject("LVBImprint");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading imprint settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getContentAuthentication() {
        try {
            return json.getJSONObject("LVBContentAuthentication");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading content authentication settings from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public Boolean getHeaderImage() {
        try {
            // Returns a boxed Boolean so a missing or unreadable entry can come back as null
            // instead of false.
            return json.getBoolean("LVBHeaderImage");
        } catch(Exception e) {
            Log.e("SELTATEC", "error reading header image from configuration file: " + e.getMessage());
            return null;
        }
    }

    @Override
    public JSONObject getTermsAndConditions() {
        try {
            return json.getJSONObject("LVBTermsAndConditions");
        } catch(Exception e) {
            return null;
        }
    }

}
