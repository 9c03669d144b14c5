package de.seltatec.android.core.search;

import android.app.Activity;

/**
 * A search that loads its result page by page. search starts over, loadMore adds the next page,
 * cancel drops the running search; answers for an earlier or cancelled search are ignored.
 */
public abstract class Search {

    public static final int PAGE_SIZE = 20;

    private SearchListener listener;
    private String query;
    private int sectionTypes;
    private SearchResult result = new SearchResult();

    private boolean loading = false;
    private boolean more = false;
    private int pagesLoaded = 0;
    /** Number of hits received so far, which is the offset of the next page. */
    private int hitsLoaded = 0;
    /** Counts the searches started or cancelled, so late answers can be told apart. */
    private int generation = 0;

    /**
     * @param activity the screen the search runs for
     */
    protected Search(Activity activity) {
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public String getQuery() {
        return query;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean hasMore() {
        return more;
    }

    public SearchResult getResult() {
        return result;
    }

    /**
     * Starts a new search for the query.
     *
     * @param sectionTypes the kinds of sections wanted, as the sum of their
     *                     {@link SearchResultSection.ResultSectionType#getFlag() flags}
     *                     (3 = books and pages)
     */
    public void search(String query, int sectionTypes) {
        generation++;
        cancelPage();
        this.query = query;
        this.sectionTypes = sectionTypes;
        result = new SearchResult();
        pagesLoaded = 0;
        hitsLoaded = 0;
        more = false;
        loading = true;
        if (listener != null) {
            listener.onSearchStarted();
        }
        loadPage(generation, query, 0);
    }

    public void loadMore() {
        if (loading || !more) {
            return;
        }
        loading = true;
        loadPage(generation, query, hitsLoaded);
    }

    public void cancel() {
        generation++;
        cancelPage();
        loading = false;
        if (listener != null) {
            listener.onSearchCancelled();
        }
    }

    /**
     * Loads the hits from offset on and reports them through onPageLoaded or onPageFailed with the
     * given generation.
     */
    protected abstract void loadPage(int generation, String query, int offset);

    /** Stops a page load in progress. */
    protected void cancelPage() {
    }

    protected boolean isCurrent(int generation) {
        return generation == this.generation;
    }

    protected boolean wants(SearchResultSection.ResultSectionType type) {
        return (sectionTypes & type.getFlag()) != 0;
    }

    /**
     * A page of hitCount hits was added to the result; more tells whether further pages exist.
     */
    protected void onPageLoaded(int generation, int hitCount, boolean more) {
        if (!isCurrent(generation)) {
            return;
        }
        hitsLoaded += hitCount;
        this.more = more;
        loading = false;
        pagesLoaded++;
        if (listener != null) {
            if (pagesLoaded == 1) {
                listener.onSearchFinished(!result.getSections().isEmpty());
            } else {
                listener.onSearchUpdated();
            }
        }
    }

    protected void onPageFailed(int generation) {
        if (!isCurrent(generation)) {
            return;
        }
        more = false;
        loading = false;
        if (listener != null) {
            listener.onSearchFinished(!result.getSections().isEmpty());
        }
    }
}
