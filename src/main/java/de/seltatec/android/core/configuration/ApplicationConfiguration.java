/*
 * Read-only view of the app configuration that hands out its sections as JSON objects or arrays,
 * single strings or a flag. The two methods taking a language return a localized text.
 */
package de.seltatec.android.core.configuration;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ApplicationConfiguration {

    JSONArray getSupportedHotspots();

    JSONObject getShareMenuSettings();

    JSONArray getAppLanguages();

    JSONObject getLoginProvider();

    String getPrivacyStatement(String language);

    JSONObject getStatisticsSettings();

    JSONObject getInitialAppMessage();

    JSONObject getBasketProvider();

    JSONArray getAppComponents();

    JSONObject getStartDialog();

    JSONObject getStoreProvider();

    JSONObject getDefaultUser();

    String getStartMessage(String language);

    JSONObject getDownloadProvider();

    String getSharedSecret();

    JSONObject getImprint();

    JSONObject getContentAuthentication();

    Boolean getHeaderImage();

    JSONObject getTermsAndConditions();
}
