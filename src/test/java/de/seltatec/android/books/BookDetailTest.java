package de.seltatec.android.books;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.ShadowRetrofitPlatform;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.login.ShadowXmlSax;
import de.seltatec.android.model.User;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowXmlSax.class, ShadowRetrofitPlatform.class}, instrumentedPackages = "retrofit2")
public class BookDetailTest
{
    @Rule
    public final TestContentServer server = new TestContentServer();

    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    private final Realm realm = Realm.getDefaultInstance();

    @Test
    public void purchaseDialogShowsPriceAndSizeBuyLeavesTheBookUnpaidAndOnlyASignedPurchaseUnlocksIt() throws Exception
    {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        app.configuration.getStoreProvider().getJSONObject("Parameters").put("PublicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        BookDetailActivity activity = openBook("kh-2024-01");
        activity.findViewById(R.id.button_book_detail_buy).performClick();
        DialogFragment dialog = dialog(activity, "shopDownloadDialog");
        await(() -> dialog.getView().findViewById(R.id.scrollview_shop_download).getVisibility() == View.VISIBLE);
        assertEquals("12,99 €", text(dialog.getView(), R.id.textview_shop_download_price).replace('\u00a0', ' '));
        assertEquals("1,3 KB", text(dialog.getView(), R.id.textview_shop_download_size));
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.textview_shop_download_free_for_subcribers).getVisibility());

        dialog.getView().findViewById(R.id.button_shop_download_buy).performClick();
        await(() -> dialog.getDialog() == null);
        assertFalse(book("kh-2024-01").isPaid());

        handInPurchase("kh-2024-01", keys.getPrivate());
        await(() -> book("kh-2024-01").isPaid());
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book("kh-2024-01").getInstallationState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_book_detail_download).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_book_detail_buy).getVisibility());
    }

    @Test
    public void purchasesWithoutTheConfiguredKeysSignatureAreRefused() throws Exception
    {
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        openBook("kh-2024-01");
        handInPurchase("kh-2024-01", other.getPrivate());   // shipped settings: no key
        idle(20);
        assertFalse(book("kh-2024-01").isPaid());
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        app.configuration.getStoreProvider().getJSONObject("Parameters").put("PublicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        Robolectric.buildActivity(MainActivity.class).setup();
        handInPurchase("kh-2024-01", other.getPrivate());
        idle(20);
        assertFalse(book("kh-2024-01").isPaid());
    }

    @Test
    public void subscriptionUnlockLogsInFirstAndMakesTheGrantedBookPaidAndPending() throws Exception
    {
        BookDetailActivity activity = openBook("kh-2024-02");
        activity.findViewById(R.id.button_book_detail_subscription).performClick();
        DialogFragment dialog = dialog(activity, "shopDownloadDialog");
        dialog.getView().findViewById(R.id.button_shop_download_login).performClick();
        View login = dialog(activity, "loginDialog").getView();
        ((EditText) login.findViewById(R.id.edit_usernumber)).setText("erzieherin");
        ((EditText) login.findViewById(R.id.edit_password)).setText("kita-2024");
        login.findViewById(R.id.login_button_save).performClick();

        await(() -> book("kh-2024-02").isPaid());
        await(() -> dialog.getDialog() == null);
        assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book("kh-2024-02").getInstallationState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_book_detail_download).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_book_detail_subscription).getVisibility());
    }

    @Test
    public void bothStoreProvidersGrantDenyOrReportAnErrorAsTheServerAnswers() throws Exception
    {
        BookDetailActivity activity = openBook("kh-2024-01");
        for (String provider : new String[] {"DefaultStoreProvider", "HerderStoreProvider"})
        {
            app.configuration.getStoreProvider().put("ProviderClass", "de.seltatec.android.store." + provider);
            Method init = SeltatecAndroidApplication.class.getDeclaredMethod("initStoreProvider");
            init.setAccessible(true);
            init.invoke(app);
            assertEquals(provider, app.storeProvider.getClass().getSimpleName());

            validate(activity, "gast", "gast-2024");
            assertFalse(book("kh-2024-01").isPaid());
            assertTrue(toast().startsWith("Sie können derzeit leider noch nicht auf diesen Titel zugreifen."));

            validate(activity, "erzieherin", "falsch");
            assertFalse(book("kh-2024-01").isPaid());
            assertTrue(toast().startsWith("Es ist ein Fehler aufgetreten."));

            validate(activity, "erzieherin", "kita-2024");
            assertTrue(book("kh-2024-01").isPaid());
            assertEquals(Book.InstallationState.DOWNLOADPENDING.getValue(), book("kh-2024-01").getInstallationState());
            Book book = book("kh-2024-01");
            realm.executeTransaction(r -> {
                book.setPaid(false);
                book.setInstallationState(Book.InstallationState.NONE.getValue());
            });
        }
    }

    @Test
    public void aFailedDownloadGoesBackToPendingAndACompletedOneLandsInTheBooksDirectory() throws Exception
    {
        BookDetailActivity activity = openBook("kh-sprache-spezial");
        download(activity, DownloadManager.STATUS_FAILED);
        await(() -> book("kh-sprache-spezial").getInstallationState() == Book.InstallationState.DOWNLOADPENDING.getValue());
        assertEquals("Der Download von „Sonderheft Sprache“ ist fehlgeschlagen.", toast());

        File file = download(activity, DownloadManager.STATUS_SUCCESSFUL);
        await(() -> "„Sonderheft Sprache“ wurde heruntergeladen.".equals(toast()));
        assertEquals(Book.InstallationState.DOWNLOADED.getValue(), book("kh-sprache-spezial").getInstallationState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_book_detail_open).getVisibility());
        assertFalse(file.exists());
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/content/kh-sprache-spezial/heft.pdf").toPath()),
                Files.readAllBytes(new File(app.booksPath, "kh-sprache-spezial.pdf").toPath()));
    }

    @Test
    public void aDownloadedBookOpensInTheReader() throws Exception
    {
        BookDetailActivity activity = openBook("kh-sprache-spezial");
        download(activity, DownloadManager.STATUS_SUCCESSFUL);
        await(() -> book("kh-sprache-spezial").getInstallationState() == Book.InstallationState.DOWNLOADED.getValue());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.openBook("kh-sprache-spezial", main, null, null, false, null, null, true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderContainerActivity.class.getName(), intent.getComponent().getClassName());
        ReaderContainerActivity reader = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup().get();
        assertEquals("Sonderheft Sprache", text(reader.getWindow().getDecorView(), R.id.textview_reader_title));
    }

    /** Starts the app, loads the server's channel index and opens the book's detail screen. */
    private BookDetailActivity openBook(String id) throws Exception
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        app.libraryProvider.loadChannelIndex(true);
        await(() -> book(id) != null);
        return Robolectric.buildActivity(BookDetailActivity.class, new Intent().putExtra("bookId", id)).setup().get();
    }

    private void validate(BookDetailActivity activity, String name, String password) throws Exception
    {
        User user = new User();
        user.setUserName(name);
        user.setPassword(password);
        boolean[] done = {false};
        app.storeProvider.validateSubscription(user, "kh-2024-01", activity, () -> done[0] = true);
        await(() -> done[0]);
    }

    /** Presses Download, then does the system's part: fetches the file as requested, reports the status. */
    private File download(BookDetailActivity activity, int status) throws Exception
    {
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // a device numbers downloads from 1; Robolectric from 0, the downloadId every other book holds
        if (shadowOf(manager).getRequestCount() == 0)
            manager.enqueue(new DownloadManager.Request(Uri.parse(server.url("/"))));
        activity.findViewById(R.id.button_book_detail_download).performClick();
        long id = book("kh-sprache-spezial").getDownloadId();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
        assertEquals(Pair.create("Authorization", "Basic a2lnYS1jb250ZW50OmluaGFsdC0yMDI0"), request.getRequestHeaders().get(0));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        request.getRequestHeaders().forEach(header -> connection.setRequestProperty(header.first, header.second));
        File file = new File(request.getDestination().getPath());
        try (InputStream in = connection.getInputStream())
        {
            FileUtils.copyInputStreamToFile(in, file);
        }
        request.setTotalSize(file.length());
        request.setBytesSoFar(file.length());
        request.setStatus(status);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(1);
        return file;
    }

    /** Hands the stand-in for Play a purchase of the product signed with the key, as Play would after a purchase flow. */
    private static void handInPurchase(String productId, PrivateKey key) throws Exception
    {
        String json = "{\"productId\":\"" + productId + "\",\"purchaseState\":0,\"purchaseToken\":\"token-" + productId + "\",\"acknowledged\":false}";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(json.getBytes("UTF-8"));
        Method handIn = BillingClient.class.getDeclaredMethod("handInPurchase", Purchase.class);
        handIn.setAccessible(true);
        handIn.invoke(null, new Purchase(json, Base64.encodeToString(signature.sign(), Base64.NO_WRAP)));
    }

    private Book book(String id)
    {
        realm.refresh();
        return realm.where(Book.class).equalTo("id", id).findFirst();
    }

    private static DialogFragment dialog(BookDetailActivity activity, String tag) throws Exception
    {
        idle(1);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String toast()
    {
        return ShadowToast.getLatestToast() == null ? null : text(ShadowToast.getLatestToast().getView(), R.id.text);
    }

    private static void idle(int rounds) throws InterruptedException
    {
        for (int round = 0; round < rounds; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    private static void await(BooleanSupplier condition) throws InterruptedException
    {
        for (int round = 0; round < 800 && !condition.getAsBoolean(); round++)
            idle(1);
        assertTrue(condition.getAsBoolean());
    }
}
