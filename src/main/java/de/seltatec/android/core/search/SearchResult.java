package de.seltatec.android.core.search;

import java.util.ArrayList;
import java.util.List;

/**
 * The hits of a search in sections: the book section first, then one section per book with page
 * hits, in the order they arrived.
 */
public class SearchResult {

    private final List<SearchResultSection> sections = new ArrayList<>();

    public List<SearchResultSection> getSections() {
        return sections;
    }

    /**
     * The section of the given type and key (for page sections the book id), added when missing.
     */
    public SearchResultSection getSection(SearchResultSection.ResultSectionType type, String key, String title) {
        for (SearchResultSection section : sections) {
            if (section.getType() == type && section.getKey().equals(key)) {
                return section;
            }
        }
        SearchResultSection section = new SearchResultSection(type, key, title);
        if (type == SearchResultSection.ResultSectionType.BOOKS) {
            sections.add(0, section);
        } else {
            sections.add(section);
        }
        return section;
    }
}
