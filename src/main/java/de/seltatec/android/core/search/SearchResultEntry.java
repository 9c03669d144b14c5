package de.seltatec.android.core.search;

/**
 * One hit: a book, or a page of a book.
 */
public class SearchResultEntry {

    private final String fileId;
    private final String title;
    private final String text;
    private final String page;

    /**
     * @param fileId the id of the book
     * @param page   the page number as text, or null for a book hit
     */
    public SearchResultEntry(String fileId, String title, String text, String page) {
        this.fileId = fileId;
        this.title = title;
        this.text = text;
        this.page = page;
    }

    public String getFileId() {
        return fileId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getPage() {
        return page;
    }
}
