/*
 * Shows an imprint page in the dialog's WebView, built from a cached HTML copy or, failing that,
 * from the configured "Text". On each resume, updateImprintHtml renders what is already available.
 * syncImprint then downloads fresh HTML on a background task when the device is online and a "Url"
 * is configured. A non-empty download is stored under "lvb_preferences_imprint_de" and rendered
 * again, so it replaces the configured text from then on. On devices whose device_size resource is
 * not "XLARGE" the dialog is fullscreen without a title; on XLARGE the WebView gets a fixed 400dp
 * height instead.
 */
package de.seltatec.android.view.imprint;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ImprintDialogFragment extends DefaultDialogFragment
{
    /**
     * Assigned in onCreateView; updateImprintHtml dereferences it, which works from onResume
     * because the framework creates the view before resuming.
     */
    private WebView webView;

    /**
     * Fetches the imprint over the network off the main thread, then on the main thread caches a
     * non-empty result and re-renders.
     */
    private class ImprintSyncTask extends AsyncTask<String, Void, String>
    {
        private final String url;

        public ImprintSyncTask(final String url)
        {
            this.url = url;
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Stays null if the URL is malformed or the stream cannot be opened, which
            // onPostExecute treats as nothing to store.
            String returnsValue = null;
            BufferedReader in = null;
            try
            {
                final URL imprintUrl = new URL(this.url);
                in = new BufferedReader(new InputStreamReader(imprintUrl.openStream()));

                String inputLine;
                // readLine strips line terminators and nothing is re-inserted, so a line "foo"
                // followed by "bar" is joined as "foobar".
                returnsValue = "";
                while ((inputLine = in.readLine()) != null)
                {
                    returnsValue += inputLine;
                }
                in.close();
            }
            catch (final Exception e)
            {
                Log.e("SELTATEC", "could not sync imprint: " + e.getMessage());
            }
            finally
            {
                // closeQuietly accepts a null reader, covering the case where openStream threw
                // before the reader was created.
                IOUtils.closeQuietly(in);
            }
            return returnsValue;
        }

        @Override
        protected void onPostExecute(final String html)
        {
            // A null or empty result leaves both the stored copy and the page on screen unchanged.
            if (StringUtils.isNotEmpty(html))
            {
                final SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(app);
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putString("lvb_preferences_imprint_de", html);
                // commit writes synchronously, so the updateImprintHtml call right after reads the
                // new value back.
                editor.commit();

                updateImprintHtml();
            }
        }
    }

    /**
     * Returns silently when offline or when "Url" is empty; a missing "Url" key makes getString
     * throw, which is only logged.
     */
    private void syncImprint()
    {
        if (!WebUtils.isOnline(getActivity()))
        {
            return;
        }

        try
        {
            final String imprintUrl = app.configuration.getImprint().getString("Url");
            if (StringUtils.isNotEmpty(imprintUrl))
            {
                new ImprintSyncTask(imprintUrl).execute();
            }
        }
        catch (JSONException e)
        {
            Log.e("SELTATEC", "could not sync imprint: " + e.getMessage());
        }
    }

    private void updateImprintHtml()
    {
        try
        {
            // getString throws when "Text" is absent, which sends the whole render to the catch
            // block even if a cached copy exists.
            String html = app.configuration.getImprint().getString("Text");

            final SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            final String imprintHtml = preferences.getString("lvb_preferences_imprint_de", null);
            // Blank rather than empty is tested here, so a whitespace-only stored copy falls back
            // to the configured text even though the sync task stored it.
            if (StringUtils.isNotBlank(imprintHtml))
            {
                html = imprintHtml;
            }

            // add terms and conditions
            String termsAndConditions = "";
            JSONObject terms = app.configuration.getTermsAndConditions();
            // optBoolean defaults to false, so a terms object without "Enabled" adds nothing.
            if (terms != null && terms.optBoolean("Enabled", false))
            {
                // The default locale's language in upper case, e.g. "de" becomes "DE", selects
                // which privacy statement is appended.
                String languageKey = Locale.getDefault().getLanguage().toUpperCase();
                termsAndConditions = app.configuration.getPrivacyStatement(languageKey);
            }

            if (StringUtils.isNotEmpty(termsAndConditions))
            {
                html += "<b>" + getResources().getString(R.string.lvb_info_terms_and_conditions) + "</b><br/><br/>";
                html += termsAndConditions;
            }

            // The CSS is prepended and the body closed afterwards, so the imprint fragment must
            // not bring its own html or body wrapper to render as one document.
            String style = "<html><head><style type=\"text/css\">body { font-size: 13px; " + "padding: 0px; "
                    + "margin: 10px; " + "line-height: 20px;" + "} " + "h4 { font-size: 13px; "
                    + "margin-top: 2px; " + "margin-bottom: 20px; " + "} " + "h3 { margin-bottom: 5px; } " + "\n"
                    + "</style></head><body>";
            html = style + html + "<p></p></body></html>";
            // An empty base URL with null history URL; the string is passed as UTF-8 HTML.
            this.webView.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
        }
        catch (final Exception e)
        {
            Log.e("SELTATEC", "could not update imprint html: " + e.getMessage());
        }
    }

    /**
     * Keeps appComponentId in the argument bundle, which the framework restores when it recreates
     * the fragment.
     */
    public static ImprintDialogFragment newInstance(int appComponentId)
    {
        ImprintDialogFragment fragment = new ImprintDialogFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // fullscreen on devices smaller than XLARGE
        if (!getResources().getString(R.string.device_size).equals("XLARGE"))
        {
            // Must run in onCreate, before the dialog is built, for the fullscreen theme to apply.
            setStyle(STYLE_NORMAL,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (!getResources().getString(R.string.device_size).equals("XLARGE"))
        {
            // requestFeature only works before content is attached to the window, which is why it
            // is done here right after the dialog is created.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.createDialogView(inflater, container, savedInstanceState, R.layout.imprint_dialog,
                getString(R.string.lvb_info_imprint));

        this.webView = view.findViewById(R.id.webview_imprint);
        this.webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        if (getResources().getString(R.string.device_size).equals("XLARGE"))
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.webView.getLayoutParams();
            // 400dp converted to pixels, e.g. 800px at a density of 2.0; the cast requires the
            // WebView's parent in the layout to be a LinearLayout.
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources()
                    .getDisplayMetrics());
            this.webView.setLayoutParams(params);
        }

        TextView poweredByText1 = view.findViewById(R.id.textview_imprint_powered_by1);
        ImageView logoImage = view.findViewById(R.id.image_imprint_logo);

        // One listener shared by the "powered by" text and the logo, both opening the same fixed
        // web address in a browser.
        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
                startActivity(browser);
            }
        };
        poweredByText1.setOnClickListener(listener);
        logoImage.setOnClickListener(listener);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Rendering first shows the cached or configured text at once; the sync that follows
        // starts a new download on every resume.
        updateImprintHtml();
        syncImprint();
    }
}
