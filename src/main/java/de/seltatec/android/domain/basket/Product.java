/*
 * Realm-persisted product record with a title, article number, texts, image and price. Its two
 * required strings default to empty so a new instance already satisfies Realm's non-null rule,
 * while related books are held only in memory.
 */
package de.seltatec.android.domain.basket;

import de.seltatec.android.domain.book.Book;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.Required;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

public class Product extends RealmObject {
    @Required
    @Getter
    @Setter
    private String title = "";

    @Required
    @Getter
    @Setter
    private String articleNumber = "";

    @Getter
    @Setter
    private String barcode;

    /**
     * Stored as a long, so it holds no fractional part; it defaults to 0.
     */
    @Getter
    @Setter
    private long price=0;

    @Getter
    @Setter
    private String longText;

    @Getter
    @Setter
    private String shortText;


    @Getter
    @Setter
    private String image;

    // Not persisted by Realm; kept only in memory
    @Ignore
    @Getter
    @Setter
    List<Book> relatedBooks=new ArrayList<>();
}
