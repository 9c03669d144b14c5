/*
 * Realm-persisted author profile; id and lastname start non-null while the other text fields start
 * null.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmObject;
import lombok.Getter;
import lombok.Setter;

public class Author extends RealmObject {
    /**
     * Not a primary key, unlike in BookCategory, so Realm does not reject two authors with the
     * same id.
     */
    @Getter
    @Setter
    private String id = "0";

    @Getter
    @Setter
    private String firstname;

    @Getter
    @Setter
    private String lastname = "";

    @Getter
    @Setter
    private String vita;

    @Getter
    @Setter
    private String image;

    @Getter
    @Setter
    private String link;

}
