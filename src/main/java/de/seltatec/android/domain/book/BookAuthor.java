/*
 * Realm object pairing an Author with a free-text role, so the same author can appear under
 * different roles.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;
import lombok.Getter;
import lombok.Setter;

public class BookAuthor extends RealmObject {
    @Getter
    @Setter
    private Author author;

    @Getter
    @Setter
    private String role;
}
