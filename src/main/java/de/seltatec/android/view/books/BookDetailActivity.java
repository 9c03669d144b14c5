package de.seltatec.android.view.books;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.herder.kindergartenheute.R;
import de.seltatec.android.GlideApp;
import de.seltatec.android.domain.book.Book;
import de.seltatec.android.view.BasicActivity;
import de.seltatec.android.view.reader.ReaderContainerActivity;
import de.seltatec.android.view.shop.ShopDownloadDialogFragment;

import io.realm.RealmResults;

/**
 * Detail screen of the book named by the intent extra "bookId": cover, title, subtitle and the
 * book's metadata rows, with the actions its state allows: open a downloaded book, download a
 * paid or free one, or buy it or unlock it by subscription (both through the purchase dialog).
 */
public class BookDetailActivity extends BasicActivity {

    private String bookId;
    private Book book;
    private RealmResults<Book> bookResults;

    private TextView statusView;
    private Button openButton;
    private Button downloadButton;
    private Button buyButton;
    private Button subscriptionButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar_book_detail));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        bookId = getIntent().getStringExtra("bookId");
        book = realm.where(Book.class).equalTo("id", bookId).findFirst();
        if (book == null) {
            finish();
            return;
        }
        setTitle(book.getTitle());

        GlideApp.with(this).load(book.getCover()).into((ImageView) findViewById(R.id.imageview_book_detail_cover));
        ((TextView) findViewById(R.id.textview_book_detail_title)).setText(book.getTitle());
        TextView subtitleView = findViewById(R.id.textview_book_detail_subtitle);
        subtitleView.setText(book.getSubtitle());
        subtitleView.setVisibility(book.getSubtitle() == null || book.getSubtitle().isEmpty() ? View.GONE : View.VISIBLE);

        LinearLayout metadataLayout = findViewById(R.id.layout_book_detail_metadata);
        for (Pair<String, String> row : book.getMetadata()) {
            View rowView = getLayoutInflater().inflate(R.layout.book_detail_metadata_item, metadataLayout, false);
            ((TextView) rowView.findViewById(R.id.textview_book_detail_metadata_label)).setText(row.first);
            ((TextView) rowView.findViewById(R.id.textview_book_detail_metadata_value)).setText(row.second);
            metadataLayout.addView(rowView);
        }

        statusView = findViewById(R.id.textview_book_detail_status);
        openButton = findViewById(R.id.button_book_detail_open);
        downloadButton = findViewById(R.id.button_book_detail_download);
        buyButton = findViewById(R.id.button_book_detail_buy);
        subscriptionButton = findViewById(R.id.button_book_detail_subscription);

        openButton.setOnClickListener(v -> openBook());
        downloadButton.setOnClickListener(v -> {
            app.downloadProvider.startDownload(bookId, app.loginProvider == null ? null : app.loginProvider.getUser(), BookDetailActivity.this);
            updateView();
        });
        buyButton.setOnClickListener(v -> showPurchaseDialog());
        subscriptionButton.setOnClickListener(v -> showPurchaseDialog());

        updateView();
        // the screen follows the book's state as purchases, subscriptions and downloads change it
        bookResults = realm.where(Book.class).equalTo("id", bookId).findAll();
        bookResults.addChangeListener(results -> updateView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (book != null) {
            updateView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The purchase dialog unlocked the book.
     */
    public void onBookPaid() {
        updateView();
    }

    /**
     * Shows the actions the book's state allows: a downloaded book can be opened; a book being
     * downloaded shows that; a paid or free book can be downloaded; any other one can be bought
     * (when it has a price) or unlocked by subscription (when it lists subscriptions), as far as
     * a store is configured.
     */
    private void updateView() {
        int state = book.getInstallationState();
        boolean downloaded = state == Book.InstallationState.DOWNLOADED.getValue()
                || state == Book.InstallationState.INSTALLED.getValue()
                || state == Book.InstallationState.OPENED.getValue();
        boolean downloading = state == Book.InstallationState.DOWNLOADINPROGRESS.getValue();
        boolean available = book.isPaid() || book.getPrice() == 0;
        boolean store = app.storeProvider != null;

        openButton.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        downloadButton.setVisibility(!downloaded && !downloading && available && app.downloadProvider != null ? View.VISIBLE : View.GONE);
        buyButton.setVisibility(!downloaded && !downloading && !available && store && book.getPrice() > 0 ? View.VISIBLE : View.GONE);
        subscriptionButton.setVisibility(!downloaded && !downloading && !available && store && book.getSubscriptions().size() > 0 ? View.VISIBLE : View.GONE);
        statusView.setVisibility(downloading ? View.VISIBLE : View.GONE);
    }

    private void showPurchaseDialog() {
        ShopDownloadDialogFragment dialog = ShopDownloadDialogFragment.newInstance(getIntent().getIntExtra("appComponentId", 0));
        dialog.bookId = bookId;
        dialog.show(getSupportFragmentManager(), "shopDownloadDialog");
    }

    private void openBook() {
        Intent intent = new Intent(this, ReaderContainerActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("readerMode", ReaderContainerActivity.ReaderMode.PDF);
        startActivity(intent);
    }
}
