package de.seltatec.android.core.search;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of hits: the matching books, or the matching pages of one book.
 */
public class SearchResultSection {

    public enum ResultSectionType {
        BOOKS(1),
        PAGES(2);

        private final int flag;

        ResultSectionType(int flag) {
            this.flag = flag;
        }

        /** The bit of this type in the section types passed to Search.search. */
        public int getFlag() {
            return flag;
        }
    }

    private final ResultSectionType type;
    private final String key;
    private final String title;
    private final List<SearchResultEntry> entries = new ArrayList<>();

    SearchResultSection(ResultSectionType type, String key, String title) {
        this.type = type;
        this.key = key;
        this.title = title;
    }

    public ResultSectionType getType() {
        return type;
    }

    String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public List<SearchResultEntry> getEntries() {
        return entries;
    }
}
