package de.seltatec.android.domain.book;

import lombok.Getter;
import lombok.Setter;

/**
 * One page of an opened book as the reader lays it out; kept in memory only.
 */
public class BookPage {
    @Getter
    @Setter
    private int index;

    /**
     * The page number printed on the page, which may differ from the index.
     */
    @Getter
    @Setter
    private String pageNumberPrint;
}
