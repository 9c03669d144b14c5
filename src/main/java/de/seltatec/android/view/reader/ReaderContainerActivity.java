/*
 * Opens a downloaded book and shows one PDF page at a time. onCreate finds the book in Realm by
 * the "bookId" extra, derives the local file name and opens it with openDocument. On success it
 * picks the start page and wires the buttons. Every page change goes through showPage, which
 * clamps the page, renders it and writes it back to the book in a Realm transaction. document
 * stays null when opening fails, and onCreateOptionsMenu and onDestroy check for that before using
 * it.
 */
package de.seltatec.android.view.reader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import de.herder.kindergartenheute.R;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.model.book.Seltatec;
import de.seltatec.android.view.BasicActivity;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Reader of a downloaded book. It opens the book's PDF file from the books directory at the start
 * page (extra "startPage", else the last read page), shows each page rendered as an image (with
 * pdfbox-android), pages forward and back and keeps the page read last on the book. The action bar
 * carries the share menu that recommends the book by e-mail.
 */
public class ReaderContainerActivity extends BasicActivity {

    /**
     * PDF is its only constant.
     */
    public enum ReaderMode {
        PDF
    }

    private static final int MENU_SHARE = 1;

    private Book book;
    private File bookFile;
    private PDDocument document;
    private PDFRenderer renderer;
    private int pageCount;
    /**
     * Page numbers are 1-based; getPage and renderImage take page - 1.
     */
    private int currentPage = 1;

    private TextView titleView;
    private ImageView pageImage;
    private TextView pageView;
    private Button previousButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reader);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = findViewById(R.id.textview_reader_title);
        pageImage = findViewById(R.id.image_reader_page);
        pageView = findViewById(R.id.textview_reader_page);
        previousButton = findViewById(R.id.button_reader_previous);
        nextButton = findViewById(R.id.button_reader_next);

        String bookId = getIntent().getStringExtra("bookId");
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();

        if (book != null) {
            // the same name the download gives the file: book id plus the extension of the download URL
            String format = StringUtils.substringAfterLast(StringUtils.substringAfterLast(book.getDownloadUrl(), "/").toLowerCase(), ".");
            // For example, a download URL whose last segment is "Book.PDF" gives the format "pdf",
            // so the file looked for is the book id plus ".pdf" in app.booksPath.
            bookFile = new File(app.booksPath, book.getId() + "." + format);
        }

        // The order matters: bookFile is set only when the book exists, and the file is opened
        // only when it exists on disk. Any failure puts a message in place of the page, hides
        // paging and returns before the listeners are set, so showPage never runs without a
        // document.
        if (book == null || !bookFile.isFile() || !openDocument()) {
            setTitle("");
            titleView.setText(getString(R.string.lvb_library_catalog_unavailable_title));
            pageView.setText(getString(R.string.lvb_library_catalog_unavailable_body));
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            return;
        }

        setTitle(book.getTitle());
        titleView.setText(book.getTitle());

        String startPage = getIntent().getStringExtra("startPage");
        // A restored state wins over the extras, so a recreated activity keeps the page it showed.
        // The "startPage" extra counts only when it is non-empty digits; otherwise the last
        // position stored on the book is used.
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt("currentPage", book.getLastPositionPdf());
        } else if (StringUtils.isNumeric(startPage) && StringUtils.isNotEmpty(startPage)) {
            currentPage = Integer.parseInt(startPage);
        } else {
            currentPage = book.getLastPositionPdf();
        }

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(currentPage - 1);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPage(currentPage + 1);
            }
        });

        // Out-of-range start pages are clamped by showPage; e.g. "250" in a 120-page book shows
        // page 120, and "0" shows page 1.
        showPage(currentPage);
    }

    /**
     * Loads the book's PDF file; false (and logged) when it cannot be read.
     */
    private boolean openDocument() {
        try {
            // pdfbox reads its fonts and glyph lists from the app's assets
            PDFBoxResourceLoader.init(getApplicationContext());
            document = PDDocument.load(bookFile);
            renderer = new PDFRenderer(document);
            pageCount = document.getNumberOfPages();
            // A file with no pages counts as unreadable and gets the unavailable message.
            return pageCount > 0;
        } catch (IOException e) {
            Log.e("READER", "could not open " + bookFile + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Shows the given page (kept within the book's pages) rendered to the screen's width and stores
     * it as the last read page.
     */
    private void showPage(int page) {
        // Clamping keeps the buttons and the start page inside the book; pageCount is at least 1
        // here because onCreate stops earlier otherwise.
        if (page > pageCount) {
            page = pageCount;
        }
        if (page < 1) {
            page = 1;
        }
        currentPage = page;

        try {
            // The scale maps the media box width of the page, in PDF units, to the screen width in
            // pixels; e.g. a page 595 units wide on a 1190 px wide screen renders at scale 2.
            float scale = getResources().getDisplayMetrics().widthPixels / document.getPage(page - 1).getMediaBox().getWidth();
            Bitmap bitmap = renderer.renderImage(page - 1, scale);
            pageImage.setImageBitmap(bitmap);
        } catch (IOException e) {
            Log.e("READER", "could not render page " + page + ": " + e.getMessage());
            // On a render error the old image is cleared, while the counter, the buttons and the
            // stored position still move to the new page.
            pageImage.setImageDrawable(null);
        }

        pageView.setText("Seite " + page + " von " + pageCount);
        previousButton.setEnabled(page > 1);
        nextButton.setEnabled(page < pageCount);

        final int lastPosition = page;
        // Each page change writes the page to the book at once, so the reading position persists
        // without a separate save step.
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                book.setLastPositionPdf(lastPosition);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No share item appears when the document failed to open; a non-null document also means
        // the book was found.
        if (document != null) {
            Seltatec sharedBook = new Seltatec();
            sharedBook.setBookId(book.getId());
            sharedBook.setTitle(book.getTitle());
            MenuItem shareItem = menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "Empfehlen");
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            // The provider gets a Seltatec that carries only the id and title of the book.
            MenuItemCompat.setActionProvider(shareItem, new ReaderShareActionProvider(this, sharedBook));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back before it looks at the extras.
        outState.putInt("currentPage", currentPage);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // document is null when openDocument failed or never ran; errors on close are only logged.
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                Log.e("READER", "could not close " + bookFile + ": " + e.getMessage());
            }
        }
        super.onDestroy();
    }
}
