package de.seltatec.android.view.reader;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.herder.kindergartenheute.R;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.BasicActivity;

import io.realm.Realm;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Reader of a downloaded book. It opens the book's file from the books directory at the start
 * page (extra "startPage", else the last read page) and keeps the page read last on the book.
 * For now it shows the book's title and the page number; the pages themselves are not rendered.
 */
public class ReaderContainerActivity extends BasicActivity {

    public enum ReaderMode {
        PDF
    }

    private Book book;
    private File bookFile;
    private int currentPage = 1;

    private TextView titleView;
    private TextView pageView;
    private Button previousButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reader);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        titleView = (TextView) findViewById(R.id.textview_reader_title);
        pageView = (TextView) findViewById(R.id.textview_reader_page);
        previousButton = (Button) findViewById(R.id.button_reader_previous);
        nextButton = (Button) findViewById(R.id.button_reader_next);

        String bookId = getIntent().getStringExtra("bookId");
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();

        if (book != null) {
            // the same name the download gives the file: book id plus the extension of the download URL
            String format = StringUtils.substringAfterLast(StringUtils.substringAfterLast(book.getDownloadUrl(), "/").toLowerCase(), ".");
            bookFile = new File(app.booksPath, book.getId() + "." + format);
        }

        if (book == null || !bookFile.isFile()) {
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

        showPage(currentPage);
    }

    /**
     * Shows the given page (kept within the book's pages) and stores it as the last read page.
     */
    private void showPage(int page) {
        int pageCount = book.getPageLength();
        if (pageCount > 0 && page > pageCount) {
            page = pageCount;
        }
        if (page < 1) {
            page = 1;
        }
        currentPage = page;

        pageView.setText(pageCount > 0 ? "Seite " + page + " von " + pageCount : "Seite " + page);
        previousButton.setEnabled(page > 1);
        nextButton.setEnabled(pageCount <= 0 || page < pageCount);

        final int lastPosition = page;
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                book.setLastPositionPdf(lastPosition);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
}
