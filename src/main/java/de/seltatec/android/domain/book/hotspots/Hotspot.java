package de.seltatec.android.domain.book.hotspots;

import lombok.Getter;
import lombok.Setter;

/**
 * A tappable area on a book page. Statistics log it by id, with its optional label and category.
 */
public class Hotspot {
    @Getter
    @Setter
    private String id;

    @Getter
    @Setter
    private String statisticLabel;

    @Getter
    @Setter
    private String statisticCategory;
}
