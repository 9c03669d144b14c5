/*
 * Robolectric tests of MainActivity's scanner component and of the internal basket provider, run
 * against the test content server with Retrofit callbacks on the main looper. ZXing draws barcode
 * and QR pictures into temporary PNG files, and the camera_image_file system property names the
 * picture the app's camera sees, so changing it mid-test makes later frames show another code.
 * scan starts the app on the scanner component, and awaitPopup advances the looper clock until a
 * popup appears that it has not returned before and that holds a given view. The field lastPopup
 * is shared by awaitPopup and click, which is why successive waits only accept newer popups.
 */
package de.seltatec.android.basket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.ShadowRetrofitPlatform;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.domain.basket.InternalBasket;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.MainActivity;
import de.seltatec.android.view.books.BookDetailActivity;
import de.seltatec.android.view.html.ExternalWebViewActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;

import io.realm.Realm;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The scanner component of MainActivity (fed by the camera stand-in with code pictures made here) and its basket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRetrofitPlatform.class, instrumentedPackages = "retrofit2")
public class ScannerAndBasketTest
{
    /**
     * Started before each test and stopped after it, so the configured product and book URLs reach
     * this test's loopback port.
     */
    @Rule
    public final TestContentServer server = new TestContentServer();
    /**
     * Holds the generated pictures and is deleted after each test.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * TITLE is only in the product detail popup and STATUS only in the status popup, so awaitPopup
     * can tell the two apart.
     */
    private static final int TITLE = R.id.textview_productsearch_detail_title, STATUS = R.id.textview_productsearch_status_title;

    private MainActivity activity;
    /**
     * The popup last returned by awaitPopup or recorded by click.
     */
    private PopupWindow lastPopup;

    @After
    public void tearDown()
    {
        // The property is global to the JVM; clearing it keeps one test's picture from reaching
        // the camera in the next test.
        System.clearProperty("camera_image_file");
    }

    @Test
    public void anEan13PictureShowsItsProductAndFramesWaitUntilThePopupIsRead() throws Exception
    {
        AtomicInteger searches = new AtomicInteger();
        // Wraps the server's product handler so the test can count how many backend searches reach
        // the server.
        server.server.register("/products/backend/", exchange -> {
            searches.incrementAndGet();
            new contentserver.ProductHandler(server.server).handle(exchange);
        });
        scan(picture("4012345000016", BarcodeFormat.EAN_13));
        PopupWindow popup = awaitPopup(TITLE);
        assertEquals("Fingerfarben 6er-Set", text(popup, TITLE));
        assertEquals("Artikelnummer: ART-1001", text(popup, R.id.textview_productsearch_detail_articlenumber));
        assertTrue(text(popup, R.id.textview_productsearch_detail_description).startsWith("Sechs leuchtende Fingerfarben"));
        View description = popup.getContentView().findViewById(R.id.layout_productsearch_detail_description);
        assertEquals(View.GONE, description.getVisibility());
        // The full view button toggles the description between GONE and VISIBLE: one click opens
        // it and a second click hides it again.
        popup.getContentView().findViewById(R.id.button_productsearch_detail_fullview).performClick();
        assertEquals(View.VISIBLE, description.getVisibility());
        popup.getContentView().findViewById(R.id.button_productsearch_detail_fullview).performClick();
        assertEquals(View.GONE, description.getVisibility());
        // The camera keeps delivering the same frame, yet there is one search so far and still one
        // after 800 ms more. A second search of the same code only comes with the next new detail
        // popup.
        assertEquals(1, searches.get());
        idle(800);
        assertEquals(1, searches.get());
        awaitPopup(TITLE);
        assertEquals(2, searches.get());
    }

    @Test
    public void anUnknownCodeShowsNotFoundAndAFailedSearchAnError() throws Exception
    {
        // The server's data has no product for this code, so the search ends in the not found
        // status.
        scan(picture("4012345000047", BarcodeFormat.EAN_13));
        PopupWindow popup = awaitPopup(STATUS);
        assertEquals("Produkt nicht gefunden", text(popup, STATUS));
        // With the server stopped, the next search of the same frame fails and shows the error
        // status in a new popup.
        server.server.stop();
        assertEquals("Fehler bei der Suche", text(awaitPopup(STATUS), STATUS));
    }

    @Test
    public void theOptionsSwitchBetweenBarcodeAndQrAndAnHttpsQrCodeOpensTheWebView() throws Exception
    {
        // This URL is only encoded into the QR picture and is never fetched.
        String url = "https://shop.example/fingerfarben";
        scan(picture(url, BarcodeFormat.QR_CODE));
        // A second of frames in the default mode starts no activity from the QR picture.
        idle(1000);
        assertNull(nextActivity());
        // Row 1 switches reading to QR codes. The loop idles up to 100 rounds of 100 ms until the
        // https code has opened the in-app web view with the URL.
        ListView options = chooseOption(1);
        assertEquals(View.VISIBLE, options.getAdapter().getView(0, null, options).findViewById(R.id.imageview_scanner_options_checked).getVisibility());
        Intent intent = null;
        for (int round = 0; round < 100 && intent == null; round++)
        {
            idle(100);
            intent = nextActivity();
        }
        assertEquals(ExternalWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("URL_TO_LOAD"));

        // Row 0 switches back to barcodes. After that, a QR picture of a product number shows no
        // popup, while the EAN-13 picture of the same number does.
        options = chooseOption(0);
        assertEquals(View.VISIBLE, options.getAdapter().getView(1, null, options).findViewById(R.id.imageview_scanner_options_checked).getVisibility());
        System.setProperty("camera_image_file", picture("4012345000016", BarcodeFormat.QR_CODE).getPath());
        idle(1000);
        assertTrue(!latestPopup().isShowing());
        System.setProperty("camera_image_file", picture("4012345000016", BarcodeFormat.EAN_13).getPath());
        assertEquals("Fingerfarben 6er-Set", text(awaitPopup(TITLE), TITLE));
    }

    @Test
    public void orderingPutsProductsOnTheNotepadAndTheNotepadGoesOutByMail() throws Exception
    {
        scan(picture("4012345000016", BarcodeFormat.EAN_13));
        // Orders the same product twice. Each order click replaces the detail popup with a status
        // popup naming the product, and the scanner then shows the detail popup again for the next
        // round.
        for (int order = 0; order < 2; order++)
        {
            click(awaitPopup(TITLE), R.id.button_productsearch_detail_order);
            PopupWindow status = latestPopup();
            assertEquals("Auf den Merkzettel gesetzt", text(status, STATUS));
            assertEquals("Fingerfarben 6er-Set", text(status, R.id.textview_productsearch_status_info));
        }
        // Switching the picture makes the next detail popup show the product with article number
        // ART-1002.
        System.setProperty("camera_image_file", picture("4012345000023", BarcodeFormat.EAN_13).getPath());
        click(awaitPopup(TITLE), R.id.button_productsearch_detail_order);

        // The two orders of ART-1001 were merged into one position with amount 2, and ART-1002
        // became the second position.
        InternalBasket basket = provider().getBasket();
        assertEquals(2, basket.getPositions().size());
        assertEquals(2, basket.getPositions().get(0).getAmount());
        assertEquals("ART-1002", basket.getPositions().get(1).getProduct().getArticleNumber());
        // The mail intent is addressed to the configured order address, and its body lists each
        // position as amount, article number and title.
        provider().sendBasketByMail(activity);
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("bestellung@localhost", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(body, body.contains("Guten Tag,\n\nbitte senden Sie mir:\n\n2x ART-1001: Fingerfarben 6er-Set\n1x ART-1002: Holzbausteine 50 Teile\n"));

        // Without internal basket support, the order button opens the product's detail page from
        // the server in the web view instead of adding to the basket.
        provider().config.put("InternalBasketSupport", false);
        click(awaitPopup(TITLE), R.id.button_productsearch_detail_order);
        Intent page = nextActivity();
        assertEquals(ExternalWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(server.url("/products/detail/ART-1002"), page.getStringExtra("URL_TO_LOAD"));
    }

    @Test
    public void theCatalogueOpensTheRelatedBookAtItsPageOrOffersAChoice() throws Exception
    {
        scan(picture("4012345000016", BarcodeFormat.EAN_13));
        PopupWindow popup = awaitPopup(TITLE);
        // Books reach Realm from the server asynchronously, so the loop waits up to 50 rounds for
        // kh-2024-01. The test then marks it downloaded so that the catalogue button opens it in
        // the reader at page "3".
        Realm realm = Realm.getDefaultInstance();
        for (int round = 0; round < 50 && realm.where(Book.class).equalTo("id", "kh-2024-01").findFirst() == null; round++)
            idle(100);
        realm.executeTransaction(r -> r.where(Book.class).equalTo("id", "kh-2024-01").findFirst()
                .setInstallationState(Book.InstallationState.DOWNLOADED.getValue()));
        click(popup, R.id.button_productsearch_detail_catalog);
        Intent reader = nextActivity();
        assertEquals(ReaderContainerActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("kh-2024-01", reader.getStringExtra("bookId"));
        assertEquals("3", reader.getStringExtra("startPage"));

        System.setProperty("camera_image_file", picture("4012345000023", BarcodeFormat.EAN_13).getPath());
        // ART-1002 relates to two books, so a chooser lists both. Picking row 1, the book
        // kh-2024-02 that was not marked downloaded, opens its detail screen instead of the
        // reader.
        click(awaitPopup(TITLE), R.id.button_productsearch_detail_catalog);
        ListView books = latestPopup().getContentView().findViewById(R.id.listview_catalog_chooser);
        assertEquals(2, books.getAdapter().getCount());
        View row = books.getAdapter().getView(1, null, books);
        assertEquals("Kindermagazin 2/2024", ((TextView) row.findViewById(R.id.textview_catalog_chooser_title)).getText().toString());
        books.performItemClick(row, 1, 1);
        Intent detail = nextActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("kh-2024-02", detail.getStringExtra("bookId"));
    }

    @Test
    public void updatePositionChangesOrRemovesOnlyExistingPositions() throws Exception
    {
        // The basket object fetched before the adds reflects them, so the test reads positions
        // from it throughout.
        InternalBasket basket = provider().getBasket();
        provider().addToBasket(product("ART-1001"));
        provider().addToBasket(product("ART-1002"));
        // There is no position 2 after two adds, so nothing changes. Worked example: (3, 1) sets
        // position 1 to amount 3, and (0, 0) removes position 0, leaving ART-1002 alone with its
        // removed product deleted from Realm.
        provider().updatePosition(4, 2);
        assertEquals(2, basket.getPositions().size());
        provider().updatePosition(3, 1);
        assertEquals(3, basket.getPositions().get(1).getAmount());
        provider().updatePosition(0, 0);
        assertEquals(1, basket.getPositions().size());
        assertEquals("ART-1002", basket.getPositions().get(0).getProduct().getArticleNumber());
        assertEquals(1, Realm.getDefaultInstance().where(Product.class).findAll().size());
    }

    @Test
    public void aScannedCodeIsSearchedWithTheInternalBasketAndOpenedWithout() throws Exception
    {
        // This test drives the provider directly, so it builds the activity without scan or
        // granted permissions.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Product> found = new ArrayList<>();
        // With internal basket support on, a shop URL carrying an ean parameter is searched, and
        // the listener receives the product without any activity being started.
        provider().handleScannedCode(activity, "https://shop.example/produkt?ean=4012345000030", new BasketProvider.ProductSearchListener()
        {
            public void onProductsFound(List<Product> products) { found.addAll(products); }
            public void onSearchFailed() { }
            public void onShowCatalog(Product product) { }
            public void onOrderProduct(Product product) { }
            public void onPopupShown() { }
        });
        for (int round = 0; round < 100 && found.isEmpty(); round++)
            idle(100);
        assertEquals("Bilderbuch: Der kleine Igel", found.get(0).getTitle());
        assertNull(nextActivity());

        provider().config.put("InternalBasketSupport", false);
        // With support off, https URLs in any letter case open the in-app web view, while the http
        // URL goes to an implicit ACTION_VIEW browsable intent.
        for (String url : new String[] {"https://shop.example/a", "HTTPS://shop.example/b"})
        {
            provider().handleScannedCode(activity, url, null);
            Intent intent = nextActivity();
            assertEquals(ExternalWebViewActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(url, intent.getStringExtra("URL_TO_LOAD"));
        }
        provider().handleScannedCode(activity, "http://shop.example/c", null);
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://shop.example/c", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(intent.getComponent());

        // a plain barcode number that no installed app can view is dropped, the app goes on
        shadowOf(app()).checkActivities(true);
        provider().handleScannedCode(activity, "4012345000016", null);
        assertNull(nextActivity());
    }

    private File picture(String code, BarcodeFormat format) throws Exception
    {
        // QR pictures are 400 by 400 pixels and the others 400 by 200. Set modules are drawn black
        // and all other pixels white, in an RGB PNG.
        BitMatrix matrix = new MultiFormatWriter().encode(code, format, 400, format == BarcodeFormat.QR_CODE ? 400 : 200);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++)
            for (int y = 0; y < matrix.getHeight(); y++)
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        File file = folder.newFile();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Points the camera at the picture, starts the app (its permissions granted) and opens its scanner component. */
    private void scan(File picture) throws Exception
    {
        System.setProperty("camera_image_file", picture.getPath());
        // Grants every permission the manifest requests before the activity is built, so its
        // permission checks pass on the first start. Child 3 of the component bar is the scanner,
        // the fourth configured component.
        shadowOf(app()).grantPermissions(app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) activity.findViewById(R.id.component_bar)).getChildAt(3).performClick();
    }

    private ListView chooseOption(int row) throws Exception
    {
        // Opens the options popup from the settings button, picks a row by position without a row
        // view, and checks that the choice closed the popup. The returned list view is used by
        // callers to check the check marks.
        activity.findViewById(R.id.imagebutton_productsearch_scanner_settings).performClick();
        PopupWindow popup = latestPopup();
        ListView options = popup.getContentView().findViewById(R.id.listview_scanner_options);
        options.performItemClick(null, row, row);
        assertTrue(!popup.isShowing());
        return options;
    }

    /** Lets the app work until it shows a new popup holding the given view. */
    private PopupWindow awaitPopup(int viewId) throws Exception
    {
        // Up to 300 rounds of 100 ms of looper time, about 30 seconds. A popup equal to lastPopup
        // is skipped so the same popup is never returned twice.
        for (int round = 0; round < 300; round++)
        {
            idle(100);
            PopupWindow popup = latestPopup();
            if (popup != null && popup != lastPopup && popup.isShowing() && popup.getContentView().findViewById(viewId) != null)
                return lastPopup = popup;
        }
        throw new AssertionError("no popup");
    }

    /** Lets the app's clock run on (and its server calls finish meanwhile). */
    private static void idle(long millis) throws InterruptedException
    {
        // The real sleep gives the HTTP threads time to answer and post their callbacks. idleFor
        // then advances the looper clock and runs every task that falls due.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(PopupWindow popup, int viewId)
    {
        popup.getContentView().findViewById(viewId).performClick();
        // Recording the popup the click opened makes the next awaitPopup wait for a popup newer
        // than it.
        lastPopup = latestPopup();
    }

    private static String text(PopupWindow popup, int viewId)
    {
        return ((TextView) popup.getContentView().findViewById(viewId)).getText().toString();
    }

    private static Product product(String articleNumber)
    {
        Product product = new Product();
        product.setArticleNumber(articleNumber);
        product.setTitle("Artikel " + articleNumber);
        return product;
    }

    private static BasketProviderInternal provider()
    {
        // The cast holds only while the configuration names the internal basket provider.
        return (BasketProviderInternal) app().basketProvider;
    }

    private static SeltatecAndroidApplication app()
    {
        return (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    }

    private static PopupWindow latestPopup()
    {
        // Null until the app has shown any popup.
        return shadowOf(app()).getLatestPopupWindow();
    }

    private static Intent nextActivity()
    {
        // Takes the oldest started-activity intent that has not been taken yet, or returns null if
        // there is none, so each call sees a different start.
        return shadowOf(app()).getNextStartedActivity();
    }
}
