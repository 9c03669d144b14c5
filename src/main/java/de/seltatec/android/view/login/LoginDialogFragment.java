/*
 * Collects credentials in a dialog and performs the login on a background task. attemptLogin
 * validates the fields and connectivity, fills placeholders in the configured login URL template,
 * passes it through WebserviceAccessValidator and starts LoginTask. The task logs in through the
 * login provider and saves or clears the remembered credentials. Back on the main thread, a
 * success runs the callback, notifies the provider and closes the dialog, while an error is shown
 * as a toast. onCreateView reads the settings from the provider's config, prefills remembered
 * credentials and shows or hides the footer and link buttons. The dialog is fullscreen unless the
 * device is XLARGE and isDocCheckEnabled is false.
 */
package de.seltatec.android.view.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.herder.kindergartenheute.R;
import de.seltatec.android.core.security.WebserviceAccessValidator;
import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.core.utils.encryption.XOREncryption;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.common.DefaultDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import org.json.JSONException;

public class LoginDialogFragment extends DefaultDialogFragment
{
    /**
     * Static, so shared by all instances; it is assigned in onCreateView and used by LoginTask, so
     * a login can only run after a view has been created.
     */
    private static SharedPreferences preferences;

    private EditText					usernameField;
    private EditText					passwordField;
    private CheckBox					rememberCheckBox;
    /**
     * These defaults remain when reading the config in onCreateView throws.
     */
    private String						description		= "";
    private String						loginUrl		= "";
    private boolean						docCheckEnabled	= false;
    /**
     * Created in onCreateView, shown by LoginTask before the request and dismissed after it in
     * both outcomes.
     */
    protected ProgressDialog			progressDialog;
    /**
     * Optional; on success it runs before the provider is notified and the dialog is dismissed.
     */
    private Runnable					successCallback;

    private class LoginTask extends AsyncTask<String, Void, Void>
    {
        private String				url;
        private String				username;
        private String				password;
        /**
         * Carries the failure from the background thread to onPostExecute; null means success.
         */
        private Exception			error;

        public LoginTask(final String url, final String username, final String password)
        {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            try
            {
                HashMap<String, Object> loginParams = new HashMap<String, Object>();
                loginParams.put("url", this.url);
                loginParams.put("username", this.username);
                loginParams.put("password", this.password);
                app.loginProvider.login(loginParams);
                this.error = null;

                // save to preferences
                final SharedPreferences.Editor editor = preferences.edit();
                // The remembered username is the one the provider reports after login, not
                // necessarily the typed text. The password is saved only when the config's
                // "SavePassword" is true. It is passed through XOREncryption.encryptDecrypt, and
                // onCreateView applies the same call when reading it back.
                if (rememberCheckBox.isChecked())
                {
                    editor.putString("login_username",
                            app.loginProvider.getUser().getUserName());
                    if (app.loginProvider.getConfig().optBoolean("SavePassword", false))
                    {
                        editor.putString("login_password",
                                XOREncryption.encryptDecrypt(this.password));
                    }
                }
                else
                {
                    // Unchecking forgets both the username and the password.
                    editor.remove("login_username");
                    editor.remove("login_password");
                }
                editor.commit();
            }
            catch (Exception e)
            {
                // Failures during login and failures while saving preferences land here alike, so
                // either one is reported as a failed login.
                this.error = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            progressDialog.dismiss();

            if (this.error == null)
            {
                if (successCallback != null)
                {
                    successCallback.run();
                }

                app.loginProvider.notifyChanged();

                dismiss();
            }
            else
            {
                Log.e("SELTATEC", "error during login: " + this.error.getMessage());
                // Shows the exception message itself to the user as the error text.
                app.showToast(
                        this.error.getMessage(),
                        Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected void onPreExecute()
        {
            progressDialog.setMessage("Onlinezugriff läuft...");
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot close the progress dialog while the request is
            // running.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    private void attemptLogin()
    {
        // Any earlier error is hidden first, so it shows only when this attempt fails validation.
        TextView errorTextView = getDialog().findViewById(R.id.text_error);
        errorTextView.setVisibility(View.INVISIBLE);
        String username = ((EditText) getDialog().findViewById(R.id.edit_usernumber)).getText().toString();
        String password = ((EditText) getDialog().findViewById(R.id.edit_password)).getText().toString();
        String errorMessage = null;

        // The connectivity check runs only when both fields are filled; either failure shows a
        // message inline and no request is made.
        if (StringUtils.isEmpty(username) || StringUtils.isEmpty(password))
        {
            errorMessage = "Bitte füllen Sie alle Felder aus!";
        }
        else if (!WebUtils.isOnline(getActivity()))
        {
            errorMessage = getResources()
                    .getString(R.string.lvb_common_error_no_internet_connection);
        }
        if (errorMessage != null)
        {
            errorTextView.setText(errorMessage);
            errorTextView.setVisibility(View.VISIBLE);
            return;
        }

        try
        {
            // Each placeholder is replaced with a URL-encoded value. URLEncoder turns a space into
            // "+", so the password additionally maps "+" to "%20", e.g. "a b" becomes "a%20b",
            // while a username "a b" stays "a+b". A literal "+" typed in the password was already
            // encoded to "%2B" and is unaffected.
            final String url = loginUrl
                    .replace("[USERID]", URLEncoder.encode(username, "UTF-8"))
                    .replace("[PASSWORD]",
                            URLEncoder.encode(password, "UTF-8").replace("+", "%20"))
                    .replace("[APPID]",
                            URLEncoder.encode(app.getPackageName(), "UTF-8"))
                    .replace("[APPVERSION]", URLEncoder.encode(app.getVersionName(), "UTF-8"));
            String urlComplete;
            // A template with a query string passes a null parameter list; one without passes the
            // names "username" and "password".
            if (url.contains("?"))
            {
                // if url has already arguments they must not be modified
                urlComplete = WebserviceAccessValidator.createValidatedUrl(url,
                        app.configuration.getSharedSecret(), null);
            }
            else
            {
                ArrayList<String> parameters = new ArrayList<String>(Arrays
                        .asList(new String[] { "username", "password" }));
                urlComplete = WebserviceAccessValidator.createValidatedUrl(url,
                        app.configuration.getSharedSecret(), parameters);
            }

            // The raw password goes along as well, since LoginTask needs it for the login call and
            // for saving.
            new LoginTask(urlComplete, username, password).execute();
        }
        catch (UnsupportedEncodingException e)
        {
            // Java requires every platform to support UTF-8, so this path only satisfies the
            // checked exception.
            Log.e("SELTATEC", "could not create login url: " + Log.getStackTraceString(e));
        }
    }

    public static LoginDialogFragment newInstance(int appComponentId)
    {
        LoginDialogFragment fragment = new LoginDialogFragment();
        Bundle args = new Bundle();
        args.putInt("appComponentId", appComponentId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs to be set before a login completes to take effect; a null callback is simply skipped.
     */
    public void setSuccessCallback(final Runnable callback)
    {
        this.successCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // fullscreen on devices smaller than XLARGE or with DocCheck login
        if (!getResources().getString(R.string.device_size).equals("XLARGE")
                || app.loginProvider.isDocCheckEnabled())
        {
            setStyle(STYLE_NORMAL,
                    android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This condition must match the one in onCreate so the theme and the window flags agree.
        if (!getResources().getString(R.string.device_size).equals("XLARGE")
                || app.loginProvider.isDocCheckEnabled())
        {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            // docCheckEnabled is read first, so it is set even if the getString calls after it
            // throw; a missing "Url" also leaves description at its default.
            docCheckEnabled = app.loginProvider.isDocCheckEnabled();
            loginUrl = app.loginProvider.getConfig().getString("Url");
            description = app.loginProvider.getConfig().getString("Description");
        }
        catch (JSONException e1)
        {
            Log.e("SELTATEC", "failed to read login settings text from configuration: "
                    + Log.getStackTraceString(e1));
        }

        View view = super.createDialogView(inflater, container, savedInstanceState,
                R.layout.login_dialog, "Anmeldung");

        LinearLayout footer_login = view.findViewById(R.id.footer_login);

        // description
        final TextView descriptionView = view.findViewById(R.id.text_intro);
        descriptionView.setText(this.description);

        // login button
        Button loginButton = view.findViewById(R.id.login_button_save);
        loginButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                attemptLogin();
            }
        });

        this.rememberCheckBox = view.findViewById(R.id.checkbox_login_remember);

        // Bound to the hosting activity; LoginTask shows and dismisses this instance.
        progressDialog = new ProgressDialog(getActivity());
        this.rememberCheckBox = view.findViewById(R.id.checkbox_login_remember);
        this.usernameField = view.findViewById(R.id.edit_usernumber);
        this.passwordField = view.findViewById(R.id.edit_password);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String username = preferences.getString("login_username", null);
        String password = preferences.getString("login_password", null);
        // Prefill depends on the username alone: a stored password without a username is ignored,
        // and the checkbox is ticked only when a username was remembered.
        if (StringUtils.isNotEmpty(username))
        {
            this.usernameField.setText(username);
            this.passwordField.setText(StringUtils.isNotEmpty(password) ? XOREncryption
                    .encryptDecrypt(password) : "");
            this.rememberCheckBox.setChecked(true);
        }
        else
        {
            this.usernameField.setText("");
            this.passwordField.setText("");
            this.rememberCheckBox.setChecked(false);
        }

        UIUtils.styleCheckBox(rememberCheckBox, getActivity());

        if (docCheckEnabled)
        {
            // Here applyVisibility gets INVISIBLE, and the imprint and terms buttons open
            // "UrlImprint" and "UrlTerms", which default to an empty string when absent.
            applyVisibility(view, View.INVISIBLE);

            // imprint button
            Button imprintButton = view.findViewById(R.id.login_button_imprint);
            imprintButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    String url = app.loginProvider.getConfig().optString("UrlImprint", "");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });

            // terms button
            Button termsButton = view.findViewById(R.id.login_button_terms);
            termsButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View arg0)
                {
                    String url = app.loginProvider.getConfig().optString("UrlTerms", "");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            });
        }
        else
        {
            // hide footer and DocCheck button
            footer_login.setVisibility(View.GONE);
            TextView doccheck_button = view.findViewById(R.id.login_button_doccheck);
            doccheck_button.setVisibility(View.GONE);
        }

        // Button Registrieren
        Button registerButton = view.findViewById(R.id.login_button_register);
        // A null fallback together with isNotBlank hides the button when "UrlRegister" is missing
        // or blank.
        final String registerUrl = app.loginProvider.getConfig().optString("UrlRegister", null);
        if (StringUtils.isNotBlank(registerUrl))
        {
            registerButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registerUrl));
                    startActivity(intent);
                }
            });
        }
        else
        {
            registerButton.setVisibility(Button.GONE);
        }

        // Button Zugangsdaten vergessen
        Button resetPasswordButton = view.findViewById(R.id.login_button_reset_password);
        // Same pattern as the register button, keyed on "UrlResetPassword".
        final String resetPasswordUrl = app.loginProvider.getConfig().optString("UrlResetPassword", null);
        if (StringUtils.isNotBlank(resetPasswordUrl))
        {
            resetPasswordButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resetPasswordUrl));
                    startActivity(intent);
                }
            });
        }
        else
        {
            resetPasswordButton.setVisibility(Button.GONE);
        }

        return view;
    }
}
