/*
 * Shows a dialog that signs an e-mail address up for a newsletter with a single HTTP request.
 * onCreateView builds the view, takes the URL template from the app component's settings when
 * present, and wires the save button. A tap validates the address, checks connectivity, signs the
 * parameters with an MD5 checksum, fills the template and sends it asynchronously through
 * Retrofit. The save button stays disabled while a request is running, and both callbacks enable
 * it again.
 */
package de.seltatec.android.view.newsletter;

import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.herder.kindergartenheute.R;
import de.seltatec.android.common.retrofit.ScalarService;
import de.seltatec.android.core.utils.encryption.MD5Utils;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.common.DefaultDialogFragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NewsletterDialogFragment extends DefaultDialogFragment {

  private EditText emailField;

  private TextView introView;
  private Button saveButton;
  private TextView errorView;

  /**
   * The [EMAIL], [NEWSLETTERID] and [CHECKSUM] placeholders are filled by plain string
   * replacement, so a template without one of them simply leaves out that value.
   */
  private String urlTemplate = "https://appsapi.publisher.example/sys/newsletter.aspx?email=[EMAIL]&liste=[NEWSLETTERID]&checksum=[CHECKSUM]";
  private String checksumKey = "YOUR_CHECKSUM_KEY";

  /**
   * Uses the platform's e-mail pattern, and an empty field does not match it, so the error text is
   * shown.
   */
  private boolean isValidEmail(String email) {
    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  /**
   * The component id goes into the arguments bundle under "appComponentId", so it survives the
   * fragment being recreated.
   */
  public static NewsletterDialogFragment newInstance(int appComponentId) {
    NewsletterDialogFragment fragment = new NewsletterDialogFragment();

    Bundle args = new Bundle();
    args.putInt("appComponentId", appComponentId);
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = createDialogView(inflater, container, savedInstanceState, R.layout.newsletter_dialog, "Newsletter-Anmeldung");
    // The sign-up address may be set in the component's settings (key "NewsletterUrl").
    urlTemplate = app.getAppComponent(appComponentId).getSettings().optString("NewsletterUrl", urlTemplate);

    emailField = rootView.findViewById(R.id.edittext_newsletter_email);
    introView = rootView.findViewById(R.id.textview_newsletter_intro);
    saveButton = rootView.findViewById(R.id.button_newsletter_save);
    errorView = rootView.findViewById(R.id.textview_newsletter_error);

    // Built as HTML so that Html.fromHtml shows the heading in bold with a blank line after it.
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("<b>");
    stringBuilder.append("Der kindergarten heute-Newsletter");
    stringBuilder.append("</b>");
    stringBuilder.append("<br><br>");
    stringBuilder.append("Entdecken Sie in unserem monatlichen Gratis-Newsletter kostbare Anregungen.");
    introView.setText(Html.fromHtml(stringBuilder.toString()));

    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Hides any error left from an earlier tap before the new attempt.
        NewsletterDialogFragment.this.errorView.setVisibility(View.GONE);

        String email = NewsletterDialogFragment.this.emailField.getText().toString();
        if (!isValidEmail(email)) {
          NewsletterDialogFragment.this.errorView.setVisibility(View.VISIBLE);
          NewsletterDialogFragment.this.errorView.setText("Bitte geben Sie eine g\u00fcltige E-Mail-Adresse an.");
        } else {
          if (!WebUtils.isNetworkAvailable(getActivity())) {
            toastHelper.showToast("Für diese Aktion ist eine Internetverbindung erforderlich.", Toast.LENGTH_LONG);
            return;
          }

          // Disabled before sending so that repeated taps cannot start a second request while one
          // is running.
          saveButton.setEnabled(false);

          // checksum over the request parameters and the shared key
          String checksum = "email" + email
            + "liste" + "NewsletterKIGA"
            + "code" + checksumKey;
          checksum = MD5Utils.md5(checksum);

          String url = urlTemplate.replace("[EMAIL]", Uri.encode(email)).replace("[CHECKSUM]", checksum).replace("[NEWSLETTERID]", "NewsletterKIGA");

          // A new Retrofit instance is built on each tap. Retrofit needs a base URL in order to
          // build, and the scalars converter lets the reply be read as a plain String.
          ScalarService scalarService = new Retrofit.Builder()
            .addConverterFactory(ScalarsConverterFactory.create())
            .baseUrl("https://appsapi.publisher.example")
            .build()
            .create(ScalarService.class);

          Call<String> call = scalarService.fetchText(url);

          call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
              // Success needs a 2xx status and a body of exactly OK, so a reply such as "OK\n" or
              // an error text sent with status 200 counts as a failure.
              if (response.isSuccessful() && "OK".equals(response.body())) {
                toastHelper.showToast("Anmeldung erfolgreich. Bitte best\u00e4tigen Sie die Anmeldung mit dem Link, den wir an Ihre E-Mail-Adresse gesendet haben.", Toast.LENGTH_LONG);
                dismiss();
              } else {
                NewsletterDialogFragment.this.errorView.setVisibility(View.VISIBLE);
                NewsletterDialogFragment.this.errorView.setText("Anmeldung nicht erfolgreich. Bitte versuchen Sie es sp\u00e4ter noch einmal.");
              }
              saveButton.setEnabled(true);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
              NewsletterDialogFragment.this.errorView.setVisibility(View.VISIBLE);
              NewsletterDialogFragment.this.errorView.setText("Anmeldung nicht erfolgreich. Bitte versuchen Sie es sp\u00e4ter noch einmal.");
              saveButton.setEnabled(true);
            }
          });
        }
      }
    });

    return rootView;
  }
}
