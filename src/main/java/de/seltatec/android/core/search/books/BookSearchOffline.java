/*
 * Answers each page request synchronously by querying the local Realm database afresh, filtering
 * the books in memory and handing back the slice at the requested offset, so onPageLoaded runs
 * before loadPage returns. Every page repeats the whole query, so a later page reflects the books
 * as they are at that moment.
 */
package de.seltatec.android.core.search.books;

import android.app.Activity;

import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;
import de.seltatec.android.domain.book.Book;

import io.realm.Realm;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Searches the downloaded books on the device: a book matches when its title, subtitle, authors,
 * long text (the description the channel index fills), ISBN, edition, publisher or order number
 * contains the query, ignoring case. The hits form the book section, newest first.
 */
public class BookSearchOffline extends Search {

    public BookSearchOffline(Activity activity) {
        super(activity);
    }

    @Override
    protected void loadPage(int generation, String query, int offset) {
        // Without the book flag this search has nothing to give, so it ends at once with an empty
        // page and no further pages.
        if (!wants(SearchResultSection.ResultSectionType.BOOKS)) {
            onPageLoaded(generation, 0, false);
            return;
        }
        List<SearchResultEntry> matches = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        try {
            // Only books whose installation state value lies between those of DOWNLOADED and
            // OPENED, both included, are read.
            for (Book book : realm.where(Book.class)
                    .greaterThanOrEqualTo("installationState", Book.InstallationState.DOWNLOADED.getValue())
                    .lessThanOrEqualTo("installationState", Book.InstallationState.OPENED.getValue())
                    .sort("validFrom", Sort.DESCENDING).findAll()) {
                if (matches(book, query)) {
                    matches.add(new SearchResultEntry(book.getId(), book.getTitle(), book.getSubtitle(), null));
                }
            }
        } finally {
            // The entries hold the strings read from the books, so they stay usable after the
            // Realm is closed.
            realm.close();
        }

        // Example: 45 matches at offset 40 give end 45, five entries and no more pages; an offset
        // of 60 gives end 45, nothing added and a hit count of 0.
        int end = Math.min(matches.size(), offset + PAGE_SIZE);
        if (offset < end) {
            getResult().getSection(SearchResultSection.ResultSectionType.BOOKS, "books", "Bibliothek")
                    .getEntries().addAll(matches.subList(offset, end));
        }
        onPageLoaded(generation, Math.max(0, end - offset), end < matches.size());
    }

    private static boolean matches(Book book, String query) {
        for (String text : new String[] { book.getTitle(), book.getSubtitle(), book.getAllAuthors(), book.getLongtext(),
                book.getIsbn(), book.getEdition(), book.getPublisher(), book.getArticlenumber() }) {
            // containsIgnoreCase is false for a null field, so empty book fields never match.
            if (StringUtils.containsIgnoreCase(text, query)) {
                return true;
            }
        }
        return false;
    }
}
