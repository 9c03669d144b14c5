/*
 * Each page builds a Retrofit service for the configured URL with the content credentials,
 * enqueues one request and keeps the call so cancelPage can stop it. Answers and failures are
 * posted to the main thread before they touch the result or the listener, so the generation checks
 * run on the same thread as search and cancel. Failures before the request is sent are reported
 * synchronously.
 */
package de.seltatec.android.core.search.books;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.seltatec.android.SeltatecAndroidApplication;
import de.seltatec.android.common.retrofit.RetrofitBuilder;
import de.seltatec.android.core.search.Search;
import de.seltatec.android.core.search.SearchResultEntry;
import de.seltatec.android.core.search.SearchResultSection;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Searches all books of the catalog on the search service named by "UrlSearch" in the selected
 * configuration, with the content credentials. Book hits form the book section; page hits form
 * one section per book, titled with the book's title.
 */
public class BookSearchOnline extends Search {

    /**
     * Source of the selected configuration and the credentials, read again for every page.
     */
    private final SeltatecAndroidApplication app;

    /**
     * Only the latest request is held; each page replaces it.
     */
    private Call<BookSearchOnlineResponse> call;

    /** Answers arrive on OkHttp's thread; the listener is told on the main thread. */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BookSearchOnline(Activity activity) {
        super(activity);
        app = (SeltatecAndroidApplication) activity.getApplication();
    }

    @Override
    protected void loadPage(final int generation, String query, final int offset) {
        // A missing configuration or missing "UrlSearch" key fails the page; the URL serves both
        // as Retrofit base and as the full request URL.
        String url = app.selectedConfiguration == null ? null : app.selectedConfiguration.optString("UrlSearch", null);
        if (url == null) {
            Log.e("SELTATEC", "no search url configured");
            onPageFailed(generation);
            return;
        }
        JSONObject authentication = app.configuration.getContentAuthentication();
        try {
            // Without content authentication the user name and password are empty strings.
            call = RetrofitBuilder.createRetrofit(url,
                    authentication == null ? "" : authentication.optString("Username", ""),
                    authentication == null ? "" : authentication.optString("Password", ""))
                    .create(BookSearchOnlineService.class)
                    .search(url, query, offset, PAGE_SIZE);
        } catch (Exception e) {
            // Any exception while building the service or the call fails the page before anything
            // is sent.
            Log.e("SELTATEC", "could not start search: " + Log.getStackTraceString(e));
            onPageFailed(generation);
            return;
        }
        call.enqueue(new Callback<BookSearchOnlineResponse>() {
            @Override
            public void onResponse(Call<BookSearchOnlineResponse> call, final Response<BookSearchOnlineResponse> response) {
                // Posting keeps all changes to the result on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        addPage(generation, offset, response);
                    }
                });
            }

            @Override
            public void onFailure(Call<BookSearchOnlineResponse> call, Throwable t) {
                Log.e("SELTATEC", "search failed: " + t.getMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPageFailed(generation);
                    }
                });
            }
        });
    }

    /**
     * Adds the hits of an answer to the result, unless the search was started anew or cancelled
     * meanwhile.
     */
    private void addPage(int generation, int offset, Response<BookSearchOnlineResponse> response) {
        // An answer for an earlier or cancelled search is dropped before it can change the new
        // result.
        if (!isCurrent(generation)) {
            return;
        }
        // An unsuccessful status or empty body fails the page; hits from earlier pages stay and no
        // more pages are offered.
        if (!response.isSuccessful() || response.body() == null) {
            Log.e("SELTATEC", "search failed: HTTP " + response.code());
            onPageFailed(generation);
            return;
        }
        BookSearchOnlineResponse page = response.body();
        for (BookSearchOnlineResponse.Hit hit : page.hits) {
            // Any type other than "page" is taken as a book hit. Page hits are grouped by book id,
            // and the section keeps the title of the first hit for that book.
            if ("page".equals(hit.type)) {
                if (wants(SearchResultSection.ResultSectionType.PAGES)) {
                    getResult().getSection(SearchResultSection.ResultSectionType.PAGES, hit.bookId, hit.title)
                            .getEntries().add(new SearchResultEntry(hit.bookId, "Seite " + hit.page, hit.text, hit.page));
                }
            } else if (wants(SearchResultSection.ResultSectionType.BOOKS)) {
                getResult().getSection(SearchResultSection.ResultSectionType.BOOKS, "books", "Ausgaben")
                        .getEntries().add(new SearchResultEntry(hit.bookId, hit.title, hit.text, null));
            }
        }
        // Example: total 45, offset 40 and five hits give 45 < 45, so no more pages; an empty page
        // always ends the search even when total claims more.
        onPageLoaded(generation, page.hits.size(), !page.hits.isEmpty() && offset + page.hits.size() < page.total);
    }

    @Override
    protected void cancelPage() {
        // Clearing the field makes a second cancel do nothing.
        if (call != null) {
            call.cancel();
            call = null;
        }
    }
}
