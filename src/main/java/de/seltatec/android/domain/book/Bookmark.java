/*
 * Realm-persisted bookmark with a title, a required target and its document type kept as a plain
 * int, because Realm stores the enum's number rather than the enum itself.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;
import io.realm.annotations.Required;
import lombok.Getter;
import lombok.Setter;

public class Bookmark extends RealmObject {

    /**
     * Maps each bookmark kind to the int stored in bookmarkType, with PDF as 0 and EPUB as 1. New
     * bookmarks default to PDF.
     */
    public enum BookmarkType {

        PDF(0),
        EPUB(1);

        private int value;

        BookmarkType(int value) {
                this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Getter
    @Setter
    private
    int bookmarkType = BookmarkType.PDF.getValue();

    @Getter
    @Setter
    String title = "";

    @Required
    @Getter
    @Setter
    String target = "";

}
