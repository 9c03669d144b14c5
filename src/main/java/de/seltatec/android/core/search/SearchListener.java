package de.seltatec.android.core.search;

/**
 * Told about the course of a search; all calls come on the main thread.
 */
public interface SearchListener {

    /** A new search started; the result is empty. */
    void onSearchStarted();

    /** A further page was added to the result. */
    void onSearchUpdated();

    /** The running search was cancelled. */
    void onSearchCancelled();

    /** The first page of the result is complete (or the search failed). */
    void onSearchFinished(boolean haveItems);
}
