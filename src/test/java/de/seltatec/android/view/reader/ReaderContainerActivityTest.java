/*
 * Tests the PDF reader as opened through MainActivity.openBook, for a book stored in Realm as
 * downloaded, with a PDF written by pdfbox into the app's books directory. Each generated page is
 * 300 pt wide and 200 pt times its number high, so shownPage can tell from the rendered bitmap's
 * proportions which page is on screen. The tests check that bitmap, the page label, the stored
 * last PDF position, the paging buttons, the fallback for missing or broken files and the share
 * menu's mail intent. Legacy graphics mode is set for the test class.
 */
package de.seltatec.android.view.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import de.herder.kindergartenheute.R;
import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.MainActivity;

import io.realm.Realm;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ReaderContainerActivityTest
{
    private final SeltatecAndroidApplication app = (SeltatecAndroidApplication) RuntimeEnvironment.getApplication();
    /**
     * Created on the first open of a test and reused by later opens, each of which takes the
     * newest started intent from it.
     */
    private MainActivity main;

    /** A downloaded book whose PDF (written with pdfbox) has pages 300 pt wide and 200 pt times the page number high. */
    private void downloadedBook(String id, String title, int pages, int lastPosition) throws Exception
    {
        // pdfbox needs its resources loaded before fonts and documents are used.
        PDFBoxResourceLoader.init(app);
        try (PDDocument document = new PDDocument())
        {
            for (int number = 1; number <= pages; number++)
            {
                // Page 3, for example, is 300 by 600 pt.
                PDPage page = new PDPage(new PDRectangle(300, 200 * number));
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page))
                {
                    // The red part is 0.2 times the page number, 0.2 for page 1 and 0.6 for page
                    // 3, which stays within 1 for up to 5 pages.
                    content.setNonStrokingColor(0.2f * number, 0.5f, 0.8f);
                    content.addRect(10, 10, 200, 50);
                    content.fill();
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 24);
                    content.newLineAtOffset(20, 100);
                    content.showText("Seite " + number);
                    content.endText();
                }
            }
            // The file is saved as the lower-case id with .pdf, while the download URL below
            // upper-cases both, so the reader is expected to find the local file by the book's id.
            document.save(new File(app.booksPath, id + ".pdf"));
        }
        Book book = new Book();
        book.setId(id);
        book.setTitle(title);
        book.setDownloadUrl("http://localhost:8089/content/books/" + id.toUpperCase() + ".PDF");
        book.setInstallationState(Book.InstallationState.DOWNLOADED.getValue());
        // The position the reader falls back to when no start page is given.
        book.setLastPositionPdf(lastPosition);
        try (Realm realm = Realm.getDefaultInstance())
        {
            // copyToRealmOrUpdate replaces a stored book with the same id.
            realm.executeTransaction(r -> r.copyToRealmOrUpdate(book));
        }
    }

    /** Opens the book the way the app does: MainActivity.openBook starts the reader. */
    private ReaderContainerActivity open(String bookId, String startPage)
    {
        if (main == null)
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens in PDF mode with the given start page, which may be null.
        main.openBook(bookId, main, ReaderContainerActivity.ReaderMode.PDF, startPage, Boolean.FALSE, null, null, true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReaderContainerActivity.class.getName(), intent.getComponent().getClassName());
        ReaderContainerActivity reader = Robolectric.buildActivity(ReaderContainerActivity.class, intent).setup().get();
        // Lets the reader's posted work run so the page image and label are set before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }

    /** Height to width of the page image: tells which page (200 pt times the number high) is shown. */
    private static float shownPage(ReaderContainerActivity reader)
    {
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) reader.findViewById(R.id.image_reader_page)).getDrawable()).getBitmap();
        // Page n gives height/width = 200n/300; multiplying by 300/200 leaves n, so page 2 renders
        // 400 to 300 and yields 2. The tests allow 0.02 for pixel rounding.
        return bitmap.getHeight() * 300f / bitmap.getWidth() / 200f;
    }

    private static String pageText(ReaderContainerActivity reader)
    {
        return ((TextView) reader.findViewById(R.id.textview_reader_page)).getText().toString();
    }

    private int lastPosition(String bookId)
    {
        try (Realm realm = Realm.getDefaultInstance())
        {
            // Fails with a NullPointerException if the book is not stored.
            return realm.where(Book.class).equalTo("id", bookId).findFirst().getLastPositionPdf();
        }
    }

    @Test
    public void downloadedPdfOpensAtTheRequestedPageAndPagesOn() throws Exception
    {
        downloadedBook("kh-2024-01", "Kindermagazin 1/2024", 3, 1);

        // Opening at page 2 of 3 already stores 2 as the last position.
        ReaderContainerActivity reader = open("kh-2024-01", "2");
        assertEquals("Kindermagazin 1/2024", reader.getTitle().toString());
        assertEquals(2f, shownPage(reader), 0.02f);
        assertEquals("Seite 2 von 3", pageText(reader));
        assertEquals(2, lastPosition("kh-2024-01"));

        // Paging past the middle reaches the last page, which disables the next button and stores
        // 3.
        reader.findViewById(R.id.button_reader_next).performClick();
        assertEquals(3f, shownPage(reader), 0.02f);
        assertEquals("Seite 3 von 3", pageText(reader));
        assertFalse(reader.findViewById(R.id.button_reader_next).isEnabled());
        assertEquals(3, lastPosition("kh-2024-01"));

        reader.findViewById(R.id.button_reader_previous).performClick();
        assertEquals(2f, shownPage(reader), 0.02f);
        assertEquals(2, lastPosition("kh-2024-01"));
    }

    @Test
    public void startPageFallsBackToTheLastPositionAndStaysWithinTheBook() throws Exception
    {
        // Two pages, last read on page 2.
        downloadedBook("kh-2024-02", "Kindermagazin 2/2024", 2, 2);

        // no start page: the last PDF position
        assertEquals(2f, shownPage(open("kh-2024-02", null)), 0.02f);
        // a start page past the end shows the last page; page 1 cannot go back
        assertEquals("Seite 2 von 2", pageText(open("kh-2024-02", "7")));
        ReaderContainerActivity reader = open("kh-2024-02", "1");
        assertEquals(1f, shownPage(reader), 0.02f);
        assertFalse(reader.findViewById(R.id.button_reader_previous).isEnabled());

        // a downloaded book whose file is missing (or no PDF) shows the unavailable note and no share item
        new File(app.booksPath, "kh-2024-02.pdf").delete();
        // An empty file is put where the PDF was, so a file exists but is not a readable PDF.
        assertTrue(new File(app.booksPath, "kh-2024-02.pdf").createNewFile());
        reader = open("kh-2024-02", "1");
        assertEquals(app.getString(R.string.lvb_library_catalog_unavailable_body), pageText(reader));
        // Item id 1 is the share item, which must be absent when the book cannot be shown.
        assertNull(((Toolbar) reader.findViewById(R.id.toolbar)).getMenu().findItem(1));
    }

    @Test
    public void shareItemRecommendsTheBookByEmail() throws Exception
    {
        // The title holds an umlaut and a dollar sign to check they reach the subject and body
        // unchanged.
        downloadedBook("kh-2024-03", "Basteln für 5 $", 2, 1);
        ReaderContainerActivity reader = open("kh-2024-03", null);

        Menu menu = ((Toolbar) reader.findViewById(R.id.toolbar)).getMenu();
        MenuItem shareItem = menu.findItem(1);
        // Triggering item 1 opens its submenu, which holds a single entry for recommending by
        // mail.
        assertTrue(menu.performIdentifierAction(1, 0));
        Menu shareMenu = shareItem.getSubMenu();
        assertEquals(1, shareMenu.size());
        MenuItem mailItem = shareMenu.getItem(0);
        assertEquals("Per E-Mail empfehlen", mailItem.getTitle().toString());
        shareMenu.performIdentifierAction(mailItem.getItemId(), 0);

        // The reader starts a chooser wrapping a SENDTO intent with a bare mailto address.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals("Leseempfehlung: Basteln für 5 $", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("Ich empfehle Ihnen die Ausgabe \"Basteln für 5 $\" (kh-2024-03)."));
        // No start page was given and the last position is 1, so the link in the body names page 1
        // of this publication.
        assertTrue(body, body.contains("customerId=kiga&sourceType=APP&sourceId=android&publicationId=kh-2024-03&publicationPage=1"));
    }
}
