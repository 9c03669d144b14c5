/*
 * Robolectric tests of the app's persistence across startup and library refreshes. Each test first
 * prepares stored state: an old Realm file, Realm objects plus a basket entry, or rows in the
 * older SQLite database. It then runs app.onCreate() or refreshLibrary() and reopens the default
 * Realm to check what came out. The upgrade test covers the schema migrations, the restart test
 * shows which download states survive, and the two legacy tests cover the import of SQLite book
 * records during a channel index refresh. refreshLibrary drives that refresh by idling the main
 * looper until the library stops asking to refresh.
 */
package de.seltatec.android.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.basket.BasketProviderInternal;
import de.seltatec.android.domain.basket.Product;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.Book.InstallationState;
import de.seltatec.android.domain.book.BookCategory;
import de.seltatec.android.domain.book.BookSection;
import de.seltatec.android.domain.news.NewsArticle;
import de.seltatec.android.domain.news.NewsChannel;
import de.seltatec.android.library.LibraryProvider;

import io.realm.Realm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest
{
    /** A database file as stored before schema 1 (stand-in format, see io.realm.Store). */
    private static final String SCHEMA_0 = """
        {"schemaVersion": 0, "tables": {
          "NewsChannel": {"primaryKey": "id", "fields": [{"name": "id", "kind": "string"}, {"name": "channelType", "kind": "int", "required": true}],
            "rows": [{"id": "news", "channelType": 0}, {"id": "events", "channelType": 1}]},
          "NewsArticle": {"primaryKey": "id", "fields": [{"name": "id", "kind": "string"}, {"name": "newsChannel", "kind": "object", "target": "NewsChannel"}],
            "rows": [{"id": "sommerfest", "newsChannel": 0}]},
          "BookCategory": {"primaryKey": "id", "fields": [{"name": "id", "kind": "string"}], "rows": []},
          "Book": {"primaryKey": "id", "fields": [{"name": "id", "kind": "string"}, {"name": "installationState", "kind": "int", "required": true}],
            "rows": [{"id": "kh-2023-12", "installationState": 3}]},
          "BookVolume": {"primaryKey": null, "fields": [{"name": "id", "kind": "string"}], "rows": []},
          "BookSection": {"primaryKey": null, "fields": [{"name": "id", "kind": "string"}, {"name": "chapters", "kind": "list", "elem": "object", "target": "BookChapter"}],
            "rows": [{"id": "s1", "chapters": [0]}]},
          "BookChapter": {"primaryKey": null, "fields": [{"name": "title", "kind": "string"}], "rows": [{"title": "Kapitel 1"}]}}}
        """;

    /**
     * JUnit rule that gives each test a local content server, which the library refresh in
     * refreshLibrary loads its channel index from.
     */
    @Rule
    public final TestContentServer server = new TestContentServer();

    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();

    @Test
    public void anOlderStoredDatabaseIsUpgradedThroughEveryStepAtStartup() throws Exception
    {
        // Placing default.realm before onCreate makes startup find an existing file at schema 0
        // instead of creating an empty one, so every migration from 0 upward has to run.
        Files.write(new File(app.getFilesDir(), "default.realm").toPath(), SCHEMA_0.getBytes(StandardCharsets.UTF_8));
        app.onCreate();

        Realm realm = Realm.getDefaultInstance();
        NewsArticle article = realm.where(NewsArticle.class).equalTo("id", "sommerfest").findFirst();
        // The upgrade fills the article's new validity fields: validFrom becomes new Date(1), one
        // millisecond after the epoch, and validTo the fixed value given here.
        assertEquals(new Date(1), article.getValidFrom());
        assertEquals(new Date(7258118400000L), article.getValidTo());
        NewsChannel news = article.getNewsChannel();
        NewsChannel events = realm.where(NewsChannel.class).equalTo("id", "events").findFirst();
        // The two channels, which differ only in stored channelType, come out with opposite
        // sortings, and the second one also gets six dashboard items.
        assertEquals(NewsChannel.Sorting.DESCENDING.getValue(), news.getSorting());
        assertEquals(NewsChannel.Sorting.ASCENDING.getValue(), events.getSorting());
        assertEquals(6, events.getNumberOfDashboardItems());

        Book book = realm.where(Book.class).equalTo("id", "kh-2023-12").findFirst();
        // The book's stored state 3 reads back as DOWNLOADED. Fields added by later schemas get
        // defaults: an empty permissions string and no bookmarks.
        assertEquals(InstallationState.DOWNLOADED.getValue(), book.getInstallationState());
        assertEquals("", book.getAllPermissions());
        assertEquals(0, book.getBookmarks().size());
        // The stored section and its chapter do not survive the upgrade, while a category with id
        // "0" exists afterwards although none was stored.
        assertEquals(0, realm.where(BookSection.class).findAll().size());
        assertNotNull(realm.where(BookCategory.class).equalTo("id", "0").findFirst());
        realm.close();
    }

    @Test
    public void storedBooksCategoriesAndBasketAreThereAfterARestart()
    {
        Realm realm = Realm.getDefaultInstance();
        // One book is fully downloaded and linked to a new category. The other is mid-download at
        // progress 40, so a restart can be seen treating the two states differently.
        realm.executeTransaction(r -> {
            BookCategory kita = new BookCategory();
            kita.setId("kita");
            Book downloaded = new Book();
            downloaded.setId("kh-2024-01");
            downloaded.setInstallationState(InstallationState.DOWNLOADED.getValue());
            downloaded.getCategories().add(kita);
            Book loading = new Book();
            loading.setId("kh-2024-02");
            loading.setInstallationState(InstallationState.DOWNLOADINPROGRESS.getValue());
            loading.setDownloadProgress(40);
            r.copyToRealmOrUpdate(downloaded);
            r.copyToRealmOrUpdate(loading);
        });
        realm.close();
        Product product = new Product();
        product.setTitle("Fingerfarben 6er-Set");
        product.setArticleNumber("4012345000016");
        // The basket goes through the provider rather than Realm directly, so the check after the
        // restart covers the provider's own storage.
        app.basketProvider.addToBasket(product);

        // Calling onCreate again runs the whole startup path over the data already stored, the
        // same way a new process would.
        app.onCreate();

        realm = Realm.getDefaultInstance();
        Book downloaded = realm.where(Book.class).equalTo("id", "kh-2024-01").findFirst();
        assertEquals(InstallationState.DOWNLOADED.getValue(), downloaded.getInstallationState());
        assertEquals("kita", downloaded.getCategories().get(0).getId());
        Book loading = realm.where(Book.class).equalTo("id", "kh-2024-02").findFirst();
        // An interrupted download does not stay in progress: startup turns DOWNLOADINPROGRESS into
        // DOWNLOADPENDING and resets its progress to 0, while DOWNLOADED is kept unchanged.
        assertEquals(InstallationState.DOWNLOADPENDING.getValue(), loading.getInstallationState());
        assertEquals(0, loading.getDownloadProgress());
        // The cast to the internal provider class is needed to read the basket's positions, which
        // are checked by the product title.
        assertEquals("Fingerfarben 6er-Set", ((BasketProviderInternal) app.basketProvider).getBasket().getPositions().get(0).getProduct().getTitle());
        realm.close();
    }

    @Test
    public void aDownloadedLegacyBookIsDownloadedAfterTheNextChannelIndexRefresh() throws Exception
    {
        // the pre-Realm database at version 1, with the book id in upper case and its file
        assertTrue(new File(app.booksPath, "KH-2024-01.zip").createNewFile());
        // The legacy table is built by hand at version 1 and has no paid column. The record uses
        // the upper-case id, with state_installation 2 and a matching file on disk.
        SQLiteDatabase legacy = app.openOrCreateDatabase("main_de.sqlite", Context.MODE_PRIVATE, null);
        legacy.execSQL("CREATE TABLE book (id INTEGER PRIMARY KEY NOT NULL, internal_id VARCHAR, version VARCHAR, title VARCHAR, description VARCHAR,"
                + " category VARCHAR, valid_from DATETIME, valid_to DATETIME, cover_url VARCHAR, download_url VARCHAR, download_size INTEGER,"
                + " state INTEGER, state_installation INTEGER, is_public BOOL, download_id INTEGER, insert_date DATETIME)");
        legacy.execSQL("INSERT INTO book (id, internal_id, version, title, valid_from, valid_to, download_size, state, state_installation, is_public,"
                + " download_id, insert_date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {1, "KH-2024-01", "3",
                "Kindermagazin 1/2024", "2024-01-01 00:00:00", "2099-12-31 00:00:00", 1297, 0, 2, 1, 7, "2024-01-02 10:00:00"});
        // The database version is set explicitly so the import treats this file as the version 1
        // layout.
        legacy.setVersion(1);
        legacy.close();

        // The import happens as part of the refresh, so nothing is read from the SQLite file until
        // the channel index is loaded.
        refreshLibrary();

        Realm realm = Realm.getDefaultInstance();
        // The imported book comes out DOWNLOADED under the lower-case id. The second book appears
        // only through the server's index and stays NONE.
        assertEquals(InstallationState.DOWNLOADED.getValue(), realm.where(Book.class).equalTo("id", "kh-2024-01").findFirst().getInstallationState());
        assertEquals(InstallationState.NONE.getValue(), realm.where(Book.class).equalTo("id", "kh-2024-02").findFirst().getInstallationState());
        realm.close();
        // After the import the legacy record is gone, and the book's file is expected under the
        // lower-case id.
        assertNull(new DatabaseManager(app).getBook("kh-2024-01"));
        assertTrue(new File(app.booksPath, "kh-2024-01.zip").exists());
    }

    @Test
    public void aLegacyRecordWithPaidSetImportsTheBookAsPaid() throws Exception
    {
        // Here the legacy table comes from DatabaseManager itself, which creates it with a paid
        // column, unlike the hand-written version 1 table in the previous test.
        SQLiteDatabase legacy = new DatabaseManager(app).getWritableDatabase();
        legacy.execSQL("INSERT INTO book (internal_id, title, valid_from, valid_to, state, state_installation, paid, insert_date)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[] {"kh-2024-01", "Kindermagazin 1/2024", "2024-01-01 00:00:00",
                "2099-12-31 00:00:00", 0, 2, 1, "2024-01-02 10:00:00"});
        legacy.close();

        refreshLibrary();

        Realm realm = Realm.getDefaultInstance();
        // paid = 1 in the legacy row carries over as isPaid(), while the book known only from the
        // server index stays unpaid.
        assertTrue(realm.where(Book.class).equalTo("id", "kh-2024-01").findFirst().isPaid());
        assertFalse(realm.where(Book.class).equalTo("id", "kh-2024-02").findFirst().isPaid());
        realm.close();
    }

    private void refreshLibrary() throws InterruptedException
    {
        // Component 1 is cast to the library provider. Starting the channel index load returns
        // before the refresh is done, hence the loop.
        LibraryProvider library = (LibraryProvider) app.getAppComponent(1);
        library.loadChannelIndex(true);
        // Each round runs what background work posted to the main looper, then sleeps 25 ms. At
        // most 400 rounds cap the wait at about ten seconds. Unlike await in LoginTest, it returns
        // without failing when the limit is hit, leaving the following asserts to fail.
        for (int round = 0; round < 400 && library.shouldRefresh(false); round++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }
}
