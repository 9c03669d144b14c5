/*
 * Opens the imprint dialog from MainActivity's options menu while the test content server runs,
 * and checks the downloaded imprint. The text must reach the dialog's WebView with the terms
 * section included and also be cached in the default SharedPreferences under a language-suffixed
 * key. The second test closes the dialog before the download ends and still expects the cached
 * text, so the download and caching do not depend on the dialog staying open. LoginTest.await
 * polls a condition while the background download runs.
 */
package de.seltatec.android.view.imprint;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import de.herder.kindergartenheute.R;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.login.LoginTest;
import de.seltatec.android.view.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImprintDialogTest
{
    @Rule
    public final TestContentServer server = new TestContentServer();

    @Test
    public void imprintFromTheMenuShowsTheDownloadedTextWithTheTerms() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu item 2 opens the imprint dialog, whose fragment is then found by its tag.
        shadowOf(activity).clickMenuItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("imprintDialog");
        WebView webView = dialog.getView().findViewById(R.id.webview_imprint);

        // Waits until the loaded HTML contains the server's contact line, which shows the
        // downloaded text, not a built-in one, was loaded.
        LoginTest.await(() -> shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("E-Mail: info@localhost"));
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The terms section must be joined to the imprint in the same HTML.
        assertTrue(html, html.contains("Datenschutz und Nutzungsbedingungen</b>"));
        assertTrue(html, html.contains("Wir verarbeiten Ihre Daten"));
        // The cache key ends in _de, the language of the stored text.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("lvb_preferences_imprint_de", "").contains("info@localhost"));
    }

    @Test
    public void imprintClosedBeforeItsDownloadEndsKeepsTheDownloadedText() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(2);
        // Runs the pending transaction so the dialog fragment exists and can be found before it is
        // dismissed.
        activity.getSupportFragmentManager().executePendingTransactions();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("imprintDialog")).dismiss();
        // Completes the dismissal before waiting, so the download has to finish with the dialog
        // gone.
        activity.getSupportFragmentManager().executePendingTransactions();

        LoginTest.await(() -> PreferenceManager.getDefaultSharedPreferences(activity).getString("lvb_preferences_imprint_de", "").contains("info@localhost"));
    }
}
