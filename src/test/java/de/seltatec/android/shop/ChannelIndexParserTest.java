/*
 * Tests the channel index parser against the shipped index served by a local test content server,
 * checking what ends up in the default Realm. Each test builds a parser from the Robolectric
 * application and its authenticator, parses an index URL, then reads Book and BookCategory objects
 * back from Realm. The assertions read Realm straight after the call, so parseChannelIndex is
 * expected to have finished writing when it returns. The serve helper registers a copy of the
 * shipped index with one text replaced, under its own path, so a test can feed the parser a
 * modified index.
 */
package de.seltatec.android.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.TestContentServer;
import de.seltatec.android.core.xml.ChannelIndexParser;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.domain.book.BookCategory;

import contentserver.ContentServer;

import io.realm.Realm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelIndexParserTest
{
    /**
     * As a JUnit rule the content server is set up around each test; server.url turns a path into
     * a full URL on that server.
     */
    @Rule
    public final TestContentServer server = new TestContentServer();

    @Test
    public void storesActiveValidEditionsWithPricesVersionsAndCategoryAncestors()
    {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        ChannelIndexParser parser = new ChannelIndexParser(app, app.authenticator);
        // First parse fills Realm from the unmodified shipped index.
        parser.parseChannelIndex(server.url("/content/channelindex.xml"));
        Realm realm = Realm.getDefaultInstance();

        // inactive, expired and not yet valid editions are not kept
        assertEquals(new HashSet<>(Arrays.asList("kh-2024-01", "kh-2024-02", "kh-sprache-spezial", "kh-krippe-start")),
                realm.where(Book.class).findAll().stream().map(Book::getId).collect(Collectors.toSet()));

        // Prices are whole numbers, so 1299 and 950 below are stored as integers rather than
        // decimals, and cover and preview URLs come back resolved against the test server.
        Book book = realm.where(Book.class).equalTo("id", "kh-2024-01").findFirst();
        assertEquals(1299, book.getPrice());
        assertEquals("3", book.getLatestVersion());
        assertEquals(server.url("/content/kh-2024-01/cover.png"), book.getCoverSmall());
        assertEquals(server.url("/content/kh-2024-01/preview1.png"), book.getPreviewImages().get(0));
        // Compared as sets, so order is ignored; the ancestors of krippe-sprache (krippe, then the
        // root 0, as checked further down) are part of the set.
        assertEquals(new HashSet<>(Arrays.asList("krippe-sprache", "krippe", "kita", "0")),
                book.getCategories().stream().map(BookCategory::getId).collect(Collectors.toSet()));
        assertEquals(Arrays.asList("de.herder.kindergartenheute.abo.jahr"), book.getSubscriptions());

        Book update = realm.where(Book.class).equalTo("id", "kh-2024-02").findFirst();
        assertEquals(950, update.getPrice());
        assertEquals("2", update.getLatestVersion());

        // An edition with a permission keeps it as a pipe-terminated string, is not public, has no
        // edition value and a price of 0.
        Book special = realm.where(Book.class).equalTo("id", "kh-sprache-spezial").findFirst();
        assertEquals("KH_PLUS|", special.getAllPermissions());
        assertEquals(false, special.isPublic());
        assertNull(special.getEdition());
        assertEquals(0, special.getPrice());
        Book start = realm.where(Book.class).equalTo("id", "kh-krippe-start").findFirst();
        assertEquals("1", start.getLatestVersion());
        assertEquals(490, start.getPrice());
        assertTrue(start.isPublic());

        BookCategory language = realm.where(BookCategory.class).equalTo("id", "krippe-sprache").findFirst();
        assertEquals("krippe", language.getParentCategory().getId());
        assertEquals("0", language.getParentCategory().getParentCategory().getId());

        // a stored dotted version is cut to its major part on the next parse
        realm.executeTransaction(r -> book.setVersion("2.5"));
        parser.parseChannelIndex(server.url("/content/channelindex.xml"));
        // refresh brings this Realm instance up to the state the parser committed, otherwise the
        // query below could still see the version set just before.
        realm.refresh();
        // The index's latest version for this book is 3, yet the stored version becomes 2, so the
        // parse keeps the stored version and only shortens it rather than replacing it.
        assertEquals("2", realm.where(Book.class).equalTo("id", "kh-2024-01").findFirst().getVersion());
        realm.close();
    }

    @Test
    public void aStoredBookKeepsItsStateWhenTheIndexGivesItsIdInUpperCase() throws Exception
    {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        ChannelIndexParser parser = new ChannelIndexParser(app, app.authenticator);
        parser.parseChannelIndex(server.url("/content/channelindex.xml"));
        Realm realm = Realm.getDefaultInstance();
        // Marks the book as installed at version 3 so there is local state the second parse could
        // overwrite.
        realm.executeTransaction(r -> {
            Book book = r.where(Book.class).equalTo("id", "kh-2024-01").findFirst();
            book.setVersion("3");
            book.setInstallationState(Book.InstallationState.INSTALLED.getValue());
        });

        // The same index with this one id in upper case; the stored lower-case record must still
        // hold version 3 and INSTALLED afterwards.
        parser.parseChannelIndex(serve("/upper.xml", "<id>kh-2024-01</id>", "<id>KH-2024-01</id>"));
        Book book = realm.where(Book.class).equalTo("id", "kh-2024-01").findFirst();
        assertEquals("3", book.getVersion());
        assertEquals(Book.InstallationState.INSTALLED.getValue(), book.getInstallationState());
        realm.close();
    }

    @Test
    public void anEditionThatCannotBeStoredLeavesNoTransactionOpen() throws Exception
    {
        SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
        try
        {
            // replace swaps every public element for nothing, so each edition lacks that field;
            // the parse may throw, and that exception is swallowed here.
            new ChannelIndexParser(app, app.authenticator).parseChannelIndex(serve("/nopublic.xml", "<public>true</public>", ""));
        }
        catch (RuntimeException e)
        {
            // logged by the library's channel index task
        }
        Realm realm = Realm.getDefaultInstance();
        // The point of the test: after a failed store the thread's default Realm must not be left
        // inside a transaction.
        assertFalse(realm.isInTransaction());
        realm.close();
    }

    /** Serves the shipped channel index, with text replaced, at path; returns its URL. */
    private String serve(String path, String text, String replacement) throws Exception
    {
        // Reads the stub file relative to the working directory; replace changes every occurrence
        // of text, and both decoding and encoding use UTF-8 so umlauts survive.
        byte[] index = new String(Files.readAllBytes(Paths.get("stubs/data/content/channelindex.xml")), StandardCharsets.UTF_8)
                .replace(text, replacement).getBytes(StandardCharsets.UTF_8);
        // Each call registers a handler answering 200 with the modified XML, so distinct paths
        // keep variants apart.
        server.server.register(path, exchange -> ContentServer.send(exchange, 200, "text/xml; charset=utf-8", index));
        return server.url(path);
    }
}
