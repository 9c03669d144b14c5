/*
 * Realm-persisted category tree in which each category points up to its parent and down to its
 * subcategories and carries an integer order value.
 */
package de.seltatec.android.domain.book;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import lombok.Getter;
import lombok.Setter;

public class BookCategory extends RealmObject{
    /**
     * Primary key, so ids must be unique; every category left with the default "0" competes for
     * the same key.
     */
    @PrimaryKey
    @Getter
    @Setter
    private String id = "0";

    @Getter
    @Setter
    private String title = "";

    @Getter
    @Setter
    private BookCategory parentCategory;

    @Getter
    @Setter
    private int order = 0;

    @Getter
    @Setter
    private RealmList<BookCategory> subcategories = new RealmList<>();
}
