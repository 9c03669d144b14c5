/*
 * Robolectric tests of logging in through the main activity's menu dialog. They check what a
 * successful login changes: the current user and permissions, which books the shop grid shows, and
 * the remembered credentials. They also cover logout, a refused password with its message and
 * account buttons, and a second XML answer format chosen by the login config's APIClass. The
 * remaining tests call the two login parsers directly on fixed XML and check the checksum added to
 * webservice URLs. Background work posts results back to the main looper, so await keeps idling it
 * until a condition holds. submit and shopBooks drive and read the real views by resource id.
 */
package de.seltatec.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.core.security.WebserviceAccessValidator;
import de.seltatec.android.core.utils.encryption.XOREncryption;
import de.seltatec.android.core.xml.DefaultLoginParser;
import de.seltatec.android.core.xml.LoginParser;
import de.seltatec.android.core.xml.SoneparLoginParser;
import de.seltatec.android.model.SoneparUser;
import de.seltatec.android.model.User;
import de.seltatec.android.view.MainActivity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXmlSax.class)
public class LoginTest
{
    @Rule
    public final TestContentServer server = new TestContentServer();

    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    /**
     * The remember option is checked through the login_username and login_password keys of these
     * default preferences.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Runs the main looper until the condition holds (background work posts back to it). */
    public static void await(BooleanSupplier condition) throws InterruptedException
    {
        // At most 200 rounds of 50 ms cap the wait at about ten seconds. The final idle runs
        // anything posted during the last sleep, and the assert fails the test if the condition
        // never held.
        for (int round = 0; round < 200 && !condition.getAsBoolean(); round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the login dialog from the menu unless it is open, fills it and presses its login button. */
    private static DialogFragment submit(MainActivity activity, String user, String password, boolean remember)
    {
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog can already be open, when a test opened it with its own callback, and
        // clicking menu item 1 again would not reach it. The same item logs out while a user is
        // logged in.
        if (activity.getSupportFragmentManager().findFragmentByTag("loginDialog") == null)
            shadowOf(activity).clickMenuItem(1);
        // The idle lets the fragment transaction run, so the dialog and its view exist before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loginDialog");
        View view = dialog.getView();
        ((EditText) view.findViewById(R.id.edit_usernumber)).setText(user);
        ((EditText) view.findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) view.findViewById(R.id.checkbox_login_remember)).setChecked(remember);
        view.findViewById(R.id.login_button_save).performClick();
        // The dialog is returned so callers can wait for it to close after a success, or check
        // that it stays open after a refusal.
        return dialog;
    }

    /** The texts of the shop grid's cards, one line each. */
    private static String shopBooks(MainActivity activity)
    {
        RecyclerView list = activity.getCurrentFragment().getView().findViewById(R.id.recyclerview_shop_list);
        // Measuring and laying out the list explicitly at 1000 by 4000 pixels makes it create its
        // card views now. Cards beyond that area would be missing from the text.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        StringBuilder texts = new StringBuilder();
        for (int index = 0; index < list.getChildCount(); index++)
            texts.append(((TextView) list.getChildAt(index).findViewById(R.id.textview_book_title)).getText()).append('\n');
        return texts.toString();
    }

    @Test
    public void loginFromTheMenuKeepsTheUserWithPermissionsRemembersAndLogsOut() throws Exception
    {
        // The setting hides shop books the user lacks permission for, so the title that needs a
        // permission is absent until someone with it logs in.
        app.getAppComponent(1).getSettings().put("HideUnauthorizedPublications", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showAppComponent(1);
        await(() -> shopBooks(activity).contains("Krippe: Der Start"));
        String openBooks = shopBooks(activity);
        assertFalse(openBooks.contains("Sonderheft Sprache"));

        DialogFragment dialog = submit(activity, "erzieherin", "kita-2024", true);
        // A successful login closes the dialog, and waiting for that is also the point at which
        // the user object is set.
        await(() -> dialog.getDialog() == null);

        User user = app.loginProvider.getUser();
        assertEquals("erzieherin", user.getUserName());
        assertEquals("1", user.getPermissions().get("KH_PLUS"));
        assertEquals(1, user.getPermissions().size());
        // With the permission granted, the grid shows exactly the one restricted title.
        await(() -> shopBooks(activity).equals("Sonderheft Sprache\n"));
        assertEquals("erzieherin", prefs.getString("login_username", null));
        // The password is stored XOR-encoded, and applying encryptDecrypt again with the same key
        // gives back the plain text.
        assertEquals("kita-2024", XOREncryption.encryptDecrypt(prefs.getString("login_password", null)));

        // With a user logged in, the same menu item logs out at once, without background work, and
        // the grid returns to its earlier list.
        shadowOf(activity).clickMenuItem(1);
        assertNull(app.loginProvider.getUser());
        await(() -> shopBooks(activity).equals(openBooks));

        shadowOf(activity).clickMenuItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View view = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("loginDialog")).getView();
        // Because the last login was remembered, the reopened dialog is filled with the saved name
        // and password.
        assertEquals("erzieherin", ((EditText) view.findViewById(R.id.edit_usernumber)).getText().toString());
        assertEquals("kita-2024", ((EditText) view.findViewById(R.id.edit_password)).getText().toString());
        // Logging in again with remember unchecked removes both saved keys instead of keeping the
        // old values.
        submit(activity, "erzieherin", "kita-2024", false);
        await(() -> app.loginProvider.getUser() != null);
        assertNull(prefs.getString("login_username", null));
        assertNull(prefs.getString("login_password", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndTheAccountButtonsOpenTheirUrls() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogFragment dialog = submit(activity, "erzieherin", "falsch", true);
        // A refused login reports through a toast, so the test waits for one to appear.
        await(() -> ShadowToast.getLatestToast() != null);

        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        // The toast shows the server's own error text.
        assertEquals("Benutzername oder Passwort ist falsch.", toastText.getText().toString());
        assertNull(app.loginProvider.getUser());
        // The dialog stays open so the user can try again, and nothing is saved even though
        // remember was checked.
        assertTrue(dialog.getDialog().isShowing());
        assertNull(prefs.getString("login_username", null));

        // Each account button starts an activity whose data URI is the matching path on the local
        // server.
        dialog.getView().findViewById(R.id.login_button_register).performClick();
        assertEquals(server.url("/register"), shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.getView().findViewById(R.id.login_button_reset_password).performClick();
        assertEquals(server.url("/reset-password"), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void soneparFormatLogsInWhenApiClassNamesIt() throws Exception
    {
        // Naming the parser class in APIClass switches the answer format. The extra query on the
        // Url asks the local server for that format and carries an [APPID] placeholder.
        app.loginProvider.getConfig().put("APIClass", SoneparLoginParser.class.getName())
                .put("Url", app.loginProvider.getConfig().getString("Url") + "?format=sonepar&app=[APPID]");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        boolean[] called = {false};
        // Opening the dialog with a callback means submit finds it already present and skips the
        // menu. The flag is set once the login has completed.
        app.loginProvider.showLoginDialog(activity.getSupportFragmentManager(), () -> called[0] = true);
        submit(activity, "leitung", "leitung-2024", false);
        await(() -> called[0]);

        // The alternative format yields its own User subclass, with two permissions instead of
        // one.
        assertTrue(app.loginProvider.getUser() instanceof SoneparUser);
        assertEquals("1", app.loginProvider.getUser().getPermissions().get("KH_ARCHIV"));
        assertEquals(2, app.loginProvider.getUser().getPermissions().size());
    }

    private static String failure(Class<? extends LoginParser> parser, String xml) throws Exception
    {
        try
        {
            parser.getConstructor(java.io.InputStream.class)
                    .newInstance(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).parseLogin();
        }
        catch (Exception e)
        {
            return e.getMessage();
        }
        fail("login accepted: " + xml);
        return null;
    }

    @Test
    public void parsersRefuseFailedAnswersWithTheServersOrTheGeneralMessage() throws Exception
    {
        // The general message is used whenever the answer gives no usable error text of its own.
        String general = "Ihre Anmeldung war leider nicht erfolgreich. Bitte überprüfen Sie Ihre Anmeldedaten.";
        String sonepar = "de.idon.seltatec.custom.sonepar.model.CustomerLoginResult";
        assertEquals("Gesperrt", failure(DefaultLoginParser.class, "<login><success>false</success><errorMessage>Gesperrt</errorMessage></login>"));
        // An errorMessage holding only a blank counts as missing, so the general text is used.
        assertEquals(general, failure(DefaultLoginParser.class, "<login><success>false</success><errorMessage> </errorMessage></login>"));
        // An upper-case TRUE with no other data is still refused with the general text.
        assertEquals(general, failure(DefaultLoginParser.class, "<login><success>TRUE</success></login>"));
        // An answer that is not the expected XML, such as an HTML error page, is refused the same
        // way.
        assertEquals(general, failure(DefaultLoginParser.class, "<html>Fehler 500"));
        assertEquals("Gesperrt", failure(SoneparLoginParser.class, "<" + sonepar + "><success>false</success><errorMessage>Gesperrt</errorMessage></" + sonepar + ">"));
        assertEquals(general, failure(SoneparLoginParser.class, "<" + sonepar + "><success>false</success></" + sonepar + ">"));
        // The alternative parser refuses the default format's login root even when success is
        // true.
        assertEquals(general, failure(SoneparLoginParser.class, "<login><success>true</success></login>"));
    }

    @Test
    public void loginUrlsAreSignedOverTheirPathOrTheirOwnQuery()
    {
        // md5 of "usernamejo schmidpasswordge+heimcodekiga-webservice-2024", then of "formatsoneparappde.xcodekiga-webservice-2024"
        assertEquals("http://h/login/jo+schmid/ge%2Bheim?checksum=bb4a71b4a251252d9c140ff66bc4966d",
                WebserviceAccessValidator.createValidatedUrl("http://h/login/jo+schmid/ge%2Bheim", "kiga-webservice-2024", Arrays.asList("username", "password")));
        // With null names, the URL's own query pairs are hashed as name followed by value, then
        // the key. The checksum is added with "&" because a query already exists.
        assertEquals("http://h/login/jo/pw?format=sonepar&app=de.x&checksum=8a4db0983abdff66c605cacdf69f5d12",
                WebserviceAccessValidator.createValidatedUrl("http://h/login/jo/pw?format=sonepar&app=de.x", "kiga-webservice-2024", null));
    }
}
