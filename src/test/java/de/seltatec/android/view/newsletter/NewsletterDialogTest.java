/*
 * Drives the newsletter sign-up dialog of MainActivity against the test content server, whose
 * newsletter handler records subscribers per list. The request goes through Retrofit, so the
 * configuration adds a Retrofit shadow and instruments the retrofit2 package, which Robolectric
 * needs before it can apply that shadow. An address without a domain dot must be refused in the
 * dialog without reaching the server; a valid address with a plus sign must reach the server,
 * close the dialog and show a success toast.
 */
package de.seltatec.android.view.newsletter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import contentserver.NewsletterHandler;
import de.herder.kindergartenheute.R;
import de.seltatec.android.ShadowRetrofitPlatform;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.login.LoginTest;
import de.seltatec.android.view.MainActivity;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class NewsletterDialogTest
{
    @Rule
    public final TestContentServer server = new TestContentServer();

    @Test
    public void signUpRefusesAnInvalidAddressThenReachesTheServerAndShowsSuccess() throws Exception
    {
        // The handler registered for the newsletter path, read later to see which addresses
        // arrived.
        NewsletterHandler handler = (NewsletterHandler) server.server.getHandler("/newsletter");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showNewsletter();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("newsletterDialog");
        View view = dialog.getView();
        EditText email = view.findViewById(R.id.edittext_newsletter_email);
        TextView error = view.findViewById(R.id.textview_newsletter_error);

        // An address whose domain has no dot is rejected and the error text becomes visible.
        email.setText("erzieherin@kita");
        view.findViewById(R.id.button_newsletter_save).performClick();
        LoginTest.await(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Bitte geben Sie eine g\u00fcltige E-Mail-Adresse an.", error.getText().toString());
        // Gives a wrongly sent request time to arrive before checking that the list is still
        // empty.
        Thread.sleep(200);
        assertEquals(Collections.emptyList(), handler.getSubscribers("NewsletterKIGA"));

        // The plus sign must pass both the dialog's check and the request unchanged, as the stored
        // address equals the entered one.
        email.setText("erzieherin+kita@example.org");
        view.findViewById(R.id.button_newsletter_save).performClick();
        // The dialog is closed once the sign-up succeeds, which getDialog returning null shows.
        LoginTest.await(() -> dialog.getDialog() == null);
        assertEquals(Arrays.asList("erzieherin+kita@example.org"), handler.getSubscribers("NewsletterKIGA"));
        // The toast uses a custom view, so its text is read from the TextView with id text.
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertTrue(toastText.getText().toString().startsWith("Anmeldung erfolgreich."));
    }
}
